/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView, plays them through a bound
 * AudioService, and tracks downloaded copies through a bound AudioCacheService. The seek bar, time
 * labels, title and play/pause buttons follow that service's state, read directly and through its
 * broadcasts. The playlist is either built at once from four parallel resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio337660_PlaylistManager, whose
 * broadcasts hand the result back through PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers and onStop undoes each step, while the connection callbacks,
 * refreshList and the receivers all read and replace the shared playlist and audioService fields.
 * Row context menus route by group ID to track info, sharing, download actions, or setting the
 * item as ringtone, notification or alarm sound after write-settings and storage permission steps.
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
 * Receives clicks from its own control buttons through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through the two listener interfaces.
 */
public class Audio337660 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Type string returned to the base class's analytics hook and lower-cased into the analytics
     * event name.
     */
    private final static String ACTIVITY_TYPE = "Audio";

    /**
     * Per-screen prefix for the playlist file name below.
     */
    private final static String filenameString = "Audio337660";

    /**
     * File the playlist manager loads from, saves to and expands into; the concatenation gives
     * "Audio337660_playlist.json".
     */
    private final static String FILENAME = filenameString + "_" + "playlist.json";

    // A unique ID which identifies this activity and its contents
    private static final String activityIdString = "Audio337660/playlist_815366_686137_337660";

    /**
     * IDs for the managed showDialog mechanism: the progress dialog starts the metadata fetch in
     * onPrepareDialog and is then replaced by the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group IDs (1, 2 and 3) also serve as
     * pendingRingtoneType values and as the request codes passed to requestPermissions, which
     * onRequestPermissionsResult switches on.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_ITEM = 4;
    private static final int GROUP_AUDIO_INFO = 6;
    /**
     * Groups 11 to 19 select download, playback and cache actions in onContextItemSelected; as
     * with the other groups, the menu item's own ID carries the playlist row index.
     */
    private static final int GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_UNAVAILABLE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_DOWNLOAD = 18;
    private static final int GROUP_DELETE_DOWNLOADED = 19;

    private static boolean sEnabled = true;

    /**
     * Static, so one helper serves every instance; here it decides whether the parent screen is
     * reachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar swatch color, painted behind the music control bar.
     */
    private int toolbarColor;

    /**
     * Last text written to the track title; saved and restored with the instance, and compared
     * with R.string.no_track to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * null-checks it because clicks, menus and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds the
     * cache connection only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop, so a running reconciliation pass ends when the screen
     * leaves view.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Inflated when the track info dialog is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info view, saved with the instance and reapplied through a posted
     * scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the track info dialog, filled by fillTrackInfo or the asset tag callback and
     * persisted in the saved bundle so a recreated dialog can be refilled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and parcelled on
     * save so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata page failed; declared volatile so a write from
     * any thread is visible to later reads, and kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays go through the playlist manager rather than being built in
     * onCreate; also gates the save in onStop and the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; cleared after the first chance to auto-play
     * item 0, in onServiceConnected or refreshList.
     */
    private boolean startPlaybackPending;
    /**
     * Set when a non-configuration instance is retained and reset on every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is set; startProgressWhenReady records
     * a spinner request made before the menu existed so onCreateOptionsMenu can start it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; it gates onPrepareDialog's fill and forces a zero
     * maxAge on the next playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheSession cacheLoader;

    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView and playItem
     * clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate replaces it with StationNames' default ID, which supplies the
     * station name for share text.
     */
    int themeId = -1;

    /**
     * Ringtone request held across the write-settings screen or the permission prompt; -1 in both
     * means none pending, and each path that ends a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so rapid mode toggles replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors from the toolbar theme, once in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice; serviceBound
     * is set in onServiceConnected. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuEnabled covers the row context menu entry; shareActionEnabled covers the toolbar
     * share action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's and may start auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in its serviceReference; the cast fails for any
            // binder of another type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Now that the service is reachable the seek bar is refreshed; it stays disabled
            // unless the service holds this playlist.
            updateSeekBar();

            // Restores the blinking time label for a service already paused on this playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives ours without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // We have a playlist, but the service doesn't, so give it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // A service playing a different playlist is left alone. startPlaybackPending
                    // can still start item 0 below when that service is paused, which hands our
                    // playlist to the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist rather than ours
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may not exist yet; refreshList later binds whatever playlist
                        // the field then holds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Set only on a fresh launch. Whichever of "service connected" and "playlist
                // ready" happens second may start item 0, here or in refreshList, under the same
                // rule. The flag is cleared so this happens once.
                if (startPlaybackPending) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Operator precedence makes this isStopped() || (isPaused() &&
                    // !isServicePlaylist). A stopped service starts item 0; a service paused on
                    // this same playlist stays paused; one paused on another playlist is taken
                    // over.
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                        playItem(0);
                    }
                    startPlaybackPending = false;
                }
            }

            // Show the shuffle and repeat indicators with proper state
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference is dropped in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it opens this screen's cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache index file name is fixed per screen.
            cacheService.loadCache("Audio337660_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Makes the current time flash on and off while playback is paused
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows the label when blinkVisible is set and hides it otherwise, then flips
        // the flag, so ticks alternate visible and invisible. Before the label is found the tick
        // does nothing.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position and reposts itself every second while the service reports
     * playing; it stops once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;  //  Hasn't initialized yet
            }

            // Update seek bar
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 marks no known position; the bar is still given -1, which ProgressBar clamps
                // to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Run again at the next appropriate time
                if (audioService.isPlaying()) {
                    // Posting on the seek bar queues the next run on that view's UI thread.
                    long delayMsecs = 1000;
                    seekBar.postDelayed(progressUpdater, delayMsecs);
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-item records with the files on disk
     * and with the player's state, then redraws the list if any record changed. The activity field
     * must be set before execute; cancel(true), as in onStop, ends the item loops early and skips
     * the redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio337660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is reconciled and the
            // result is false.
            if (currentPlaylist != null && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // isPlaying here means the service holds this playlist, not that audio is
                    // running; when it does not, nowPlaying is AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked on every row so a cancel takes effect between items
                    // rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;
                        boolean isNowPlaying = item.matches(nowPlaying);

                        if (activity.cacheService.contains(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);

                            // Forget cached entries whose local file is gone
                            if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(path))) {
                                activity.cacheService.setCached(path, false);
                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // With auto-download on, queued rows that are cacheable and not live
                            // streams start downloading. Otherwise a row marked PLAYING or
                            // STREAMING is reset to STOPPED unless it is the service's current
                            // item on this playlist.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isNowPlaying)) {
                                // Stop any current playback
                                activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused. This sets changed on every pass while the service
                        // plays or pauses, so the list is redrawn each time.
                        if (isPlaying && isNowPlaying) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // With no audio service only stale cached flags are cleared; playback states
                    // are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;

                        if (activity.cacheService.contains(path)
                                && activity.cacheService.getItem(path).cached
                                && !(cacheEnabled && activity.isCachedFileAvailable(path))) {
                            activity.cacheService.setCached(path, false);
                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The raw AsyncTask type passes results as Object, so the flag is boxed here and cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Runs on the main thread; the list is redrawn only for a pass that changed something
            // and was not cancelled.
            Boolean result = (Boolean) arg;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text. With title "Rain", album "Hits" and year "2001" it gives "Rain (Hits,
     * 2001)". For a URL item the path follows after a space. Without a title, the path alone is
     * used. A non-empty text is wrapped in listening_to; otherwise "" is returned.
     */
    private String describeItem(AudioItem item) {

        // Stays empty when the item is null or has neither a title nor a URI, which makes the
        // method return "".
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist and year is
                // present; a bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    String info = title + " (";

                    // Album comes first, then artist, then year, comma separated: album "Hits",
                    // artist "Ann" and no year give "Rain (Hits, Ann)"; artist "Ann" and year
                    // "2001" only give "Rain (Ann, 2001)".
                    if (haveAlbum) {
                        info = info + album;
                        if (haveArtist)
                            info = info + ", " + artist;
                        if (haveYear)
                            info = info + ", " + year;
                    } else if (haveArtist) {
                        info = info + artist;
                        if (haveYear)
                            info = info + ", " + year;
                    } else if (haveYear) {
                        info = info + year;
                    }

                    title = info + ")";
                }

                // Only items that ask for it get the URI appended; others share the title alone.
                if (item.shareWithUri()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }

            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Gives "audio_event", derived from ACTIVITY_TYPE.
     */
    private static String getAnalyticsEvent() {
        return ACTIVITY_TYPE.toLowerCase() + "_" + "event";
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its whichButton argument;
     * the cancel listener covers dismissal by back press or outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to the label used in error messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions are treated as granted.
     */
    private boolean canWriteSettings() {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }

        return granted;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. OK launches it with request code 50 and onActivityResult picks the request up
     * again; every other outcome clears the pending pair.
     */
    private void requestWriteSettings(int type, int itemIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, actionListener, cancelListener);
    }

    /**
     * Second gate after write-settings: needs WRITE_EXTERNAL_STORAGE. When granted, the group ID
     * is mapped to a RingtoneManager type and setRingtone runs at once; otherwise the permission
     * is requested, after an explanation dialog when the system asks for one, using the group ID
     * as request code.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is not
        // yet held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the remembered group ID, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio337660.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, actionListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Groups 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
                // other value sets nothing.
                case GROUP_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished whether or not a type matched, so the pending pair is
            // cleared.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Validates a ringtone request and hands the item, the playlist folder and the type to
     * SetRingtoneService; each refusal is reported with a long toast instead. Checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and for the
     * ringtone type a phone radio.
     */
    private void setRingtone(int itemIndex, int type) {

        // "mounted" is Environment.MEDIA_MOUNTED; read-only, absent or shared storage fails this
        // check.
        boolean ready = "mounted".equals(Environment.getExternalStorageState());

        if (ready) {

            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends at the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast toast = Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG);

                        toast.show();

                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);

                        toast.show();

                        return;
                    }

                    // SetRingtoneReceiver, registered in onStart, listens for this service's
                    // RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    // We couldn't get the item
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);

                    toast.show();
                }
            } else {
                // If the no playlist has been created, there's nothing we
                // can do about a context menu request
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // "Could not set <ringtone type> as no external storage is available"
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Row tap from the adapter; negative indexes are ignored and any other index goes to playItem.
     */
    @Override
    public void onItemClick(int itemIndex) {

        if (itemIndex < 0)
            return;

        playItem(itemIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; each entry stores the row index as its item ID and the action
     * as its group ID, which onContextItemSelected reads back. A missing playlist or invalid index
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {

        if (playlist == null || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);

        // Track info is offered only when the item exists; otherwise the header falls back to a
        // generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_AUDIO_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(GROUP_SET_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE_ITEM, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared helper for the "material" style.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The grant is
     * read from canWriteSettings rather than resultCode, and on success the saved request
     * continues into the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                // System write settings
                boolean granted = canWriteSettings();
                if (granted) {
                    // Both parts of the request must still be set; a dismissed dialog would have
                    // reset them.
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view ID. Play, pause and stop are sent to AudioService as start
     * intents carrying its own action strings; prev and next go to the service only while it holds
     * this playlist, and otherwise just move the local current index and redraw.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {

            if (audioService != null) {
                // Play hands our playlist to the service every time and starts at the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // The intent names the service class explicitly, so startService delivers the
                // command to onStartCommand even while the activity is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // Prev and next dereference recyclerView directly, so the layout must contain it, as
            // onCreate also assumes.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // If the no playlist has been created, there's nothing
                    // we can do about a request to jump to the current track
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    // If the no playlist has been created, there's nothing
                    // we can do about a request to jump to the current track
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            String toastMessage;

            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches back to sequential.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            } else {
                toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }

        } else if (id == R.id.indicator_repeat) {

            String toastMessage;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting the new mode
            // each time.
            switch (repeatMode) {
                case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;

                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;

                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item ID carries the row index and the group ID the action; a -1 ID goes to the
     * superclass. Most cases return true at once, while the play and unavailable cases and a
     * started play-and-download break out of the switch to the analytics calls at the end, which
     * also return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case GROUP_AUDIO_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case GROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Without a write-settings grant the request detours through
                    // requestWriteSettings, and onActivityResult resumes it into
                    // setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(GROUP_SET_RINGTONE, itemIndex);
                    }
                }
                return true;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(GROUP_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                return true;
            }
            case GROUP_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_SET_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(GROUP_SET_ALARM_SOUND, itemIndex);
                    }
                }
                return true;
            }

            case GROUP_SHARE_ITEM: {
                if (shareMenuEnabled) {

                    Intent intent = null;
                    int errorId = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // An item with no title and no URI describes as empty, and the station
                            // name is shared instead.
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }

                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    // errorId is set on every path that leaves intent null, so exactly one of the
                    // toast and the share chooser appears.
                    if (intent == null && errorId != 0) {
                        Toast toast = Toast.makeText(this, errorId, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case GROUP_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Live streams and non-cacheable items are not downloaded; they fall through
                    // to return true without the analytics calls.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Without a bound cache service the same request is sent as a DOWNLOAD
                        // start intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case GROUP_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Same as play-and-download, but the unbound fallback sends AUTOPLAY
                        // false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case GROUP_CANCEL_DOWNLOAD: {
                // Unlike the download cases, cancelling is sent only to a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case GROUP_PLAY:
            case GROUP_UNAVAILABLE: {
                // An unavailable row is still attempted through playItem, the same as a play
                // request.
                playItem(itemIndex);
                break;
            }

            case GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only on the current row of the playlist the service
                    // holds; other rows are ignored.
                    if (isPlaying && playlist.isCurrentIndex(itemIndex)) {

                        // Tell the service to pause
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(itemIndex)) {
                        // Tell the service to stop
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case GROUP_RESET_DOWNLOAD: {
                boolean needUpdate = false;

                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Rewinding the current item also zeroes its saved cache position. For any other
                    // row only that position is reset, which requires a bound cache service.
                    if (isPlaying && playlist.isCurrentIndex(itemIndex)) {
                        // Stop the current item and rewind it
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }

                        needUpdate = true;

                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        // Update 'downloaded' indicator immediately
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the downloaded copy of the row's item.
            case GROUP_DELETE_DOWNLOADED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {

                        // With the cache service unbound, the deletion is sent as a DELETE start
                        // intent instead.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Wires the layout and buttons, restores track-info and menu state from the saved bundle, and
     * chooses how the playlist is obtained: while the manager is already loading only menu flags
     * are set, an expandable playlist is requested with a LOAD intent, and any other is built from
     * the resource arrays and shown at once. Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337660_activity_title);

        // The control bar is inflated from a stub; when the layout has no stub this step is
        // skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the ID declared by the music_controls
            // layout root, which onToolbarSwatchReady looks up.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached; each one found gets this activity as click listener, and
        // a missing one is skipped.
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

        // The layout must contain R.id.recycler; it is dereferenced without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is still -1 on a fresh instance, so the default station ID is taken.
        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }

        boolean restoredShowingTrackInfo = false;

        // Restores what onSaveInstanceState stored; the key strings must match on both sides,
        // including "LastBad7Html".
        if (savedInstanceState != null) {

            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled pending item means a fetch was under way, which counts as showing track
            // info for the maxAge choice below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Auto-play of item 0 is wanted only on a fresh launch, never after recreation.
        startPlaybackPending = (savedInstanceState == null) ? true : false;

        // While the manager is still loading from an earlier request, no new load is started here.
        if (!Audio337660_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337660_track_types, R.array.Audio337660_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // maxAge is 86,400,000 ms, one day, normally, and 0 while track info was showing
                // or being fetched; the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = (!showingTrackInfo && !restoredShowingTrackInfo) ? 86400000L : 0L;

                Intent intent = new Intent("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.LOAD", null, this, Audio337660_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", FILENAME);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {

                // A non-expandable playlist is built synchronously from the four parallel track
                // arrays, tagged with this screen's ID and the stored modes, and shown at once;
                // refreshList may then auto-play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = Audio337660.activityIdString;

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio337660_track_files,
                        R.array.Audio337660_track_titles,
                        R.array.Audio337660_track_descriptions,
                        R.array.Audio337660_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }

        } else {

            // On a fresh launch the expandable flag is computed so the menu keeps its refresh
            // action; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337660_track_types, R.array.Audio337660_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio337660_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Determine current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs used with showDialog; the framework keeps each created dialog, so
     * later shows only pass through onPrepareDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear the flag so onPrepareDialog and the
                                // saved state stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task and drops the pending item;
                        // removeDialog makes the next request build a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };

                progressDialog.setOnCancelListener(listener);

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu and trims it: the share action is pinned to the toolbar or removed,
     * and the refresh action is kept only when needRefreshAction is set. A spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set or cleared on every inflation, so start and stop of the spinner
        // always target the current menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any running metadata task and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles options menu actions; matched marks those fully handled here, and anything else goes
     * to the superclass. The shuffle items leave matched false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode shuffleMode;
        boolean matched = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    matched = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                matched = true;
                break;

            case R.id.share:

                String url = "";

                // With a track in the service, the share text is the listening_to line for the
                // now-playing text, skipped when that equals no_track, followed by the URI for
                // items shared with one. Example: now-playing "Rain" and a URI item give the
                // listening_to text for "Rain", a space and the URI. Otherwise the local current
                // item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shareWithUri()) {

                        if (url.length() > 0) {
                            url = url + " ";
                        }
                        url = url + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to the station name so the share text is never blank.
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);

                startActivity(shareIntent);

                matched = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                matched = true;
                break;

            case R.id.refresh:

                // Saves the scroll position and player state first, then asks the manager to
                // rebuild the playlist from the track arrays.
                savePreferences();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                matched = true;
                break;

            default:
                break;
        }

        boolean result;
        if (matched) {
            result = true;
        } else {
            boolean processed = super.onOptionsItemSelected(item);
            if (processed) {
                result = true;
            } else {
                // Not handled
                result = false;
            }
        }

        return result;
    }

    /**
     * Persists the first fully visible row and the playlist's state, so refreshList can scroll
     * back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Fills dialogs before each show. For track info it copies the stored fields into the view,
     * hiding each heading, divider and text whose value is empty. For the progress dialog it
     * starts the matching fetch: a metadata page for live streams, tag reading for assets, or
     * stream metadata for other URIs; each result closes the progress dialog and opens track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is marked open and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    String text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, shoutcast and description share one pattern: a non-empty value
            // shows heading, divider and text, while an empty or null one hides all three with
            // GONE so no gap remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out, when
                    // the content height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingTrackInfoItem;
            // With no item to fetch for, the dialog is removed and an error toasted from a posted
            // runnable, which runs after this prepare pass has returned.
            if (item == null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String errorMessage = getString(R.string.getting_track_info_failed_with_unknown_error);
                            Toast.makeText(Audio337660.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }

            if (item.type.isLiveStream()) {

                // A stream whose metadata page last failed skips the network and shows the item's
                // own fields only.
                if (isNewBadHtml(item.uri)) {
                    pendingTrackInfoItem = item;

                    MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback() {

                        @Override
                        public void onError(String url, int code) {
                            // Remembering the failed URL (codes -3 and -1: no page, unreadable
                            // page) stops the next request for the same stream from fetching again.
                            if (code == -3 || code == -1) {
                                lastBadHtml = url;
                            }
                        }

                        @Override
                        public void onResult(final TrackMetadata metadata) {
                            // showTrackInfo does its UI work through the handler on the main
                            // thread.
                            showTrackInfo(item, metadata);
                        }
                    };

                    MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                    trackInfoTask = fetchTask;
                    // The task is stored before execute so the progress dialog's cancel listener
                    // can stop it.
                    fetchTask.execute(new String[]{item.uri});

                } else {
                    TrackMetadata metadata = TrackMetadata.empty();
                    showTrackInfo(item, metadata);
                }


            } else {
                pendingTrackInfoItem = item;

                TrackInfoListener assetCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Runs on the main thread. The file's tags fill artist, album and year
                        // (blank without tags); the rest is filled as showTrackInfo fills it.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(item, TrackMetadata.empty());
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset items are opened from the app's assets under the playlist folder when one
                // is set: folder "sfx" and uri "a.mp3" give "sfx/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // A missing or unreadable asset ends the fetch at once and reports a
                        // generic error once the prepare pass returns.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio337660.this, R.string.error_generic, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Other non-live items have their metadata read from the URI itself.
                    StreamMetadataTask streamTask = new StreamMetadataTask(assetCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }

            }

        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any repeat mode other than single or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request from setRingtoneWithPermission: the request code is the group
     * ID, and a first result of 0 (granted) sets the remembered item. The pending pair is cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {

            case GROUP_SET_RINGTONE: {

                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {

                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case GROUP_SET_ALARM_SOUND: {

                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed only for screens whose playlist is expandable.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained, as during a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The pending item is stored only while a fetch is
     * pending, so its absence means none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the dialog is open with a view; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each step guarded so a repeated
     * onStart does not duplicate it; onStop reverses every step. The seek bar is refreshed last
     * from whatever service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed; serviceBinding stays set until
            // onStop so a second onStart does not bind again.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Covers state, now-playing text, position, track and error broadcasts from the
            // playback service.
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the receivers and stops the blinker and spinner. seekBar
     * and trackTitleView are cleared so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while one is running keeps two saves of the same file from
        // overlapping.
        if (playlistExpandable && !Audio337660_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too. serviceBinding is reset together with serviceBound so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The time label is forced visible so it is not left hidden mid-blink.
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch color, so only the icon colors change; a titleTextColor of -1 in turn
     * makes applyThemeColors use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) Audio337660.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the field, gets
     * the stored shuffle and repeat modes, is synced to the service and shown; a load that found
     * nothing triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean isPlaying;
                // isPlaying is true when a service exists and its playlist is null or the same as
                // ours, so a service holding another list is not switched.
                if (audioService == null)
                    isPlaying = false;
                else if ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                else
                    isPlaying = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static slot rather than in the intent.
                Playlist loadedPlaylist = Audio337660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Modes come from preferences, not from the loaded file, so the user's last
                    // choice applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    refreshList();

                    // Show the shuffle and repeat indicators with proper state
                    updateModeIndicators();

                    // A loaded playlist is written back at once; the expand request already asks
                    // for a save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlaying) {
                        // It was previously playing, so ensure that the service has the latest
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that returned nothing falls back to building the playlist from the track
                // arrays.
                expandPlaylist();

            } else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying;
                if (audioService == null)
                    isPlaying = false;
                else if ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                else
                    isPlaying = true;


                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio337660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    refreshList();

                    // Show the shuffle and repeat indicators with proper state
                    updateModeIndicators();

                    if (isPlaying) {
                        // It was previously playing, so ensure that the service has the latest
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;

            } else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (errorString != null) {

                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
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

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * screen's playlist; broadcasts received for any other playlist are dropped here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is absent or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback begins.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause, hide play
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        resetSeekBar();

                        // Show play, hide pause
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing rereads duration and position and restarts the one-second updater
                    // through updateSeekBar.
                    case Playing:

                        updateSeekBar();

                        // Show pause, hide play
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:

                        // Show play, hide pause
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. New text while the service is stopped is blanked
                // unless the title already reads no_track: stopped with title "Rain" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Makes itemIndex current locally and asks the service to play it from the start. The item is
     * read through the adapter, so nothing plays before refreshList has set one; with the
     * connection down, a bind with the same intent is started and onServiceConnected refreshes the
     * seek bar.
     */
    private void playItem(int itemIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar write the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * save writes this playlist to FILENAME.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.SAVE", null, this, Audio337660_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", FILENAME);

        Audio337660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. A
     * service list that is neither equivalent to ours nor the same as the new one is left alone;
     * otherwise the service's track is located in the new list and made current, and the player
     * state is copied over.
     */
    private void setPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.sync();

                if (!servicePlaylist.isEquivalentTo(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on, if it can be found in the new list
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service was on index 3. If item 3 of the new list is that same
                    // item, 3 is kept; otherwise indexOf and then indexOfUri search for it, and a
                    // final -1 leaves the new list's current index unchanged.
                    if (playingIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                // If we can't identify the track correctly from data we get from the service,
                                // we do it using the track path
                                playingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The copied state is what savePreferences later stores under "playerState".
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Re-finds the seek bar and, while the service holds this playlist, sets its range to the
     * track duration, shows position and total time, attaches the drag listener and starts the
     * updater; otherwise disables it. Also sets play/pause visibility from the service.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update duration
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    String timeCode;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeCode = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        timeCode = "0:00";
                    }

                    setCurrentTime(timeCode);

                    // currentPos is reused for the duration; -1 again shows 0:00.
                    currentPos = audioService.getDuration();
                    if (currentPos != -1) {
                        timeCode = TimeFormatter.format(currentPos);
                    } else {
                        timeCode = "0:00";
                    }

                    setTotalTime(timeCode);

                    // Start the scheduler to keep the slider up to date
                    if (audioService.isPlaying()) {
                        final int updateFrequency = 1000;
                        seekBar.postDelayed(progressUpdater, updateFrequency);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // Only user drags seek; progress set by the updater reports fromUser
                        // false, so updates never loop back into seekTo.
                        if (fromUser && audioService != null) {

                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and label, looking the bar up first when onStop has cleared it.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping needs the time label to have been found, and leaves it visible.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the row saved by
     * savePreferences, and on a fresh launch may auto-play item 0 by the same rule as
     * onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337660));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (startPlaybackPending && playlist != null && audioService != null) {
            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                // Start playback at the beginning
                playItem(0);
            }

            startPlaybackPending = false;
        }
    }


    /**
     * Views are looked up once and cached; a missing view makes each setter a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it is still saved and restored with
     * the instance.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none was saved; the playlist and service fallbacks
     * apply only when no value was read. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Check the saved value here, and get default value appropriately
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to our playlist and to the service's, reshuffling each when turning shuffle
     * on, then updates the indicator, commits the mode name and toasts if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // After ours has been shuffled, the service list is reshuffled only if its
                    // order differs from ours.
                    if (!playingPlaylist.hasSameOrder(playlist)) {
                        playingPlaylist.shuffle();
                    }
                } else {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same scheme as getShuffleMode under the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Check the saved value here, and get default value appropriately
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field on
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs ours; most UI updates
     * depend on this.
     */
    private boolean isPlayingPlaylist() {

        boolean samePlaylist;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            samePlaylist = true;
        } else {
            samePlaylist = false;
        }

        return samePlaylist;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is requested and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean setPlaying) {

        boolean playing;

        if (setPlaying && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {

        if (text == null || text.length() <= 0)
            return;

        // The toast is created once with empty text and reused by every later call.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Seeds the manager with a playlist built from this screen's ID, source and modes, then asks
     * it to expand the track arrays, named by resource ID, and save the result to FILENAME. The
     * spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337660_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = Audio337660.activityIdString;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The seed must be in the manager's static slot before the intent is sent.
        Audio337660_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337660_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337660_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337660_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337660_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    // Called after playlist expansion is scheduled
    private void startRefreshSpinner() {

        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet, so start the spinner once it is
            pending = true;
        }
        // The flag is saved with the instance, so a spinner pending at recreation starts once the
        // new menu exists.
        startProgressWhenReady = pending;
    }

    // Called after playlist expansion is complete
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state and
     * current index.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so 0 is stored.
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            }
            case SHUFFLE: {
                color = activeIconColor;
                break;
            }
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain icon, tinted
     * active and inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Chooses the active color, either the given one or, for -1, the toolbar theme's text color,
     * and derives the inactive color from it through the toolbar theme. When the theme has no
     * toolbar entry the active color keeps its previous value and the inactive color equals it.
     */
    private void applyThemeColors(int activeColor) {

        if (activeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeIconColor = activeColor;
        }

        // Playback controls and time labels take the active color; shuffle and repeat start
        // inactive until their update methods retint them.
        inactiveIconColor = this.activeIconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeIconColor);
        }

        ImageView imageView;
        TextView text;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }
    }

    /**
     * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs a bound cache service and a non-empty path; the check is on the file the service maps
     * that path to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Used by the live-stream fetch; clears the task state at once and posts the dialog swap to
     * the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata the title gains the song title after a blank line, so item "Radio" and
     * song "Tune" give "Radio", an empty line, then "Tune", and the shoutcast block lists status,
     * listeners, peak, maximum and bitrate one per line. The empty metadata object, compared by
     * identity, leaves the item title alone. Artist, album and year are always reset to empty
     * here.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

        String status;

        if (metadata != null && metadata != TrackMetadata.empty()) {

            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            int labelId;
            // Any non-zero status reads as online.
            if (metadata.status != 0) {
                labelId = R.string.metadata_status_online;
            } else {
                labelId = R.string.metadata_status_offline;
            }

            status = getString(labelId) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True unless the path equals the last URL whose metadata page failed; a null path counts as
     * not new.
     */
    private boolean isNewBadHtml(String path) {

        if (path == null)
            return false;

        boolean isNew;
        if (path.equals(lastBadHtml)) {
            isNew = false;
        } else {
            isNew = true;
        }

        return isNew;
    }
}
