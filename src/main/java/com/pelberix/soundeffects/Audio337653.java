/*
 * Shows one fixed playlist of sound tracks, with play controls, a seek bar, and per-track actions
 * for ringtone, notification, alarm, share, download and track info. Playback runs in AudioService
 * and caching in AudioCacheService. Both are bound in onStart and unbound in onStop, and the
 * playback state shown here comes back through the bound instance and the AudioServiceReceiver
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * the playlist manager service, whose answer arrives in PlaylistManagerReceiver. The shared
 * playlist field may be swapped for the service's own instance so both sides read one cursor.
 * Shuffle and repeat modes persist in a private preferences file, and each UI path re-reads them.
 */
package com.pelberix.soundeffects;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Row taps reach onItemClick, and long presses build their menu in
 * onCreateItemContextMenu, whose choices come back through onContextItemSelected with the row
 * position as the item id.
 */
public class Audio337653 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen. isParentReachable asks it
     * whether the parent activity can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate fills in the default id from StationNames. The share paths use it to
     * name the station when no track text can be built.
     */
    int stationId = -1;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is saved and restored with the instance state, so after recreation onPrepareDialog still
     * fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState captures it from
     * the dialog's scroll view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by fillTrackInfo and read by onPrepareDialog. Each one is
     * saved in the instance bundle under its own key, so a recreated activity can redraw the
     * dialog without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo".
     * When it is non-null in onCreate, the playlist load request is sent with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it through
     * this reference and then drop it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's URI by differsFromLastBadHtml. A match makes the track-info
     * path show empty metadata instead of starting a fetch. It is volatile, so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * gates the save in onStop and the ad resume in onRestart, and it survives recreation in the
     * instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept in the menu or removed.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu
     * replays the animation once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True only on a fresh launch, when savedInstanceState was null. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both the playlist and the service uses
     * it to start track 0, then clears it.
     */
    private boolean refreshOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;
    /**
     * Last toolbar swatch colour that was not -1. It is painted as the background of the
     * music-controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. The Stopped and now-playing handlers compare it with the
     * no_track string, and it is saved as "StatusText" to restore the title after recreation.
     */
    private String statusText;
    /**
     * The two pending fields carry one ringtone request through the permission dialogs. The code
     * is 1 for ringtone, 2 for notification and 3 for alarm, and the index is a playlist position.
     * Both hold -1 when nothing is pending, and every exit path of the flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made once and reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Defaults are mostly opaque white in ARGB. applyThemeColors replaces them: the primary colour
     * tints the active controls and the secondary colour tints the inactive indicators.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is called. onStart checks both to avoid a second bind, and onStop unbinds if
     * either is set, which also covers a bind that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, which is the main thread. Track-info results
     * are posted through it so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It may be replaced by the service's instance in
     * onServiceConnected, or by the manager's list when PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * arrives.
     */
    private Playlist playlist;
    private CacheSession cachedHolder;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Binding to the player. On connect it aligns the service and the screen on one playlist,
     * updates the controls, and may start playback on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so this screen calls
            // AudioService methods directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, time labels and play/pause buttons up to the state of the
            // service that has just connected.
            updateSeekBar();
            // A service paused on this screen's list is shown by blinking the current-time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list, or with an empty one, is given this screen's list. Its
                // start position is 0 and auto-play is off, so nothing starts playing from this
                // step alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same list, the activity
                    // adopts the service's instance. Both sides then read one current index and
                    // playback state. A service list of another playlist keeps playing
                    // untouched.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // On a fresh launch only (savedInstanceState was null), the first track starts
                // once the service is available, if it is stopped or paused on a different list.
                // The flag is then cleared so a later rebind does not restart it.
                if (refreshOnResume) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            // The icons follow the saved preferences, not the service's own modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service. It keeps cacheService for direct download, delete and position
     * calls from the context menu, and for CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache index is loaded from Audio337653_cache.dat as soon as the service
            // connects.
            cacheService.loadCache("Audio337653_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect, cachedHolder is also dropped, so nothing keeps cache state from
            // the lost connection.
            cacheBound = false;
            cachedHolder = null;
        }
    };
    private boolean cacheBound;
    /**
     * Each tick flips the current-time label between visible and invisible. It starts when
     * playback is paused, and every stop path also forces the label back to VISIBLE so it is never
     * left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing. The loop ends by itself when isPlaying
     * turns false, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The scroll position and
     * player state go to the separate getPreferences store instead.
     */
    private static final String PREFERENCES_FILE_NAME = "com.pelberix.soundeffects.AudioActivity";

    /**
     * Returns "audio_event", built by lowercasing "Audio" and adding the suffix.
     */
    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true when no TelephonyManager is available, or when its phone type is anything other
     * than PHONE_TYPE_NONE. The ringtone menu option and setRingtoneFromItem both use it to reject
     * ringtones on devices without a phone radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it leaves
     * startProgressWhenReady set, so onCreateOptionsMenu can start the animation once the item is
     * there.
     */
    private void startRefreshAnimation() {
        boolean startInOnResume = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startInOnResume = true;
        }
        startProgressWhenReady = startInOnResume;
    }

    /**
     * Collapses the refresh action view and clears the deferred start. It runs on
     * PLAYLIST_EXPANDED, on an expand error and in onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * screen's list. Most controls use it to decide whether to act on the service or only on the
     * local list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the cached reference. The
     * bar is enabled only while the service plays this screen's list; otherwise it is disabled and
     * left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt clears titleView, so after a new track starts this branch writes
                    // the service's now-playing text as the title.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list. The time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // With the service bound, the play/pause buttons are matched to its playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The three setters look up their views lazily and cache them. A missing view is skipped
     * without error.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before any view lookup, so statusText stays current even when the
        // title view is absent.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. Each entry's group id picks the action (6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share), and its item id carries the row position, which
        // onContextItemSelected reads back as the playlist index.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when the option is on and the device has a phone
        // radio.
        if (ringtoneOptionEnabled && hasCellularRadio()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationOptionEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmOptionEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareOptionEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist index set by onCreateItemContextMenu. An id of -1, or any
        // group the switch does not handle, goes to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            boolean done = false;
            boolean logEvent = false;
            int networkStatus;
            AudioItem selectedItem;
            switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneOptionEnabled) {
                    // From API 23, writing system sound settings needs the separate write-settings
                    // grant. Without it the user is first sent to the system screen, and the
                    // request waits in the pending fields.
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(1, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(2, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(3, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareOptionEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            // When the item yields no text at all, the share message falls back to
                            // "listening to" plus the station name.
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                message = getString(R.string.listening_to, stationName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: // Track Info
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem == null) {
                    break;
                }
                selectedItem.type.isLiveStream();
                // The item is stored before showDialog, because onPrepareDialog reads it to start
                // the fetch.
                pendingTrackItem = selectedItem;
                // Its onPrepareDialog reads pendingTrackItem and starts the fetch, so the item must
                // be set first.
                showDialog(DIALOG_NOW_GETTING_TRACK_INFO);
                break;
            case 11: // Download
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(playlistIndex);
                // Only cacheable items that are not live streams are downloaded. Group 11 asks for
                // auto-play after the download and group 12 only queues it. When the cache service
                // is not bound, the same request goes out as a DOWNLOAD intent with the URI and
                // AUTOPLAY extras.
                if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true);
                }
                else {
                    Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                logEvent = true;
                break;
            case 12: // Download
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, false);
                }
                else {
                    Intent queueDownloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    queueDownloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                    queueDownloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                    startService(queueDownloadIntent);
                }
                break;
            case 13: // Stop Download
                if (playlist == null) {
                    break;
                }
                if (cacheService == null) {
                    break;
                }
                selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem == null) {
                    break;
                }
                cacheService.cancelDownload(selectedItem.uri);
                break;
            case 14:
            case 15: // Play
                playTrackAt(playlistIndex);
                logEvent = true;
                break;
            case 16: // Pause
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                // networkStatus is 1 when the service is playing this screen's list and 0
                // otherwise.
                networkStatus = playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing. Any other row does nothing.
                if (networkStatus == 0 || !playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            case 17: // Stop
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                networkStatus = playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0;
                if (networkStatus == 0 || !playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            case 18:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                networkStatus = playlist.isSameAs(audioService.getPlaylist()) ? 1 : 0;
                // Rewinding the current track seeks the service to 0 and also resets the saved
                // cache position. For any other row only the cache position is reset, and only if
                // the cache service is bound. In both cases the rows are redrawn afterwards.
                if (networkStatus != 0 && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(playlistIndex), 0);
                    }
                    done = true;
                }
                else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(playlistIndex), 0);
                    done = true;
                }
                if (done) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            case 19: // Delete
                if (playlist == null) {
                    break;
                }
                selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem == null) {
                    break;
                }
                if (cacheService != null) {
                    // Removes the cached copy of the item, either by a direct call or through a
                    // DELETE intent when the cache service is not bound.
                    cacheService.delete(selectedItem.uri);
                }
                else {
                    Intent deleteIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Background pass that brings each playlist row's cache-service state in line with real
     * playback and with the files on disk. host must be set before execute. The task returns a
     * Boolean that says whether any state changed, and a redraw follows only when the task was not
     * cancelled. onStop cancels it through cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio337653 host;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (host.playlist == null || host.cacheService == null) {
                // With no playlist or no cache service there is nothing to reconcile, so the
                // result is false.
                return new Boolean(false);
            }
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (host.audioService != null) {
                // When the service plays another list, currentSvcItem is an empty item, so
                // isCurrentSvcItem takes that empty item as the service's current track.
                boolean canPlaySafely = host.playlist.isSameAs(host.audioService.getPlaylist());
                AudioItem currentSvcItem = canPlaySafely ? host.audioService.getCurrentItem() : AudioItem.empty();
                int playlistItemCount = host.playlist.size();
                for (int i = 0; i < playlistItemCount && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);
                    if (playlistItem != null) {
                        String itemUri = playlistItem.uri;
                        boolean isCurrentSvcItem = playlistItem.matches(currentSvcItem);
                        if (host.cacheService.contains(itemUri)) {
                            CacheItem cacheItem = host.cacheService.getItem(itemUri);
                            // An entry marked cached loses the mark when deleteStale returns
                            // false, that is when caching is off or its file is missing.
                            if (cacheItem.cached && !deleteStale(cachingEnabled, itemUri)) {
                                host.cacheService.setCached(itemUri, false);
                                refresh = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto-download on, QUEUED entries start downloading, but only
                            // for cacheable items that are not live streams.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    host.cacheService.download(playlistItem.uri, false, false);
                                }
                            }
                            else {
                                // A row shown as PLAYING or STREAMING that is not the service's
                                // current item on this list is reset to STOPPED.
                                if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!canPlaySafely || !isCurrentSvcItem) {
                                        host.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                        // The service's current item takes STREAMING, PLAYING or PAUSED from the
                        // live player. When the player is in none of these states, continue skips
                        // the refresh flag for that row.
                        if (canPlaySafely && isCurrentSvcItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    host.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (host.audioService.isPaused()) {
                                    host.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }
            else {
                // With no player bound, only the stale cached marks are cleared. Play states are
                // left as they are.
                int playlistItemCount = host.playlist.size();
                for (int i = 0; i < playlistItemCount && !isCancelled(); ++i) {
                    AudioItem playlistItem = host.playlist.getItem(i);
                    if (playlistItem != null) {
                        String itemUri = playlistItem.uri;
                        if (host.cacheService.contains(itemUri)) {
                            CacheItem cacheItem = host.cacheService.getItem(itemUri);
                            if (cacheItem.cached) {
                                if (!deleteStale(cachingEnabled, itemUri)) {
                                    host.cacheService.setCached(itemUri, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        // True when caching is enabled and the cached file for the URI exists on disk
        private boolean deleteStale(boolean cachingEnabled, String itemUri) {
            // Returns false when caching is disabled, when the cache service is gone, or when the
            // URI is null or empty. In those cases no file is checked.
            if (cachingEnabled) {
                if (host.cacheService != null) {
                    if (itemUri != null && itemUri.length() > 0) {
                        File file = new File(host.cacheService.getCacheFilePath(itemUri));
                        return file.exists();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Example: title "Song", Shoutcast title "A", empty stream title and metadata "C" give "Song
     * (A, C)". For a remote item the URI follows after a space. An item without a title uses its
     * URI alone. The result goes through the listening_to format, or is empty when there is no
     * text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String originalTitle = audioItem.title;
            boolean hasOrigTitle = (originalTitle != null && originalTitle.length() > 0);
            if (hasOrigTitle) {
                // The three bracketed parts come from the item's artist, album and year fields, in
                // that order, and each one is used only when it is non-empty.
                String shoutcastTitle = audioItem.artist;
                boolean hasShoutcast = (shoutcastTitle != null && shoutcastTitle.length() > 0);
                String streamTitle = audioItem.album;
                boolean hasStreamTitle = (streamTitle != null && streamTitle.length() > 0);
                String metadataTitle = audioItem.year;
                boolean hasMetadataTitle = (metadataTitle != null && metadataTitle.length() > 0);

                String title = originalTitle;
                if (hasShoutcast || hasStreamTitle || hasMetadataTitle) {
                    title = originalTitle + " (";
                    if (hasShoutcast) {
                        title += shoutcastTitle;
                        if (hasStreamTitle) {
                            title += ", " + streamTitle;
                        }
                        if (hasMetadataTitle) {
                            title += ", " + metadataTitle;
                        }
                    }
                    else {
                        if (hasStreamTitle) {
                            title += streamTitle;
                            if (hasMetadataTitle) {
                                title += ", " + metadataTitle;
                            }
                        }
                        else {
                            if (hasMetadataTitle) {
                                title += metadataTitle;
                            }
                        }
                    }
                    title += ")";
                }

                if (audioItem.shareWithUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackTitle = title;
            }
            else {
                String fileUri = audioItem.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Dispatches the music-control buttons by view id. Play, pause and stop need a bound service
     * and do nothing without one.
     */
    public final void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts it at the list's current
                    // index, or at 0 when there is no list, as player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(viewId == R.id.prev) {
                // When the service plays this list, prev and next are sent to it as intents.
                // Otherwise only the local cursor moves and the rows are redrawn, so the
                // highlighted track changes without any playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the list's field, so the button and the
                // menu agree with the stored preference.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each press moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, and shows a toast naming the new mode.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
     * other value reset the drawable and tint it with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int resourceId = 0;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                resourceId = secondaryIconColor;
                break;
            case SHUFFLE:
                resourceId = primaryIconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(resourceId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL as the default when none is saved. A stored name that
     * is not a ShuffleMode constant makes valueOf throw. The list and service fallbacks below run
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String stateName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stateName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Both the local list and the service's list take the mode. The service list is reshuffled
     * only when hasSameOrder says its order differs from the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameShuffleList = false;
                if (playlist != null) {
                    sameShuffleList = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameShuffleList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so a getSavedShuffleMode call made straight after sees the
        // new value.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart by the primary or secondary tint applied at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int resourceId = 0;
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                resourceId = secondaryIconColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                resourceId = primaryIconColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                resourceId = primaryIconColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(resourceId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors getSavedShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String stateName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stateName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service, the local list, the icon and the preference are updated in that order. A null
     * toast text, as sent from the options menu, updates everything but shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and switches on which, so a single anonymous class can
     * handle OK and cancel. The cancel listener covers dismissing with back or by touching outside
     * the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okLambda,
            final DialogInterface.OnCancelListener cancelLambda) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okLambda)
                .setNegativeButton(android.R.string.cancel, okLambda)
                .setOnCancelListener(cancelLambda)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23, write-settings access is granted at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean writableOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writableOk = Settings.System.canWrite(this);
        }
        return writableOk;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and the outcome comes back in onActivityResult.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
            String msg = getString(R.string.write_settings_permission_request);
            showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not used. The grant is read back with canWriteSettings, and when
            // it holds the stored request continues into the storage-permission step.
            boolean writableOk = canWriteSettings();
            if (writableOk) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }

            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of the ringtone flow. Without storage permission it asks for it, showing the
     * rationale dialog when the system says one is due. The ringtone type doubles as the
     * permission request code, which is how onRequestPermissionsResult knows which sound to set.
     * With the permission already held, it sets the sound at once and clears the pending request.
     */
    private void checkPermissionThenSetRingtone(int audioType, int trackIndex) {
        this.pendingRequestCode = audioType;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio337653.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else{
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        audioType);
            }
        }
        else{
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types. Any other code sets
            // nothing but still clears the pending fields.
            switch (audioType) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
        case 2:
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                case 1:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the index is invalid or the
     * item is missing, when the item is a live stream, or when a ringtone is asked for on a device
     * without a phone radio. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        boolean canReadExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!canReadExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are named here. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * False for a null URL or for one equal to lastBadHtml. True for any other URL.
     */
    private boolean differsFromLastBadHtml(String currentUrl) {
        if (currentUrl == null || currentUrl.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. The empty list
     * built here carries the id, the saved modes and this class name, and it is placed in the
     * manager's static slot before the service starts so the manager can find it. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and both end the refresh animation started at the
     * end.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio337653_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337653/playlist_815366_686137_337653";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337653_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337653_track_files);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337653_track_titles);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337653_track_descriptions);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337653_track_types);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337653_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void applyThemeColors(int themeColor) {
        // -1 means no swatch colour is available, so the primary colour comes from the text colour
        // of the toolbar theme. If that theme is not found, the previous primary colour is kept.
        if (themeColor == -1) {
            int listTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (listTheme != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, listTheme));
            }
        }
        else {
            primaryIconColor = themeColor;
        }
        // The secondary colour starts equal to the primary and is then replaced by the theme's
        // inactive shade of it. The shuffle and repeat indicators use it, and all other controls
        // use the primary colour.
        secondaryIconColor = primaryIconColor;
        int listTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (listTheme != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, listTheme), primaryIconColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryIconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // A toolbar colour of -1 leaves the controls bar background as it is. The text colour is
        // still applied through applyThemeColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards. It scrolls to the
     * saved first-visible row, then applies the same fresh-launch start rule as
     * onServiceConnected: track 0 plays when the service is stopped, or paused on a different
     * list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio337653));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshOnResume && playlist != null && audioService != null) {
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            boolean startPlaylist = false;
            if (audioService.isStopped()) {
                startPlaylist = true;
            } else if (audioService.isPaused()) {
                if (!playlistsEqual) {
                    startPlaylist = true;
                }
            }
            if (startPlaylist) {
                playTrackAt(0);
            }
            refreshOnResume = false;
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when no service is bound, so the highlighted row follows the
            // tap.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item decides whether anything is played. An out-of-range index or a
        // missing adapter gives null, and then only the cursor moves.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing titleView makes updateSeekBar rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When the service is not bound yet, the play intent is also used to bind.
                // onServiceConnected then updates the controls in place of updateSeekBar.
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0
            // is saved in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and the current index are stored together with the
                        // scroll position under listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // With real metadata, the title gains the song title after a blank line, and the Shoutcast
        // section lists online status, listeners, peak, maximum and bitrate, one per line. Without
        // metadata only the item title is kept. Artist, album and year are always emptied, so
        // onPrepareDialog hides those sections.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            trackInfoShoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be reached from a fetch callback, so all dialog work is posted to handler. The fetch
     * task and the pending item are dropped at once, so onSaveInstanceState no longer stores the
     * item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so showDialog builds a
                    // fresh one for the next request.
                    removeDialog(DIALOG_NOW_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the dialog: the fetch is over, so it is no
     * longer kept for cancelling.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /**
     * Called by the track-info helpers before dialog 2 opens: new info starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: no item waits for info any more, so a later
     * onSaveInstanceState does not store it and restart the fetch.
     */
    void clearPendingTrackInfoItem() {
        pendingTrackItem = null;
    }

    // Aligns the given playlist with the one the audio service is playing, then hands it to the service
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.sync();
                if (!source.isEquivalentTo(playlist)) {
                    // A service list of another playlist is left alone, and target is not
                    // handed over.
                    if (!source.isSameAs(target)) {
                        return;
                    }
                    // The service's index is kept only if the target holds the same item there.
                    // Otherwise the service's current item is looked up in the target, first as an
                    // item and then by URI, and -1 results when it is not found.
                    int index = source.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(target.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = target.indexOf(item);
                            if (index == -1) {
                                index = target.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the target leaves the target's cursor
                    // unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The target copies the live playback state before it replaces the service's list.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * These are the ids passed to showDialog. The track info helper classes use the literals 2
     * and 3, so the values must stay as they are.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_NOW_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_NOW_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch, forgets the pending
                    // item and removes the dialog, so a later request starts clean.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_NOW_GETTING_TRACK_INFO);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem selectedItem = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // text. Scrolling any earlier would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // This runs each time the progress dialog is shown and starts the fetch for
        // pendingTrackItem. When there is no item, the dialog is removed with a toast in a posted
        // runnable rather than from inside this callback.
        case DIALOG_NOW_GETTING_TRACK_INFO:
            selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                final AudioItem finalSelectedItem = selectedItem;
                final String url = finalSelectedItem.uri;
                // A live stream gets a MetadataFetchTask unless its URL matches the last bad one.
                // A match shows the dialog with empty metadata and starts no fetch.
                if (finalSelectedItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(url)) {
                        pendingTrackItem = finalSelectedItem;
                        MetadataResultListener streamNotify = new MetadataResultListener(this, finalSelectedItem);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamNotify);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    }
                    else {
                        showTrackInfo(finalSelectedItem, TrackMetadata.empty());
                    }
                    break;
                }
                pendingTrackItem = finalSelectedItem;
                TrackInfoDialogListener infoNotify = new TrackInfoDialogListener(this, finalSelectedItem);
                // Bundled assets are read through an asset file descriptor. The playlist folder is
                // put in front, so folder "sounds" and URL "a.wav" open "sounds/a.wav". When
                // opening fails, the fetch state is cleared and ShowTrackInfoRunnable is posted
                // instead.
                if (finalSelectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoNotify);
                    infoTask = assetTask;
                    try {
                        String path = url;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && ! "".equals(folder)) {
                            path = folder + "/" + url;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();

                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, finalSelectedItem));
                        }
                    }
                    break;
                }
                // Any other item has its metadata fetched from its URL by StreamMetadataTask.
                StreamMetadataTask fetchTask = new StreamMetadataTask(infoNotify);
                infoTask = fetchTask;
                fetchTask.execute(new String[]{url});
            }
            else {
                // With no pending item, such as after recreation with nothing saved, an error
                // runnable is posted so the dialog is not removed from inside this callback.
                if (handler != null) {
                    handler.post(new Audio337653TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // ============================ Persistence ==========================

    private void savePlaylist() {
        // The list is passed to the manager through its static slot, set just before the service
        // starts. The outcome comes back as PLAYLIST_SAVED or ERROR.
        Intent saveIntent = new Intent("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.SAVE",
                null,
                this,
                Audio337653_PlaylistManager.class);
        saveIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337653_playlist.json");
        Audio337653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // ============================ Receivers ==========================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                // While preparing, the title takes the service's now-playing text, pause is shown,
                // blinking stops, and the bar and time label reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // When playback stops, the title is cleared unless it already reads no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already reads no_track, matching the Stopped handler.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Take no user action for success
            }
            else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
                // Just ignore asynchronous errors
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the new list, NOT_LOADED
     * starts an expand, and ERROR may end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean refreshPlaylist = false;
                boolean startPlaylist = false;
                // Decided before the list is swapped. The service is given the new list when it
                // has none, or when its list isSameAs the one this screen showed before.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        startPlaylist = true;
                    }
                    else {
                        refreshPlaylist = servicePlaylist.isSameAs(playlist);
                        if (refreshPlaylist) {
                            startPlaylist = true;
                        }
                    }
                }
                // The saved modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio337653_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list is written back through the manager. The expanded path skips
                    // this step because its expand request already asks for a save.
                    savePlaylist();
                    if (startPlaylist) {
                        // startPlaylist can be true only inside the audioService null check above,
                        // so the service exists here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshPlaylist = false;
                boolean startPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        startPlaylist = true;
                    }
                    else {
                        refreshPlaylist = servicePlaylist.isSameAs(playlist);
                        if (refreshPlaylist) {
                            startPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio337653_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Take no user action for success
            }
            else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs a reaction, because it is the one that leaves the
                    // refresh animation running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ============================ Lifecycle ==========================

    @Override
    protected void setContentView() {
        // Inflates the shared audio layout. onCreate then fills its music-controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337653_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the shared helper with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores the dialog and menu state from the bundle, then either
        // asks the playlist manager to load the list or builds it from resources, and finally
        // applies theme colours. The service binding is left to onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337653_activity_title);
        // The stub is swapped for the music-controls layout. NO_ID as the inflated id leaves the
        // inflated view's own id unchanged. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find and hook up controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before refreshPlaylistView runs further
        // down, because that method returns early when the recycler is null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        // Restores what onSaveInstanceState stored. A restored status text is written into the
        // title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Set after the restore so it marks only a launch without a saved state.
        refreshOnResume = (savedInstanceState == null);
        // When the manager is not already loading, an expandable list is loaded from file
        // asynchronously, and the answer arrives in PlaylistManagerReceiver. Otherwise the list is
        // built directly from the resource arrays.
        if (!Audio337653_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337653_track_types, R.array.Audio337653_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the saved playlist file is 24 hours, which is 86,400,000 ms. It
                // is sent as 0 while a track-info dialog is open or pending.
                long cacheMaxAgeMs = 60L * 60L * 24L * 1000L;
                if (showingTrackInfo || pendingTrackItem != null) {
                    cacheMaxAgeMs = 0L;
                }
                Intent loadIntent = new Intent("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio337653_PlaylistManager.class);
                loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337653_playlist.json");
                loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        cacheMaxAgeMs);
                startService(loadIntent);
            }
            else {
                // A list that is not expandable is built at once from the four arrays with the
                // saved modes, and is shown without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337653/playlist_815366_686137_337653";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio337653_track_files,
                        R.array.Audio337653_track_titles,
                        R.array.Audio337653_track_descriptions, R.array.Audio337653_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already loading, only the flags are recomputed, and only on a
            // fresh launch, since recreation restored them. A running expand resumes the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337653_track_types, R.array.Audio337653_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio337653_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
        // -1 asks for colours taken from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent startIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which loads this screen's cache
        // index.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the player.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver covers all five manager answers: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls in case a bound service is already there.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written before the activity stops, unless the manager is saving.
        if (playlistExpandable &&
                !Audio337653_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding also counts, because a bind that has not yet connected still has to be
        // undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next pass looks them up again. Stopping the blinker
        // leaves the time label visible.
        titleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is read from the live dialog only while it is showing.
                    // Otherwise the stored value is left as it was.
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuRes = R.menu.audio_list_options_menu;
        inflater.inflate(menuRes, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // With the refresh item removed, the reference is cleared so the animation helpers do
            // not touch a stale item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleOptionSubMenu = shuffleOption.getSubMenu();
            if (shuffleOptionSubMenu != null) {
                int shuffleId = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = shuffleOptionSubMenu.findItem(shuffleId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatOptionSubMenu = repeatOption.getSubMenu();
            if (repeatOptionSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = repeatOptionSubMenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        String toastText = null;
        String currentTrackTitle;
        switch (item.getItemId()) {
        // The share text comes from the service's now-playing text, wrapped in listening_to unless
        // it equals no_track, with the URI added for items shared by URI. Without a service track,
        // it is built from the list's current item, and when both give nothing it names the
        // station.
        case R.id.share:
            currentTrackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem serviceAudioItem = audioService.getCurrentItem();
                if (serviceAudioItem != null) {
                    String itemUri = serviceAudioItem.uri;
                    boolean isRemote = serviceAudioItem.shareWithUri();
                    if (isRemote) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += itemUri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentTrackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            String nowPlayingText = currentTrackTitle;
            if (nowPlayingText.length() == 0) {
                nowPlayingText = StationNames.getName(this, stationId);
                nowPlayingText = getString(R.string.listening_to, nowPlayingText);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            actionHandled = true;
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, toastText);
            break;
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, toastText);
            break;
        case R.id.repeat_mode_off:
            // The repeat choices take effect only when a playlist exists, and only then is the
            // item marked handled.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, toastText);
                actionHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, toastText);
                actionHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, toastText);
                actionHandled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it when the expanded list arrives.
            saveListState();
            expandPlaylist();
            getBroadcastEventName();
            getActivityTitleForAnalytics();
            actionHandled = true;
            break;
        case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            actionHandled = true;
            break;
        case R.id.stop:
            // Stop is sent to whichever list the service is playing. The item counts as handled
            // even when no service is bound.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            actionHandled = true;
            break;
        }
        if (actionHandled) {
            return true;
        }
        else {
            // Items not handled here are passed to the superclass.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
    }
}
