/*
 * Shows a fixed playlist of sound tracks and drives a bound playback service and a cache service
 * from it. onCreate either builds the playlist straight from resource arrays or asks a playlist
 * manager service to load or expand it; the manager replies through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the activity, the list adapter and the
 * playback service. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters them again. AudioServiceReceiver mirrors playback broadcasts onto the
 * transport buttons, seek bar, blinking time and title, but only while the service holds this
 * screen's playlist. Context menu entries lead to ringtone setting (after a write-settings and
 * storage permission sequence), sharing, a track info dialog and cache downloads. Shuffle and
 * repeat modes live in shared preferences and are copied onto the local playlist and the service
 * whenever they change.
 */
package com.pelberix.soundeffects;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener: refreshPlaylistView passes `this` for both when it creates
 * the PlaylistAdapter.
 */
public class Audio337657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Background pass that reconciles the cache service's per-URL records with the activity's
     * playlist and with the playback service's current track and state. doInBackground returns
     * whether it changed any record, and onPostExecute redraws the list only in that case. onStop
     * cancels the task and drops the syncTask reference.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cacheService, audioService and playlistView the task reads
         * and updates.
         */
        Audio337657 activity;

        public CacheSyncTask(Audio337657 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set to true by every setCached or setState call below, so the result tells
            // onPostExecute whether a redraw is needed.
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is examined and the result
            // stays false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once before the loop, so every item in one pass is judged
                // against the same values.
                boolean keepDownload = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentTrackFound is true only when the service holds this playlist. In that
                    // case audioItem is the service's current item; otherwise it is the empty
                    // item. That lets trackIsActive below always be computed with matches.
                    boolean currentTrackFound = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = currentTrackFound ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from onStop ends the
                    // pass between two items instead of after the whole list.
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean trackIsActive = item.matches(audioItem);
                            // Only URLs that already have a cache record are reconciled here.
                            // Items without a record go straight to the active-track step further
                            // down.
                            if (activity.cacheService.contains(url) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached == true) {
                                    // A cached flag survives only if caching is enabled and the
                                    // file really exists at the cache service's path. For example,
                                    // turning caching off, or a deleted file, clears the flag and
                                    // marks the pass as changed.
                                    boolean keepFile = (keepDownload == true) && activity.hasCachedFile(url);
                                    if (keepFile == false) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED record for a cacheable, non-live
                                // item starts a download with both flags false. These are the same
                                // arguments the context menu's group 12 passes, while group 11
                                // passes true as the last one.
                                if ((autoDownload == true) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable() == true) && (item.type.isLiveStream() == false)) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record left in PLAYING or STREAMING is reset to STOPPED
                                    // when the service is on another playlist or another track, so
                                    // at most the service's current row keeps an active state.
                                    if ((currentTrackFound == false) || (trackIsActive == false)) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the row the service is on, the record's state is rewritten from
                            // the live service state: playing gives STREAMING or PLAYING depending
                            // on isStreaming, and paused gives PAUSED. A stopped service leaves
                            // the record as it is. changed is set even when the state was already
                            // equal.
                            if ((currentTrackFound == true) && (trackIsActive == true)) {
                                // Setup the cache state based on the service state
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused() == true) {
                                    // Was playing but now is paused
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the cached flag is reconciled, using
                    // the same rule as keepFile above. Playback states in the records are left
                    // untouched because there is no service state to compare them with.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // A record is un-cached when it is marked cached and it is not the
                            // case that caching is on and the file exists. For example, caching on
                            // but the file deleted clears the flag.
                            if ((activity.cacheService.contains(url) == true) && (activity.cacheService.getItem(url).cached == true)
                                    && (((keepDownload == true) && activity.hasCachedFile(url)) == false)) {
                                activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The untyped AsyncTask carries the flag as a boxed Boolean, which onPostExecute casts
            // back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped after a cancel or when nothing changed. notifyDataSetChanged
            // redraws every row because the pass does not record which rows it touched.
            if ((isCancelled() == false) && (changed) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the playback service's five broadcast actions and unregistered in
     * onStop. It copies the broadcasts onto the transport buttons, seek bar, time blink and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Make sure the service is associated with the current playlist
            boolean haveCurrentPlaylist = isPlayingPlaylist();
            // Every broadcast is dropped unless the service is bound and holds this screen's
            // playlist, so playback started from another playlist cannot change these controls.
            if (haveCurrentPlaylist == false) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateStr = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlaybackState constant: an unknown name
                // throws IllegalArgumentException and a missing extra throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {

                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, any blink stops with the time left visible, and progress
                    // shows 0:00 until position broadcasts arrive.
                    case Preparing: {
                        // Set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update buttons
                        updatePlaybackButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seekbar and time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // updateSeekBar reloads the maximum, position and total time, and starts the
                    // once-a-second progressUpdater while the service plays.
                    case Playing: {
                        updateSeekBar();

                        // Update buttons
                        updatePlaybackButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Only the play button is shown, and the current time starts blinking. The
                    // blink is stopped again by Preparing, Playing, Stopped or onStop.
                    case Paused: {
                        // Update buttons
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    // The seek bar may be looked up again here because onStop sets the seekBar
                    // field to null.
                    case Stopped: {
                        // Reset the seekbar and time display
                        if (seekBar == null) {
                            // Try to pick it up
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already reads no_track. A stopped player
                        // therefore keeps that placeholder but drops a stale track name.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the list so the row of the current track shows the
                // new state. playlistView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action) == true) {
                // The broadcast position is used both as progress and for the time text, so it
                // must be in the same units as the maximum that updateSeekBar sets from
                // getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String nowPlaying = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is replaced by no_track. Non-empty text that arrives while
                // the service is stopped is blanked, unless the title currently reads no_track, in
                // which case the new text is shown. This matches the Stopped branch, which clears
                // names but keeps the placeholder.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // Make sure we didn't update the text while stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                // Show the updated text
                setTrackTitle(nowPlaying);
            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action) == true) {
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action) == true) {
                // A missing error message leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
                ;
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action) == true) {
                ;
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests that this activity sends to the
     * playlist manager service. A loaded playlist is not carried in the intent; it is read from
     * the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // For a loaded playlist, autoPlay is computed before the field is replaced. It is true
            // when a service is bound and the service either has no playlist or holds the playlist
            // this screen had until now. The repeat and shuffle modes are then taken from
            // preferences, overriding whatever the loaded playlist carried.
            if ("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // Playlist was loaded from disk
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio337657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // updateServicePlaylist runs before the view refresh, so the service receives
                    // the new instance with its current track carried over before the rows are
                    // drawn.
                    updateServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new list
                    savePlaylist();

                    // updateServicePlaylist can return early without handing the playlist over.
                    // When autoPlay holds, this makes sure the service has the new instance, with
                    // the start position at 0.
                    if (autoPlay == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player UI
                    updateSeekBar();
                    // A service that is already paused on this playlist gets the same time blink
                    // that a Paused broadcast would start.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // Create default playlist
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Mark whether we should autoplay and remember current repeat and playlist mode settings
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio337657_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove the progress indicator
                stopRefreshAnimation();
            } else if ("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
                ;
            } else if ("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING needs work, because it must stop the animation that
                // expandPlaylist started.
                String statusStr = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and the result is shown in
     * DIALOG_TRACK_INFO.
     */
    private interface Constants {
        static final int DIALOG_TRACK_INFO = 2;
        static final int DIALOG_GETTING_TRACK_INFO = 3;
    }

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the
     * TrackInfoListener, read by onPrepareDialog, and saved and restored across recreation by
     * onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, applied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be up. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * True only for a fresh creation without saved state. The first of refreshPlaylistView and
     * onServiceConnected that sees both a playlist and a service may start track 0, and that
     * method clears the flag.
     */
    private boolean initialLoad;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with no_track by the receiver and saved across recreation.
     */
    private String statusText;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a recreated activity that
     * finds it loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * URL of the last live stream whose info request failed with code -3 or -1. isNewBadHtml
     * compares against it, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when a result or an open error arrives.
     */
    TrackInfoTask trackInfoTask;
    private int toolbarColor;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultId. It is then passed to
     * StationNames.getName for the share text fallback.
     */
    int themeColor = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The activity's playlist. It is built from resources in onCreate, replaced by the manager's
     * loaded or expanded playlist, or replaced by the service's instance when the service holds an
     * equal playlist. Most methods check it for null.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays need expanding through the manager. It decides between a LOAD
     * request and building the playlist directly in onCreate, and also gates saving in onStop and
     * the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while needRefreshAction holds and the options menu has been built; the refresh
     * animation methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the list position, held
     * across the rationale dialog, the system permission prompt and the write-settings screen. -1
     * means no request is pending; every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when playerConnection connects and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast reused by showToast; only its text is replaced on each call.
     */
    private Toast toast = null;

    /**
     * Cached control views. Each setter looks its view up again while the field is null. onStop
     * clears titleView and seekBar, and playTrackAt also clears titleView so the next
     * updateSeekBar reloads the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playbackSession;
    /**
     * Both colors start at the same default until applyThemeColors derives them from the toolbar
     * theme. The shuffle and repeat indicators use them to show whether a mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * playerBinding means a bind was requested and playerBound means the connection arrived.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Set from bindService's return value in onStart, so it is already true before the connection
     * arrives, and set again in onServiceConnected.
     */
    private boolean cacheServiceBound;
    /**
     * Each flag gates both adding its context-menu entry and handling it in onContextItemSelected;
     * shareButtonEnabled decides the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick alternates the current time between shown and hidden. Because blinkVisible starts
     * false, the first tick hides the time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reschedules itself only while isPlaying holds, so the
     * chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 is passed to setProgress, which clamps it to the bar's
                    // minimum, and the time shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private static boolean firstLaunch = true;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps the three RingtoneManager types to labels for toasts. Any other type throws, so callers
     * must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }
/**
 * On connection the playback service is adopted, the controls are synchronised with it, and the
 * local and service playlists are reconciled.
 */
private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference resolves to an
            // AudioService, otherwise the cast throws.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            // Runs first so the seek bar, times and buttons reflect the service as soon as it
            // connects.
            updateSeekBar();

            // A service that is already paused on this playlist resumes the time blink, just as a
            // Paused broadcast would.
            if ((audioService.getState() == AudioService.PlaybackState.Paused) && (isPlayingPlaylist() == true)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Test service playlist vs. local playlist
            if ((playlist != null) && (audioService != null)) {
                // Three cases. A service with no playlist or an empty one takes the local
                // playlist. A service holding an equal playlist keeps its own instance, which
                // replaces the local one. A service on an unrelated playlist is left alone. In the
                // first two cases autoplay is turned off, so nothing starts playing here.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist) == true) {
                    // Both sides now share one instance, so the current index and player state
                    // seen by the rows are the service's. The adapter must be given the instance
                    // too, or it would keep drawing the discarded one.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Update the playlist view
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Only the first creation may start track 0, under the same rule as
                // refreshPlaylistView. Clearing the flag stops
                // refreshPlaylistView from starting it a second time. Whichever of the two runs
                // first with both a playlist and a service clears the flag.
                if (initialLoad == true) {
                    // Example: on a fresh launch with the service stopped, track 0 plays. If the
                    // service is paused on another screen's playlist, track 0 plays. If the
                    // service is playing anything, nothing is started.
                    boolean audioPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (audioPlaying == false))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Indicators are redrawn from the preference values even when no playlist exists yet.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };
    /**
     * On connection the cache index is loaded; on disconnection the bound flag and playbackSession
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The index file name is specific to this screen.
            cacheService.loadCache("Audio337657_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playbackSession = null;
        }
    };

    /**
     * Captured from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds share text in the form "title (album, artist, year)", leaving out empty parts, and
     * adds the URI when it is shareable. For example, title "Rain", album "Nature", artist "Field"
     * gives "Rain (Nature, Field)". An item without a title uses its URI alone. A non-empty
     * result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String describeTrack(AudioItem audioItem) {
        // The text grows step by step: the title, then the parenthesised details, then the URI.
        String audioText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                audioText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // A part counts only when it is non-null and non-empty.
                boolean haveAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean haveArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean haveYear = ((year != null) && (year.length() > 0)) ? true : false;
                // The nesting puts commas only between present parts. For example, album "Nature"
                // with year "1999" and no artist gives "(Nature, 1999)", and artist "Field" alone
                // gives "(Field)".
                if (haveAlbum || haveArtist || haveYear) {
                    audioText += " (";
                    if (haveAlbum) {
                        audioText += album;
                        if (haveArtist) {
                            audioText += ", " + artist;
                            if (haveYear) {
                                audioText += ", " + year;
                            }
                        } else if (haveYear) {
                            audioText += ", " + year;
                        }
                    } else if (haveArtist) {
                        audioText += artist;
                        if (haveYear) {
                            audioText += ", " + year;
                        }
                    } else if (haveYear) {
                        audioText += year;
                    }
                    audioText += ")";
                }
                // The URI is added after a space only for items that allow sharing it.
                if (audioItem.shareWithUri() == true) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += audioItem.uri;
                }
            } else {
                // Without a title, the URI is used whether or not shareWithUri allows it; an item
                // with neither a title nor a URI gives "".
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    audioText += audioItem.uri;
                }
            }
        }
        // An empty result stays "" rather than an empty listening_to sentence, so callers can fall
        // back to the station name.
        String text = (audioText.length() > 0) ? getString(R.string.listening_to, audioText) : "";
        return text;
    }

    /**
     * The view is looked up on first use and kept. Without it the call changes nothing.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            // Try to pick it up
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            // Try to pick it up
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Selects the track in the local playlist, hands the playlist to the service and sends the
     * service's play action with the index. Nothing is sent unless the adapter returns an item for
     * the index and a service is bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The intent targets the service's runtime class with its own play action; TRACK_INDEX
            // tells it which row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
            startService(intent);

            // Wait for the playback state to notify us before updating the seekbar
            titleView = null;
            // If the connection is not up yet, binding with the same intent leaves the seek bar
            // update to onServiceConnected. Otherwise it is updated at once.
            if (playerBound == false) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the argument is true and
     * the service holds this playlist; for example, playing true on another playlist still shows
     * play.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean playAudio = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playAudio == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playAudio == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is absent, so the receiver and onSaveInstanceState
     * see the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            // Try to pick it up
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A tint of -1 means the color is the toolbar theme's text color. If that theme cannot be
     * resolved, activeColor keeps its previous value.
     */
    private void applyThemeColors(int tintColor) {

        // With an explicit tint, activeColor is that tint. With -1 it comes from the toolbar
        // theme's text color.
        if (tintColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = tintColor;
            }
        } else {
            activeColor = tintColor;
        }

        // Cache colors
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is derived by getInactiveColor only when
        // the toolbar theme resolves; otherwise both colors are the same.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Find label and set text colors
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators are tinted inactive here. The updateShuffleIndicator
        // and updateRepeatIndicator methods recolor them when a mode is on.
        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337657_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337657/playlist_815366_686137_337657";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = Audio337657.this.getClass().getName();
        // A builder with id, source, modes and class name but no tracks is published as the
        // manager's current playlist before the request is sent.
        Audio337657_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids, not the track strings themselves.
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337657_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337657_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337657_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337657_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337657_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the refresh menu item does not exist yet, startRefreshAnimation only sets a flag, and
        // onCreateOptionsMenu starts the animation later.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as both listeners. Later calls only
     * swap the playlist. The list is then scrolled back to the position saved by saveListState.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Refresh
        if (playlistView.getAdapter() == null) {
            // R.layout.audio_list_row_audio337657 is the row layout this screen's adapter uses.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337657));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position 0 is used when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // On the first load, start playback if the service is stopped or paused on another playlist
        if ((initialLoad == true) && (playlist != null) && (audioService != null)) {
            boolean audioPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Example: the service is stopped, so track 0 starts. The service is paused on the
            // same playlist, so nothing starts and the user's paused track is kept.
            if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (audioPlaying == false))) {
                playTrackAt(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Saves the first fully visible row, and also the playlist's player state name and current
     * index. This runs from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty or not yet laid out list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != RecyclerView.NO_POSITION) ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one and then sends a SAVE request for this
     * screen's JSON file, in the same order as expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337657.PlaylistManager.action.SAVE", null, this, Audio337657_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337657_playlist.json");
        Audio337657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the loaded playlist to the service, keeping the service's current track and state
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service and a playlist to give it.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers set the playlist field to the loaded playlist first, so this compares
                // the service's playlist with the loaded one. When they are equivalent, the index
                // search is skipped.
                if (servicePlaylist.isEquivalentTo(playlist) == false) {
                    // A service on an unrelated playlist keeps it; the method returns without
                    // handing anything over.
                    if (servicePlaylist.isSameAs(loadedPlaylist) == false) {
                        return;
                    }
                    // The service's current index is kept if the loaded playlist has the same item
                    // there. Otherwise the item is searched by identity, then by URI. Example: the
                    // service is on index 3, "Rain", while the loaded list has Rain at 5; indexOf
                    // gives 5.
                    int trackToPlay = servicePlaylist.getCurrentIndex();
                    if ((trackToPlay == -1) || (AudioItem.areSame(loadedPlaylist.getItem(trackToPlay), audioService.getCurrentItem()) == false)) {
                        // Unable to find track by index -- try by AudioItem or URI
                        AudioItem searchItem = audioService.getCurrentItem();
                        if (searchItem != null) {
                            trackToPlay = loadedPlaylist.indexOf(searchItem);
                            if (trackToPlay == -1) {
                                trackToPlay = loadedPlaylist.indexOfUri(searchItem.uri);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }
                    // An index of -1 (no match, or no current item) leaves the loaded playlist's
                    // own index as it is.
                    if (loadedPlaylist.isValidIndex(trackToPlay) == true) {
                        loadedPlaylist.setCurrentIndex(trackToPlay);
                    }
                }

                // Update the playlist instance for the current state
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached in every case that did not return, including a service with no playlist at
            // all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a non-empty URL with a bound cache service whose cache path points to an
     * existing file.
     */
    private boolean hasCachedFile(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getCacheFilePath(url)).exists();
    }

    /**
     * Shuffling happens only when switching to SHUFFLE; switching to SEQUENTIAL just sets the
     * mode. The service's playlist is shuffled only when its order differs from the local one, so
     * a shared instance is not shuffled a second time.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist, the service's playlist is always shuffled.
            if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the state
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        // The preferences file name is not tied to this screen, unlike the list position stored
        // with getPreferences.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is given the mode through its setter, the local playlist through its field, and
     * then the mode is stored.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the state
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant.
            String modeCode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeCode);
        }
        // mode stays null only when no preferences object is returned; then the playlist, then the
        // service, then SEQUENTIAL supply it.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getPlaylistMode for REPEAT_MODE, with OFF as the default and the final
     * fallback; an invalid stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeCode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeCode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * With a menu item, its action view is expanded and the pending flag cleared. A recreated
     * activity restarts the animation through isExpanding in onCreate, not through this flag.
     * Without the item, the flag is set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshAnimating = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The pending flag is cleared too, so a later menu creation does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337657_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The indicator may be missing from the layout, in which case nothing is drawn.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL restores the shuffle icon in the inactive color. SHUFFLE keeps the
            // current icon and uses the active color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires a bound service and a local playlist. It gates the broadcast handling, seeking, the
     * previous and next buttons and the pause button.
     */
    private boolean isPlayingPlaylist() {
        // Check whether the service is playing this activity's playlist
        boolean playingPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist) == true) {
                playingPlaylist = true;
            }
        }
        return playingPlaylist;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Always true below API 23 (M). From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this) == false) {
                result = false;
            }
        }
        return result;
    }

    /**
     * One listener serves both buttons and switches on which. The cancel listener covers back and
     * outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener adapter, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, adapter)
            .setNegativeButton(android.R.string.cancel, adapter)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the request, then continues in one of three ways. If storage permission is granted,
     * the ringtone is set at once and the request cleared. Otherwise a rationale dialog comes
     * first when the system asks for one. Otherwise the permission is requested directly, and
     * onRequestPermissionsResult finishes using pendingRequestValue.
     */
    private void requestStoragePermissionThenSet(final int requestCode, int selectedPosition) {

        // Remember the request
        pendingRequestCode = requestCode;
        pendingRequestValue = selectedPosition;

        // Check if/how to request permission
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, here
        // and in onRequestPermissionsResult.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Do we need a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes back in onRequestPermissionsResult, which maps it
                                // to the ringtone type.
                                ActivityCompat.requestPermissions(Audio337657.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });

            } else {
                // Request the permission if we're not showing a rationale
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Map the request code to the ringtone type
            switch (requestCode) {
                case 1: {
                    setRingtoneOfType(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneOfType(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneOfType(selectedPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    // No handler for this one
                    break;
                }
            }

            // Cleared because the request has been carried out here and no permission result will
            // follow.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Records the request and, after confirmation, opens the system write-settings screen for this
     * package with request code 50. onActivityResult checks again and continues to the storage
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, int value) {
        // Remember the request
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        // Ask the user to enable Settings access
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI limits the settings screen to this app's own switch.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.pelberix.soundeffects");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and telephony for TYPE_RINGTONE. Each failed check ends with its own toast. If
     * all pass, the work goes to SetRingtoneService.
     */
    private void setRingtoneOfType(int index, final int ringtoneType) {
        String mediaStoreState = Environment.getExternalStorageState();
        // Storage is checked first, so any other problem is reported only on mounted storage.
        if (Environment.MEDIA_MOUNTED.equals(mediaStoreState) == true) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index) == true) {
                    audioItem = playlist.getItem(index);
                }
                // An invalid index leaves audioItem null and gives the could-not-get-item toast.
                if (audioItem != null) {
                    // Test against what we should support and what we've loaded
                    if (audioItem.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Build up the intent and pass it off...
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its folder and the type travel to the service; its outcome
                        // comes back through SetRingtoneReceiver.
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String label = "";
            label = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the permission is now granted and a
     * request is still pending, the storage step resumes with the saved values; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                // canWriteSettings is checked instead of resultCode.
                if (canWriteSettings() == true) {
                    // Now we can try to set the ringtone again -- since we have a pending request
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the six transport and mode controls that onCreate wires to this listener; stop is
     * handled by id too.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                // While the service holds this playlist, previous goes to the service. Otherwise
                // only the local current index moves and the rows are redrawn, so no playback
                // starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, with a MANUAL advance reason for the
                // local move.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a
                // toast at each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id selects the action, as set by
        // onCreateItemContextMenu. An id of -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // With write-settings access already granted, the flow goes straight to the
                    // storage permission step. Otherwise the settings screen comes first.
                    if (ringtoneMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the item's describeTrack text, falling back to listening_to with the
                // station name.
                case 4:
                    if (shareMenuEnabled == true) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; preparing that dialog in
                // onPrepareDialog starts the fetch.
                case 6: {
                    // Show track info popup
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Read by onPrepareDialog and saved in onSaveInstanceState.
                            pendingTrackItem = selectedItem;
                            showDialog(Constants.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } break;

                // Group 11 downloads with the last flag and AUTOPLAY true, group 12 with both
                // false. Live streams and non-cacheable items are skipped. Without a bound cache
                // service the request is sent as an intent instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isCacheable() == true) && (selectedItem.type.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                } break;

                // Download without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isCacheable() == true) && (selectedItem.type.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                } break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    // Cancel the download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                } break;

                // Both groups play the row.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                // Acts only on the service's current row of this playlist, sending the service's
                // pause action.
                case 16: {
                    // Context menu -- Play/Resume
                    if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;

                case 17: {
                    // Context menu -- Stop
                    if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;

                // On the service's current row of this playlist, playback seeks to 0 and the
                // cached position is reset. Any other row only has its cached position reset,
                // which needs the cache service. Rows are redrawn only if something was done.
                case 18: {
                    // Context menu -- Reset
                    boolean handled = false;
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true)) {
                            // Restart the selected track
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: {
                    // Delete cache file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports handled, even when a guard skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls are inflated from the ViewStub before the buttons are looked up,
     * the list is set up before any refreshPlaylistView, and saved state is restored before
     * deciding how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio337657_activity_title);

        // Inflate the controls and reposition
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub, the buttons below may be missing; each lookup is checked for null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout because the inflated id is -1.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now that the views have been inflated, connect the control handlers
        playButton = (ImageButton) findViewById(R.id.play);
        // Each control is wired only if the inflated layout contains it.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Setup the list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without a null check later, so audio_main must contain
        // R.id.recycler.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Replaced only while still at its initial -1.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog contents, title, animation flag and playlist flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Check if track info is showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // onCreateOptionsMenu starts the animation later if this is set.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restored activity never auto-starts track 0.
        initialLoad = (savedInstanceState != null) ? false : true;
        // When the manager is idle, an expandable playlist is requested with LOAD, and a plain one
        // is built from resources and shown at once. While the manager is busy no request is sent;
        // the animation is restarted if it is expanding.
        if (Audio337657_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337657_track_types, R.array.Audio337657_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // 86,400,000 ms is one day (24 × 60 × 60 × 1000). It drops to 0 when the info
                // dialog was open or being fetched before recreation.
                long maxAgeMillisecs = ((showingTrackInfo == false) && (gettingTrackInfo == false)) ? 86400000L : 0L;
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337657.PlaylistManager.action.LOAD", null, this, Audio337657_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337657_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            } else {
                // Build the playlist for this activity
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337657/playlist_815366_686137_337657";
                // The four resource arrays give files, titles, descriptions and types.
                builder = builder.fromResources(this, R.array.Audio337657_track_files, R.array.Audio337657_track_titles, R.array.Audio337657_track_descriptions, R.array.Audio337657_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = Audio337657.this.getClass().getName();
                // Modes come from preferences.
                playlist = builder.build();

                // On a fresh instance audioService is still null here, since binding starts in
                // onStart, so track 0 is started later by onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Look up whether we can expand the playlist
            if (savedInstanceState == null) {
                // On a restored activity these values came from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337657_track_types, R.array.Audio337657_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio337657_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load bottom ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Look up display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Both of its close paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Constants.DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;

            case Constants.DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the item and
                // removes the dialog, so the next showDialog builds it again and its preparation
                // runs anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Constants.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when enabled, and removed otherwise.
        if (shareButtonEnabled == true) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction holds, and a pending animation is
        // started now that the item exists. Otherwise it is removed and refreshMenuItem cleared,
        // which makes the animation methods only toggle their flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the already built menu.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any running info fetch and drops references to the item and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,  null);
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list position before the playlist is rebuilt, so refreshPlaylistView can
            // scroll back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            // Builds share text from the service when it has a track, from the playlist's current
            // item otherwise, and from the station name as the last resort.
            case R.id.share: {
                String text = "";
                // The now-playing text counts only when it is neither empty nor the no_track
                // placeholder; the URI is added for items that allow it.
                if ((audioService != null) && (audioService.hasTrack() == true)) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.shareWithUri() == true)) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only used when the playlist has a current index.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Example: no service track and no current index gives listening_to with the
                // station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            } break;

            // Both shuffle items set the mode but report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;

            default: {
                handled = false;
            } break;
        }

        // Unhandled items, including the repeat items without a playlist, go to the base class.
        if (handled == false) {
            // Perform the default handler
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saving the position here lets refreshPlaylistView restore it after the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the last spot in the list view
        saveListState();

        // Update config settings
        configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * matching metadata task.
     */
    @SuppressWarnings("unused")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Constants.DIALOG_TRACK_INFO:
                // Only filled while showingTrackInfo is set; otherwise the dialog keeps its
                // previous contents.
                if (showingTrackInfo == true) {
                    if ((trackInfoView != null)) {
                        // Look up view
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String titleStr = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(titleStr);
                        }

                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        // Each optional section (album, artist, year, stream info, description)
                        // shows its heading, line and text together when the value is non-empty,
                        // and hides all three otherwise.
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                        } else {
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

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                        } else {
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

                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                        } else {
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

                        // Shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                        } else {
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

                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling earlier would be limited by the old content height.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            break;

            // Live streams fetch stream metadata unless their URL failed last time. Bundled assets
            // are read through an asset descriptor. Other files use StreamMetadataTask. Without an
            // item a toast is posted and the dialog removed.
            case Constants.DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // The live-stream branch is chosen by the item's type, not by its URI.
                    if (audioItem.type.isLiveStream() == true) {
                        // isNewBadHtml is false for the last failed URL, so a stream that failed
                        // is not fetched again and shows title-only info.
                        if (isNewBadHtml(audioItem.uri) == true) {
                            // Get shoutcast information for this stream URL
                            pendingTrackItem = audioItem;
                            MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback() {

                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 (no page, unreadable page) remember the URL
                                    // in lastBadHtml, so isNewBadHtml skips the fetch next time.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            // The task is kept in trackInfoTask so the dialog's cancel listener
                            // and onDestroy can stop it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            // This stream failed before, so show the track info without fetching it again
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // The file branch shares one listener for both the asset and the stream
                        // task.
                        TrackInfoListener callback = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as showTrackInfo
                                // sets it.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(Constants.DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(Constants.DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are read through a descriptor; other files pass their URI to
                        // StreamMetadataTask.
                        if (audioItem.isAsset() == true) {
                            // Read the metadata of the bundled asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            // Stored before openFd, so a failure below must clear it again.
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                // The asset path is the folder, a slash and the URI when the
                                // folder is non-empty. For example, folder "sounds" and URI
                                // "rain.mp3" give "sounds/rain.mp3".
                                String dirname = (playlist != null) ? playlist.folder : null;
                                if ((dirname != null) && ("".equals(dirname) == false)) {
                                    filename = dirname + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                // openFd throws when the asset is missing or cannot be opened as a
                                // descriptor. The toast and the dialog removal are posted, so they
                                // run after onPrepareDialog returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg = getString(R.string.unable_to_get_track_info, audioItem.title);
                                            Toast.makeText(Audio337657.this, msg, Toast.LENGTH_LONG).show();
                                            removeDialog(Constants.DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // Posted for the same reason as in the asset branch: the dialog is removed
                    // after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio337657.this, getString(R.string.unable_to_get_track_info_no_item), Toast.LENGTH_LONG).show();
                                removeDialog(Constants.DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            } break;

        }
    }

    // Check the current shuffle and repeat modes in the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        MenuItem menuItem = null;

        // Initialize the shuffle mode menu
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                ShuffleMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Initialize the repeat mode menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                RepeatMode mode = getRepeatMode();
                // OFF is the default when the mode has no matching item.
                int id = R.id.repeat_mode_off;
                switch (mode) {

                    case OFF: {
                        id = R.id.repeat_mode_off;
                    } break;

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    } break;

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    } break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 set the ringtone type with the position saved in pendingRequestValue. A denial
     * or an empty result does nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Pass the results on to the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        // Reset after every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Ads resume only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we're configuration changing
        configChanging = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The keys written here are the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // LastBad7Html is written even when it is null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three receivers, and refreshes the seek
     * bar. The ordering flags and null checks make repeated calls harmless.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Determine player type based on preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding carries the START action and player type 0.
        if ((playerBound == false) && (playerBinding == false)) {
            playerBinding = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (cacheServiceBound == false) {
            // The bound flag takes bindService's return value, so a failed bind is tried again on
            // the next onStart.
            cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            // The filters require the default category.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses audioService from an earlier connection if one is still referenced; otherwise the
        // seek bar is just disabled.
        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync pass, unbinds both
     * services, unregisters the receivers, clears cached views and stops the blink and the
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding.
            if (Audio337657_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // The cancel takes effect at the sync pass's next per-item check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The service is unbound if it was bound or a binding is pending. Both flags are reset so
        // that the next onStart binds again.
        if ((playerBound == true) || (playerBinding == true)) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered at most once because its field is set back to null.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onStart's updateSeekBar and the setters look these views up again.
        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    /**
     * A windowColor other than -1 becomes the control strip's background. The toolbarColor
     * argument is passed to applyThemeColors, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        // The cached field toolbarColor receives windowColor.
        if (windowColor != -1) {
            // Cache the toolbar color
            this.toolbarColor = windowColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }
        // This runs whether or not a window color came in.
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service holds
     * this playlist, and with a track it shows maximum, position and total time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Otherwise the bar is disabled and keeps its old progress.
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                // Without a track the progress is reset to 0 but the time labels are left as they
                // are.
                boolean streamPlaying = audioService.hasTrack();
                if (streamPlaying == true) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded from the service only after titleView was cleared, by
                    // onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeStr = "";
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    // getDuration is read again for the label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    timeStr = "";
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);

                    // The once-a-second progressUpdater is started only while the service is
                    // playing.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only while it holds this
                        // playlist, but the time text follows the thumb in either case.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlayingPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTime(timeStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // This call passes the service's own playing flag.
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. The item id is the list index and the group id the
     * action, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {

        // Invalid indexes give an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(listIndex) == true)) {
            AudioItem selectedItem = playlist.getItem(listIndex);
            if (selectedItem != null) {
                // Add the track info menu
                menu.setHeaderTitle(selectedItem.title);
                // The track info entry appears only when the row has an item.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, the same test setRingtoneOfType makes.
            if ((ringtoneMenuEnabled == true) && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled == true) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled == true) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled == true) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False for a null URL or for the URL remembered in lastBadHtml. For example, after "a"
     * failed, "a" gives false and "b" gives true.
     */
    boolean isNewBadHtml(String url) {
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }

    /**
     * Clears the pending fetch at once. The dialog work is posted to the main-thread handler, so
     * it runs there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // handler is final and set at construction.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove waiting dialog, even if null
                    removeDialog(Constants.DIALOG_GETTING_TRACK_INFO);

                    // Show shoutcast info if we have it
                    String shoutcastText = "";
                    // The empty metadata is recognised by identity with TrackMetadata.empty(); any
                    // other instance counts as real.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The song title is appended after a blank line. For example, item "Radio"
                        // and song "Song X" give "Radio", an empty line, then "Song X".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep + lineSep + metadata.getSongTitle();
                        }

                        // status non-zero reads online. The listener counts and bitrate fill one
                        // line each, separated by the system line separator.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        // Use only the track title
                        trackInfoTitle = item.title;
                    }
                    // Streams have no artist, album or year, so those fields are blanked and the
                    // description is taken from the item.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Constants.DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ( (text != null) && (text.length() > 0) ) {
            // The Toast is created once with empty text, and later calls only replace the text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
