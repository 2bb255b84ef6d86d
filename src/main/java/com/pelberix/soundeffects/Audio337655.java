/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, seek, shuffle,
 * repeat) and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio337655_PlaylistManager to load or expand it, and the manager reports back through
 * broadcasts. onStart binds both services and registers the receivers, and onStop undoes all of
 * it, so every service call has to tolerate a null audioService or cacheService. The playlist
 * field is the state the activity shares with the service; isPlayingPlaylist decides whether
 * service broadcasts and control taps apply to this screen. Shuffle and repeat modes persist in
 * shared preferences, and long-pressing a row offers ringtone, alarm, notification, share and
 * track info actions behind a write-settings and storage permission chain.
 */
package com.pelberix.soundeffects;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks for the player bar buttons, plus row taps and row context-menu creation from
 * PlaylistAdapter, which is built in refreshList with this activity as both listeners.
 */
public class Audio337655 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio337655_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * File name passed to the playlist manager on LOAD, SAVE and EXPAND, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio337655_playlist.json";

    /**
     * Id given to each playlist built here from resources, both in onCreate and in expandPlaylist,
     * so both kinds compare as the same list.
     */
    private static final String PLAYLIST_ID = "Audio337655/playlist_815366_686137_337655";

    /**
     * Cache index file that cacheConnection asks the cache service to load as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio337655_cache.dat";

    /**
     * Shared preferences file for the shuffle and repeat modes. The list scroll position is kept
     * apart, in getPreferences, by savePosition.
     */
    private static final String PREFS = "com.pelberix.soundeffects.AudioActivity";

    /**
     * Key under which setRepeatMode stores the RepeatMode enum name and getRepeatMode reads it
     * back.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stored key for the shuffle mode. Its string differs from the constant's name, and changing
     * it would lose modes already saved on devices.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Context menu groups, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Context menu group for "notification sound", and the permission request code that later maps
     * to RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;

    /**
     * Context menu group for "alarm sound", and the permission request code that later maps to
     * RingtoneManager.TYPE_ALARM.
     */
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult cannot mistake it for a ringtone type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A single Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the previous one.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null field means that receiver is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * Ringtone type (1 to 3) waiting on a permission. It is carried across the write-settings
     * screen and the storage permission dialog, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * List position of the track waiting to become a ringtone, paired with pendingRequestCode; -1
     * means nothing is pending. Every finishing path resets both.
     */
    private int pendingRequestGroup = -1;

    /**
     * The playlist shown in the list. After onServiceConnected finds the service holding an equal
     * playlist, this is the very object the service plays.
     */
    private Playlist playlist;

    /**
     * Stays -1 until onCreate fills it with StationNames.getDefaultId. It is passed to
     * StationNames.getName for share text when no track text is available.
     */
    int themeColorIndex = -1;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation captured once in onCreate; it stays -1 when no display is returned.
     */
    private int windowRotation = -1;

    /**
     * Dark swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Tint for active controls and highlighted indicators. This default holds until
     * applyToolbarColors replaces it from the toolbar theme or the palette.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for indicators in their off state. applyToolbarColors derives it from primaryColor, or
     * sets it equal to primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;

    private AudioCacheService cacheService;

    /**
     * Holds the result of bindService in onStart, so a failed bind is tried again on the next
     * onStart. It is also set on connect and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    private AudioService audioService;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to choose between binding and refreshing.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called on the player connection, so onStart and playTrack do
     * not bind twice while the connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * True only when onCreate had no saved state. Whichever of refreshList and onServiceConnected
     * first sees both a playlist and a service plays track 0 and clears it.
     */
    private boolean refreshOnResume;

    private static boolean firstRun = true;

    /**
     * Together with the next three flags, decides which context menu entries
     * onCreateItemContextMenu adds and which actions onContextItemSelected will run.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls the share item in the options menu: when true it is pinned to the toolbar,
     * otherwise it is removed.
     */
    private boolean shareVisible = true;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Refresh item whose action view is expanded as a progress indicator. It is null while the
     * menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a showRefreshAction request made before the menu existed, so onCreateOptionsMenu can
     * replay it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly
     * from resources. It decides the load path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    private CacheSession cacheSession;

    /**
     * Static, so it is shared by every instance; isParentReachable goes through it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Blink phase for the elapsed time: true makes the next blinker tick show the view, false
     * hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, the main thread. Fetch callbacks post
     * through it so dialog and field updates run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog (id 2) is up. Its OK button or a cancel clears it, and it
     * is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * This field and the five after it hold the text of the track info dialog. showTrackInfo or
     * the tag listener fills them, onPrepareDialog reads them, and onSaveInstanceState saves them.
     */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The metadata or tag fetch currently running for the progress dialog. Cancelling the dialog,
     * a finished result and onDestroy each clear it.
     */
    TrackInfoTask infoTask;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and a non-null value after
     * recreation marks a fetch as interrupted.
     */
    AudioItem pendingItem;

    /**
     * Content view of the track info dialog, kept by onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;

    /**
     * Uri of the last live stream whose metadata fetch came back as the empty placeholder.
     * hasChangedHtml refuses that uri so it is not fetched again. It is volatile because onResult
     * writes it on the fetch thread.
     */
    volatile String lastBadHtml;

    /**
     * Blinks the elapsed time while playback is paused: each run flips currentTimeView's
     * visibility and then the phase. Every caller that stops the blinker also forces the view
     * VISIBLE, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again one second
     * later while the service is playing. When playback stops, or seekBar is null, the chain
     * simply ends. refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // The service reports -1 when it has no position. The label then falls back to
                // "0:00" instead of formatting -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // The one-second chain continues only while the service is playing. A Playing
                // broadcast goes through refreshPlayerControls, which posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs once the audio service is bound. It takes the service reference, brings the controls
     * and blinker up to date, then reconciles playlists: an empty service receives this activity's
     * playlist, and an equal service playlist is adopted by the activity and the adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist checks, so the seek bar and buttons first
            // show whatever the service is already doing.
            refreshPlayerControls();
            // The service is paused on this playlist after a rebind, so the elapsed time starts
            // blinking at once instead of waiting for the next Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // The service has nothing loaded. It gets this playlist at position 0 with
                    // auto-play off, so it is ready but silent until the user or refreshOnResume
                    // starts a track.
                    if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(svcPlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, and setShuffleMode relies on hasSameOrder so the shared order
                        // is not shuffled twice.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's object so row highlighting
                        // follows the index the service actually advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Covers a fresh start where the playlist was ready before the service connected.
                // refreshList made the same check earlier with no service, so the one-shot
                // auto-play happens here.
                if (refreshOnResume) {
                    if (audioService != null && (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingPlaylist()))) {
                        playTrack(0);
                    }
                    refreshOnResume = false;
                }
            }
            // The indicators always show the saved preference values, not whatever the service's
            // playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared. audioService keeps its reference and bindRequested
            // stays true, so onStart does not bind again until onStop resets both.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its reference is kept and it is told to load the cache
     * index file. On disconnect the bound flag and the cache session are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and adding the uri when
     * shareable. Title "T", artist "B", year "Y", no album gives "T (B, Y)". With no title only
     * the uri is used. The result goes through the listening_to format, or is empty when there is
     * no text.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // A shareable item gets its uri appended after a space. Title "T" with no extras
                // and uri "U" gives "T U".
                if (item.shareWithUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                result = name;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result yields an empty string rather than a formatted one, so callers test
        // length() == 0 and fall back to the station name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Brings the player bar up to date from the audio service's broadcasts (state, position,
     * now-playing text, error). Registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws
                // IllegalArgumentException on any other text and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);

                switch (state) {
                    // A new track is loading: the now-playing text is shown, the pause button
                    // appears, the blinker stops with the time left visible, and the bar and time
                    // restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Pause shows the play button and makes the elapsed time blink until the next
                    // Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // refreshPlayerControls sets the bar's max from the new duration and restarts
                    // the one-second progress poll before the pause button is shown.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it holds something other than the
                        // no-track text. A stopped "Song A" becomes blank, while "No track" stays
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list, so the playing marker on the rows follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service pushes the position directly; a missing extra moves the bar and
                    // label to 0.
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no-track string. Non-empty text is blanked when the
                // service is stopped and the title currently holds something other than the
                // no-track text, matching the clearing in the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the track title; a broadcast with no
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's results. Loaded and expanded playlists replace the activity's
     * playlist, keep the saved modes and reach the service. A missing stored playlist triggers an
     * expansion, and an expansion error hides the progress spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old list shown here, or accepts a service with no playlist.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap and then written onto the
                // loaded playlist, because the stored playlist may carry different modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result through its static current playlist, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Audio337655_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the saved modes, is written back through
                    // the manager.
                    savePlaylist();

                    // The service receives the new object again when it had no playlist or was
                    // playing the list this screen showed. Its start position is reset to 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();

                    // After a reload the service may be paused on this same list, so the blinker
                    // starts without waiting for a Paused broadcast.
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist is available, so it is rebuilt from the resource arrays. That
                // expansion answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except the manager saves it itself
                // (SAVE_AFTER_EXPANDING), so savePlaylist is not called here.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio337655_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden after any expansion, including one that returned no
                // playlist.
                hideRefreshAction();
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
                    // the screen, by hiding the spinner that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist, so a playlist that loads before
        // binding reaches the service later, in onServiceConnected.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service is playing something other than this screen's current playlist,
                // the new list is handed over only if it is the same list as the service's
                // (isSameAs); otherwise the method returns and the other playback is left alone.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list holds the same item there.
                    // Otherwise the playing item is searched for by identity, then by uri. For
                    // example, b.mp3 playing at index 3 and moved to 4 in the new list gives
                    // setCurrentIndex(4).
                    int playingPos = servicePlaylist.getCurrentIndex();

                    if (playingPos == -1 || !AudioItem.areSame(newPlaylist.getItem(playingPos), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            playingPos = newPlaylist.indexOf(playingItem);
                            if (playingPos == -1) {
                                playingPos = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingPos = -1;
                        }
                    }
                    // An index that could not be found (-1) or is out of range is not applied, and
                    // the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(playingPos)) {
                        newPlaylist.setCurrentIndex(playingPos);
                    }
                }
                // The service's playback state is copied onto the new list, so the rows can show
                // paused or playing right away.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so a freshly loaded list is always
            // handed to a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar or removed according to
     * shareVisible, and refresh is kept only when the playlist can be expanded. A spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be captured before showRefreshAction, which expands its action
        // view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
     * are checked, so the menu follows indicator taps made since.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = subMenu.findItem(selectedId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected, so the off entry is checked when no case matches.
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist, stop
     * goes through the service, share composes text, and the shuffle and repeat entries go through
     * the same setters as the indicator buttons. Anything not handled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = false;

        switch (menuItem.getItemId()) {
            // This entry always shows the no_current_track message and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved before expansion, because refreshList restores it
                // when the new list arrives.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                String shareText = "";

                // Share text comes from the first source that has it: the service's now-playing
                // text (unless it is the no-track string) plus a shareable uri, then the
                // description of this playlist's current item, then the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.shareWithUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColorIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                result = true;
                break;
            // The shuffle entries leave result false, so super also receives them after the mode
            // has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise super
                // gets them and the mode stays as it was.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }
        return result;
    }

    /**
     * True only when the service exists and plays a playlist that isSameAs this activity's.
     * Broadcast handling, the controls and seeking all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Rebuilds the player bar from the service. The bar is enabled only for this activity's
     * playlist; its max and position come from the current track, the times are formatted, and the
     * one-second poll starts while playing. The seek bar is looked up each time because onStop
     * drops it.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track duration in the same units as
                    // getCurrentPosition, so progress maps directly to seekTo positions.
                    seekBar.setMax(duration);

                    // The title is rewritten only while the cached view is null. playTrack and
                    // onStop null it, so the next refresh shows the new now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    // The service reports -1 for an unknown duration, which shows as "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags call seekTo, and only
                // while this playlist plays; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When another playlist plays, or there is no service, the bar is disabled and its
                // progress is left unchanged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause only while the service is playing this
     * activity's playlist. Playback of another list therefore still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the indicator with primaryColor. Sequential, and any other value, restores
     * the shuffle icon tinted with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, refreshes the
     * indicator, saves the mode and shows the optional message. Shuffling happens only when
     * switching to SHUFFLE; SEQUENTIAL just records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // A separate service copy is reshuffled only when its order differs from the
                    // just-shuffled activity list. With no activity playlist, the service's list
                    // is shuffled directly.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name with commit, so a following getShuffleMode reads the new
                // value.
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat off shows the repeat icon in secondaryColor. All tracks shows the repeat icon in
     * primaryColor, and one track shows the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The saved preference always decides the mode, with SEQUENTIAL when nothing has been saved
     * yet. A stored text that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist, then the service, then SEQUENTIAL are consulted only when no preferences
        // object is available.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }


    /**
     * Reads the repeat mode the same way: the preference decides, OFF is the default when unset,
     * and a stored text that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * The new mode goes to the service, to this playlist, to the indicator and to preferences.
     * Unlike shuffle, the service receives it through its own setter rather than through its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        int position = menuItem.getItemId();

        // An item id of -1 carries no list position, so the item goes to super.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // The group id chooses the action and the item id carries the list position, as
                // set in onCreateItemContextMenu. Groups 1 to 3 double as permission request codes.
                case REQUEST_RINGTONE:
                    // Ringtone, notification and alarm follow the same chain: on Android M and
                    // later the write-settings permission is checked first, then
                    // checkRingtonePermission asks for storage access.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case REQUEST_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    // Group 4 shares the long-pressed item. Text comes from describeItem, or from
                    // the station name when that is empty; a missing playlist or item shows an
                    // error toast instead.
                    if (shareEnabled) {
                        int errorMsgId = 0;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColorIndex));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMsgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMsgId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            int msgId = errorMsgId;

                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Group 6 remembers the item and opens progress dialog 3. The actual fetch
                    // starts in onPrepareDialog, so it also restarts when the dialog is rebuilt.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Group 11 downloads and auto-plays a cacheable, non-live item. It calls
                        // the bound cache service, or starts it with a DOWNLOAD intent when not
                        // bound.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Group 12 is the same download without auto-play.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download, which is possible only through a bound cache
                    // service.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached copy, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the long-pressed row.
                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Group 16 pauses, but only when the long-pressed row is the current track of
                    // the playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(activePlaylist);
                        boolean needToStart = (isPlaying) && (playlist.isCurrentIndex(position));

                        if (needToStart) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    // Group 17 stops under the same condition: the row must be the current track
                    // of the playing playlist.
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(activePlaylist);
                        boolean needToStart = (isPlaying) && (playlist.isCurrentIndex(position));

                        if (needToStart) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    // Group 18 rewinds to zero. The playing track is sought to 0 in the service,
                    // and the cache service's saved position is reset in either case when it is
                    // bound. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(activePlaylist);
                        boolean needToStart = (isPlaying) && (playlist.isCurrentIndex(position));
                        boolean changed = false;

                        if (needToStart) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * True when the phone type is anything but NONE. A missing TelephonyManager also counts as
     * telephony present.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        result = (telephonyManager == null || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Stores the ringtone type and position, then asks whether to open the write-settings screen.
     * OK opens it for this package, with the answer in onActivityResult; any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int pos)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestGroup = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The write-settings screen returns no useful result code, so the permission is checked again
     * directly. When granted, the stored request continues into the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
                        checkRingtonePermission(pendingRequestCode, pendingRequestGroup);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestGroup = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. The pending type and position are stored, then
     * WRITE_EXTERNAL_STORAGE is requested with the type as request code, after an explanation
     * dialog when the platform asks for one. If already granted, the sound is set at once and the
     * pending request cleared.
     */
    private void checkRingtonePermission(int ringtoneType, int pos)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestGroup = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337655.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                            }
                        });
            } else {
                // The ringtone type doubles as the request code so onRequestPermissionsResult can
                // tell which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the RingtoneManager types; any other value is
            // ignored and the pending request is cleared anyway.
            switch (ringtoneType) {
                case REQUEST_RINGTONE:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Sends a track to SetRingtoneService as the given sound type after checks, each reported by a
     * toast: external storage must be mounted, a playlist and a valid item must exist, the item
     * must not be a live stream, and a ringtone requires telephony.
     */
    private void setRingtone(int itemPosition, int ringtoneType)
    {
        boolean sdCardMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (sdCardMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(msgId, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still set on devices without a phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            int msgId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item itself, the playlist's folder and the
                            // RingtoneManager type.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            } else {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(msgId, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. A layout without time_current makes this a no-op.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String typeLabel(int type)
    {
        String result = null;
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        result = getString(resId);
        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in a set order: controls inflated and wired, list set up, saved state
        // restored, playlist loaded or built, then ads, rotation and colors. refreshList needs
        // recyclerView and layoutManager, so they are set before any playlist work.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337655_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID lets the inflated view keep its
        // own id, and a failed inflate hides the stub.
        ViewStub vsMusic = (ViewStub) findViewById(R.id.music_controls);
        if (vsMusic != null) {
            vsMusic.setLayoutResource(R.layout.music_controls);
            vsMusic.setInflatedId(View.NO_ID);
            View controls = vsMusic.inflate();
            if (controls == null) {
                vsMusic.setVisibility(View.GONE);
            }
        }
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once, on the first onCreate of this instance.
        if (themeColorIndex == -1) {
            themeColorIndex = StationNames.getDefaultId(this);
        }

        boolean justStarted = (savedInstanceState == null);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Either a showing info dialog or a saved pendingItem marks track info as in progress,
            // which later sets the playlist load's max age to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text is restored into the title before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is armed only on a fresh start, never after rotation.
        refreshOnResume = justStarted;
        // A load already running, for example across rotation, is not started again; its broadcast
        // finishes the job. After rotation the saved flags are kept, and the spinner returns if an
        // expansion is running.
        if (Audio337655_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337655_track_types,
                        R.array.Audio337655_track_files);
            }
            if (Audio337655_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337655_track_types,
                    R.array.Audio337655_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, and 0 is passed instead
                // while track info was showing or being fetched.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60L * 60L * 1000L); // 24 hours

                Intent serviceIntent = new Intent("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.LOAD",
                        null, this, Audio337655_PlaylistManager.class);
                serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(serviceIntent);
            } else {
                // A list that needs no expansion is built right here from the four resource
                // arrays, with the saved modes and this class name, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
                        R.array.Audio337655_track_files, R.array.Audio337655_track_titles,
                        R.array.Audio337655_track_descriptions, R.array.Audio337655_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.activityClassName = getClass().getName();
                playlist = filledBuilder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            windowRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme; the swatch
        // callback can later pass a real color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Palette result: a real dark color (not -1) becomes the music controls' background, and
     * actionBarColor is forwarded so the control tints follow it, or the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int actionBarColor)
    {
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    /**
     * Works out primaryColor and secondaryColor and tints the controls. Play, pause, previous,
     * next and the text views get primaryColor; the shuffle and repeat indicators get
     * secondaryColor until their own update routines recolor them.
     */
    private void applyToolbarColors(int palette)
    {
        // With -1 and no toolbar theme, primaryColor keeps its current value, at first the field's
        // default.
        if (palette == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio337655.this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                palette = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio337655.this, toolbarTheme));
                primaryColor = palette;
            }
        } else {
            primaryColor = palette;
        }

        secondaryColor = primaryColor;

        // secondaryColor is an inactive variant of primaryColor under the toolbar theme; without a
        // theme it equals primaryColor.
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio337655.this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio337655.this, toolbarTheme),
                    primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);

        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);

        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);

        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);

        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);

        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);

        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist later, then
     * scrolls to the saved row. A returning playlist also triggers the one-shot auto-play when the
     * service is already connected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio337655);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, apart from PREFS. listIndex is written by
        // savePosition and defaults to row 0.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshOnResume && playlist != null && audioService != null) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play happens when the service is stopped, or when it is paused on another
            // playlist; the flag is cleared either way so it runs once.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
            refreshOnResume = false;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches the player bar taps. Play and pause go through service intents, previous and
        // next act on the service only when it plays this list, and the indicators flip or cycle
        // the saved modes with a toast.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts the playlist's current index,
                // or 0 without a playlist. Without a service the tap does nothing.
                if (audioService != null) {
                    int trackIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When another playlist, or none, is playing, previous and next only move the
                // selection in this list and redraw it; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The shuffle indicator toggles between the two modes, announcing the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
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
     * Selects and plays the track at pos: the index is set, the adapter must hold an item there,
     * and the service gets this playlist and a play intent for pos. The index changes even when no
     * service exists, though nothing plays then.
     */
    private void playTrack(int pos)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(pos);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", pos);
                startService(serviceIntent);
                // The cached title view is dropped so the next refreshPlayerControls writes the
                // new track's text.
                trackTitleView = null;
                // When not bound, the play intent is reused to bind, and onServiceConnected
                // refreshes the controls. When already bound they refresh now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track info dialog, the title text and the menu flags under the keys onCreate
        // reads back. The scroll offset is saved only while the dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * statusText is stored even when the view cannot be found, so it is saved and restored
     * regardless.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is written on every pause, so refreshList can return to it.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row (0 when none is) and, with a playlist, its player state
     * name and current index, all in the activity's own preferences. Nothing is written before
     * layoutManager exists.
     */
    private void savePosition()
    {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads resume on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    /**
     * Binds the player and cache services unless bound or pending, registers the three receivers,
     * and refreshes the controls with any service already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);

            serviceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which loads CACHE_FILENAME.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // it after unregistering, so none is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");

            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }


        // On the first start the service is usually not connected yet, so this mostly disables the
        // seek bar until onServiceConnected runs.
        refreshPlayerControls();
    }

    /**
     * Mirrors onStart: saves the playlist, cancels the cache task, unbinds both services,
     * unregisters the receivers, drops cached views, stops the blinker and hides the spinner. The
     * save is skipped when the playlist needs no expansion or a save is already running.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio337655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so onStart binds again; a bind still pending is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshAction();
    }

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Passes the playlist by making it the manager's current playlist before starting SAVE; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.SAVE",
                null, this, Audio337655_PlaylistManager.class);

        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio337655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists, the request is
     * stored and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always clears the stored request, so a later
     * menu creation does not show it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. It is seeded with an empty playlist that carries the id, the saved modes and
     * this class name, and the spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337655_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio337655_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337655_track_files);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337655_track_titles);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337655_track_descriptions);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337655_track_types);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * The request code is the ringtone type set in checkRingtonePermission. A grant sets that
     * sound for the stored position, and the pending request is cleared in every case, including
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * Background pass over this playlist that brings the cache records up to date. A cached flag
     * whose file is missing, or whose caching is off, is cleared; queued downloads start when
     * auto-download is on; the current track gets the service's state. The return value tells
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        Audio337655 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean modified = false;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the playing
                    // one, so no row matches as current.
                    AudioItem playingItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        boolean isCurrent = item.matches(playingItem);
                        if (activity.cacheService.contains(trackUri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(trackUri);

                            if (cachedItem.cached) {
                                // A record marked cached stays so only if caching is enabled and
                                // its file exists on disk.
                                boolean fileExists = (activity.cacheService != null && trackUri != null
                                        && trackUri.length() > 0
                                        && (new File(activity.cacheService.getCacheFilePath(trackUri))).exists());

                                if (!cacheEnabled || !(fileExists)) {
                                    activity.cacheService.setCached(trackUri, false);
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState state = cachedItem.state;

                            // Queued records start downloading when auto-download is on, skipping
                            // uncacheable items and live streams.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingPlaylist || !isCurrent) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched when stopped.
                        if (isPlayingPlaylist && isCurrent) {
                            boolean playing = activity.audioService.isPlaying();

                            if (playing) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file check runs; no playback states
                    // change.
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        if (activity.cacheService.contains(trackUri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(trackUri);

                            if (cachedItem.cached) {
                                boolean fileExists = (activity.cacheService != null && trackUri != null
                                        && trackUri.length() > 0
                                        && (new File(activity.cacheService.getCacheFilePath(trackUri))).exists());

                                if (!cacheEnabled || !(fileExists)) {
                                    activity.cacheService.setCached(trackUri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Boolean modified)
        {
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id picks the action and the item id carries the
     * row position, so onContextItemSelected needs no lookup. Invalid positions get no menu, and
     * the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a missing item gets a
                // generic header instead.
                menu.add(6, pos, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION_SOUND, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ALARM_SOUND, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is refilled from the trackInfo fields on each show. Dialog 3 starts the fetch
        // for pendingItem, or removes itself when there is nothing to fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional field shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View extraHeading = trackInfoView.findViewById(R.id.year_heading);
                    View extraLine = trackInfoView.findViewById(R.id.year_line);
                    TextView extraView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }
                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }
                        if (extraView != null) {
                            extraView.setText(trackInfoYear);
                            extraView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }
                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }
                        if (extraView != null) {
                            extraView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the
                            // description text has been laid out. It is restored only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Live streams fetch station metadata unless their uri is the remembered bad one,
                // in which case the info shows at once with no statistics. Other items read tags
                // from the asset or the stream.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback() {
                                public void onError(String url, int code)
                                {
                                    // onResult follows with the placeholder, which marks the uri
                                    // as bad.
                                }

                                public void onResult(final TrackMetadata metadata)
                                {
                                    // Any result other than the empty placeholder clears the
                                    // bad-uri memory, so a station that recovers is fetched again
                                    // next time.
                                    if (TrackMetadata.empty() != metadata) {
                                        lastBadHtml = null;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                // Null shows the dialog without statistics. The
                                                // empty placeholder remembers this uri as bad, then
                                                // shows the dialog without statistics. Real metadata
                                                // adds the song and listener lines.
                                                if (metadata == null) {
                                                    showTrackInfo(item, TrackMetadata.empty());
                                                } else if (metadata == TrackMetadata.empty()) {
                                                    lastBadHtml = item.uri;
                                                    showTrackInfo(item, null);
                                                } else {
                                                    showTrackInfo(item, metadata);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] {
                                    item.uri
                            });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener callback = new TrackInfoListener() {
                            public void onTrackInfo(final TrackInfo info)
                            {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            infoTask = null;
                                            pendingItem = null;
                                            // The file's tags fill artist, album and year (blank
                                            // without tags); the rest is set as showTrackInfo
                                            // sets it.
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are the playlist folder joined with the uri: folder "sounds"
                        // and uri "a.mp3" open "sounds/a.mp3", while an empty folder opens the uri
                        // as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetInfo = getAssets().openFd(filename);

                                assetTask.execute(new AssetFileDescriptor[] {assetInfo});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                } else {
                    // A progress dialog rebuilt with nothing to fetch is removed in a posted
                    // runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is an alert around the inflated track info layout, kept in trackInfoView; OK or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
        // cancel stops the fetch and removes it. Other ids go to super.
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);

                trackInfoView = view;
                final AlertDialog dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = dlg;
            }
            break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog, rather than dismiss, discards the instance, so the
                            // next showDialog(3) builds it fresh and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Clears the fetch state immediately, then on the handler removes the progress dialog, fills
     * the info fields and shows dialog 2. A null or empty placeholder gives only the item title
     * and description; real metadata adds the song title and station statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText = "";
                    String nl = System.getProperty("line.separator");

                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        // The song title is appended after a blank line: title "Station" and song
                        // "Song" give "Station", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + metadata.getSongTitle();
                        }
                        StringBuilder builder = new StringBuilder();

                        // A non-zero status reads as online. The statistics lines follow, each on
                        // its own line: current and unique listeners, peak, maximum and bitrate.
                        builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blank for this path; only the tag listener fills
                    // them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when newHtml is non-null and differs from lastBadHtml. With lastBadHtml "u1", "u1"
     * gives false and "u2" gives true; with no bad uri, any non-null value gives true, and null
     * always gives false.
     */
    private boolean hasChangedHtml(String newHtml)
    {
        boolean result = false;

        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }
}
