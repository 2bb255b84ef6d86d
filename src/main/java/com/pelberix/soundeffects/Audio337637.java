/*
 * Runs one audio screen: a track list in a RecyclerView and music controls in the toolbar. It
 * drives a bound AudioService with start intents, works with a bound AudioCacheService, and asks
 * Audio337637_PlaylistManager to load, expand or save the playlist as a JSON file. Results come
 * back as broadcasts to the inner receivers. The playlist object is shared with the service when
 * both hold the same playlist, and shuffle and repeat modes live in SharedPreferences. onStart
 * binds the services and registers the receivers; onStop undoes both, so service-dependent code
 * must tolerate audioService being null. The playlist may arrive before or after the service
 * connects, and both paths hand it over. The context menu adds track info dialogs, sharing, cache
 * actions and setting a track as a ringtone after two permission steps.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.pelberix.soundeffects.AudioService.PlaybackState;
import com.pelberix.soundeffects.CacheItem.CacheState;
import com.pelberix.soundeffects.Playlist.AdvanceReason;
import com.pelberix.soundeffects.Playlist.PlaylistSource;
import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the toolbar button clicks and the PlaylistAdapter row callbacks, so the adapter
 * reports taps and long-presses back here as playlist positions.
 */
public class Audio337637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved under
     * "StatusText" and reapplied in onCreate. The Stopped state and NOW_PLAYING_TEXT_CHANGED
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * String id of the station name that share texts fall back to when nothing better is known; -1
     * means not yet resolved.
     */
    int fallbackNameId = -1;

    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; the OK button and cancel both clear it. It is
     * saved across recreation, and in onCreate it shortens the playlist maximum age to 0.
     */
    boolean trackInfoShowing;
    /**
     * The trackInfo strings are the dialog's contents; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // State information when getting track info:
    AudioItem pendingItem; // The track whose info is being fetched
    /**
     * Background task that is fetching info for pendingItem. MetadataFetchTask, AssetInfoTask and
     * StreamMetadataTask are all stored here. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    // Compared with a stream's URI to decide whether its metadata is fetched again.
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null only while registered, from onStart until onStop; the null checks
     * in onStart prevent a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Inflated when DIALOG_TRACK_INFO is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This screen's playlist. It can be replaced by the AudioService's own instance when isSameAs
     * matches, or by the manager's loaded or expanded playlist, so other code must not keep an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Whether the track resources need expanding by the playlist manager. It chooses between
     * loading from file and building from resources, keeps the refresh menu item, and makes onStop
     * save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected or
     * refreshPlaylistList first has both a playlist and a service consumes it, may call
     * playTrack(0), and then clears it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set true when a non-configuration instance is requested and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action item; non-null only while the built options menu contains it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to expand the refresh action view. showRefreshAction sets it when the menu
     * item does not exist yet, and onCreateOptionsMenu honours it. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressShowing;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Looked up again by every updateSeekBar call and set to null in onStop. While it is null,
     * progressUpdater stops rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group (1, 2 or 3) and track position of a ringtone request that is waiting on a
     * permission screen or dialog; -1 means none. Every refusal path and every completed result
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * One reused Toast, so quick mode toggles replace the shown text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start with the same ARGB value until applyThemeColors derives them from the
     * theme or toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last toolbar swatch color, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still pending is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Same pair of flags as for the audio service, tracking the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;

    /**
     * These flags gate both the context menu entries and the handlers for them; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Gates the share action in the options menu, separately from the per-track share entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink timer applies on its next tick; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private static boolean firstLaunch = true;

    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connect it takes the service instance from the binder, refreshes the seek bar, and
     * reconciles the two playlists. It can also start the first track on a fresh launch and
     * redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder, which requires the service to run in this
            // process; serviceReference must still hold the service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Before this point audioService was null, so the seek bar was disabled; now it can
            // show the service's position.
            updateSeekBar();
            // onStop stopped the blinking, so it is restarted here when the service is paused on
            // this playlist.
            if (audioService.getState() == PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Share the playlist with the AudioService, or adopt the service's
            // playlist if it holds the same one:
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds no playlist or an empty one, ours is handed
                // over. If it holds the same playlist, we adopt the service's instance, so both
                // sides share one current index and state. If it holds a different playlist, it is
                // left playing that one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No Playlist yet: give AudioService ours to keep.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's object means later index changes made here, such as
                    // in playTrack, are seen by the service directly.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter switches to the same instance so row highlighting follows
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Consumes the fresh-launch flag when the playlist already existed before the
                // service connected; otherwise refreshPlaylistList consumes it later.
                if (pendingPlaylistRefresh) {
                    // If the service had no playlist it now holds ours, so sameTracks is true and
                    // only a stopped service starts. && binds tighter than ||: paused on this
                    // playlist means no restart, while paused on another playlist calls
                    // playTrack(0).
                    boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                    // Start from the first track unless the service is busy:
                    if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                        playTrack(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }

            // Icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it loads this screen's cache index file; on disconnect it drops the flag and the
     * session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The file name belongs to this screen, so each audio screen keeps its own cache
            // index.
            cacheService.loadCache("Audio337637_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cacheService reference is kept, so code that checks it for null may still reach
            // the disconnected service.
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused:
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Every path that stops the timer also forces the view
            // visible, so it cannot stay hidden halfway through a blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the SeekBar and the current time once a second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once onStop clears seekBar or while no service is known.
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the service has no position. setProgress clamps it to the bar's minimum,
            // and the time text shows "0:00".
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // It reposts itself only while playing, so pause or stop ends the loop and
            // updateSeekBar restarts it.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    // Life cycle code:

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below assume the content layout is attached once super.onCreate
        // returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337637_activity_title);

        // Inflate music controls inside toolbar
        ViewStub stubToolbar = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates music_controls into the toolbar. The music_controls id is then used to
        // find the controls and to color their background in onToolbarSwatchReady.
        if (stubToolbar != null) {
            stubToolbar.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its layout, so later
            // findViewById lookups of the music controls still work.
            stubToolbar.setInflatedId(View.NO_ID);
            if (stubToolbar.inflate() == null) {
                stubToolbar.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh create; updatePlayPauseButtons repeats the same lazy
        // lookup.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // There is no null check here, and later methods call recyclerView.getAdapter() directly,
        // so the layout must contain this view. Fixed size lets the list skip resizing itself when
        // row data changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks fallbackNameId as unset, so it is only filled on the first create.
        if (fallbackNameId == -1) {
            fallbackNameId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. gettingTrackInfo becomes
        // true when the dialog was showing or a fetch was pending, and that shortens the playlist
        // maximum age below.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = trackInfoShowing;

            // The key must match the one written in onSaveInstanceState character for character.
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

            // The title view is filled again from the saved status so it survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh spinner that was running comes back once the menu is rebuilt.
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start (no saved state) may start playback automatically:
        pendingPlaylistRefresh = savedInstanceState == null;

        // When the manager is not already busy, this screen decides how to get its playlist.
        // Otherwise a manager run from before recreation will broadcast its result to the receiver
        // registered in onStart.
        if (!Audio337637_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337637_track_types,
                    R.array.Audio337637_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
            }

            if (playlistExpandable) {
                // maxAge is sent to the manager as MAX_AGE_MILLISECS. It is one day normally, and
                // stays 0 when the track info dialog was open or a fetch was pending.
                long maxAge = 0;
                if (!trackInfoShowing && !gettingTrackInfo) {
                    // Reload the saved playlist only if it is less than a day old:
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                Intent playlistIntent = new Intent("com.pelberix.soundeffects.Audio337637.PlaylistManager.action.LOAD",
                        null, this, Audio337637_PlaylistManager.class);
                playlistIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337637_playlist.json");
                playlistIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                // Non-expandable tracks are built directly from the four resource arrays. The id
                // is the same as in expandPlaylist, so both ways of building give a playlist with
                // the same id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio337637/playlist_815366_686137_337637";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio337637_track_files,
                        R.array.Audio337637_track_titles,
                        R.array.Audio337637_track_descriptions,
                        R.array.Audio337637_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // It installs the adapter now; pendingPlaylistRefresh is normally consumed later
                // in onServiceConnected, because binding only starts in onStart.
                refreshPlaylistList();
            }
        } else {
            // A PlaylistManager service exists.
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these; after recreation the restored values are
                // kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337637_track_types,
                        R.array.Audio337637_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner is shown while an expansion from before recreation is still running;
            // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
            boolean expanding = Audio337637_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Set the volume controls connect to the Media stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Records the rotation the screen was created in.
        WindowManager winman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with the real text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Counterpart of onStop: it binds both services and registers the three receivers each
        // time the screen becomes visible.
        super.onStart();

        // Connect to AudioService:
        streamMode = PodcastPreferences.getPlayerType(this);
        // The guard prevents a second bind when onStart runs again before the first connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioStartIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 matches the PLAYER_TYPE 0 that the play button's intent carries.
            audioStartIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection then reconciles
            // the playlists.
            bindService(audioStartIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listens for the service's state, text, position, track and error broadcasts;
        // AudioServiceReceiver drops every one while the service holds a different playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Views were cleared in onStop, so the seek bar is looked up again. Without a connected
        // service it is only disabled.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected void onPause() {
        super.onPause();

        // Save the position of the recyclerView:
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written back on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio337637_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stops any cache state sync before the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from AudioService:
        if (serviceBound || serviceBinding) {
            // Unbinds also when only the bind request was made, since bindService was already
            // called.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Receivers are unregistered and cleared, so the next onStart registers fresh ones.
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

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused.
        if (blinkController != null) {
            blinkController.stop();
            // The view is forced visible so a blink that stopped mid-way does not leave the time
            // hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cleared so lookups happen again after restart. With seekBar null, progressUpdater stops
        // rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressShowing, so it does not reappear on its own.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its callbacks do not post dialogs for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission for modifying system settings?
        if (requestCode == MODIFY_SYSTEM_SHARED_PREF_REQUEST_CODE) {
            // The user came back from the system write-settings screen. If the permission is now
            // held, the same request continues to the storage permission step; otherwise the
            // pending request is dropped.
            if (canWriteSettings()) {
                // Continue with the action the user chose from the context menu:
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone menu group passed to requestPermissions, and it maps to
        // the RingtoneManager type. Only the first result is checked, since one permission is
        // requested.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // Example: group 2 granted calls setItemAsMedia with TYPE_NOTIFICATION for the
                // stored track; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, including those passed to super, so any permission
        // result drops a pending ringtone request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being kept; the base class supplies the
        // object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is an AudioItem written as a Parcelable, so a fetch interrupted by
        // recreation is remembered.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the key
        // is not written and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands our playlist to the service and sends the play action for the playlist's
        // current index. Nothing happens until the service has connected.
        if (id == R.id.play) {
            if (audioService != null) {
                // This replaces whatever playlist the service held, even one from another screen.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Without a playlist it falls back to index 0; player type 0 matches the extra
                // sent when binding in onStart.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                analyticsEventName();

                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local selection moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify adapter that selection changed, to change backgrounds:
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify adapter that selection changed, to change backgrounds:
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // It toggles from the stored preference, not from the playlist field: SEQUENTIAL
            // becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            ShuffleMode mode = loadShuffleMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                // Switch to Shuffle:
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Switch to Sequential:
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, with a toast
            // for each.
            RepeatMode mode = loadRepeatMode();

            switch (mode) {
                case OFF:
                    // Switch to ONE_TRACK repeat:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Switch to ALL_TRACKS repeat:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Switch to OFF repeat:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private static String analyticsEventName() {
        // "Audio" lowercased gives "audio", so the name is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private RepeatMode loadRepeatMode() {
        final String AUDIO_SHARED_PREF_NAME = "com.pelberix.soundeffects.AudioActivity";
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_SHARED_PREF_NAME, MODE_PRIVATE);
        RepeatMode mode = null;
        if (sharedPreferences != null) {
            final String PLAYLIST_REPEAT_MODE_SHARED_PREF_NAME = "REPEAT_MODE";
            // An absent key gives OFF. A stored value that is not a RepeatMode constant name makes
            // valueOf throw IllegalArgumentException.
            String kind = sharedPreferences.getString(PLAYLIST_REPEAT_MODE_SHARED_PREF_NAME, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(kind);
        }

        // valueOf never returns null, so this fallback chain runs only when sharedPreferences is
        // null. The file name holds no screen name, so every user of this file and key sees the
        // same mode.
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

    private ShuffleMode loadShuffleMode() {
        final String AUDIO_SHARED_PREF_NAME = "com.pelberix.soundeffects.AudioActivity";
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_SHARED_PREF_NAME, MODE_PRIVATE);
        ShuffleMode mode = null;
        if (sharedPreferences != null) {
            final String PLAYLIST_MODE_SHARED_PREF_NAME = "PLAYLIST_MODE";
            // An absent key gives SEQUENTIAL; a value that is not a ShuffleMode name throws. As in
            // loadRepeatMode, the fallbacks below run only when no preferences object is returned.
            String kind = sharedPreferences.getString(PLAYLIST_MODE_SHARED_PREF_NAME, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(kind);
        }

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

    ///////////////////////////////////////////////////////////////////////////

    // Menu code:

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item survives only when needed. A spinner request that arrived before the
        // menu existed is carried out now that the item can be expanded.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void showRefreshAction() {
        // If the menu item exists, the action view expands at once and nothing stays pending.
        // Otherwise progressShowing remembers the request. Example: PLAYLIST_NOT_LOADED arrives
        // before the menu is built, and onCreateOptionsMenu later expands it.
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        // Remember to show the progress once the menu item exists:
        progressShowing = start;
    }

    private void hideRefreshAction() {
        // Collapses the spinner if the item exists, and always clears the pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressShowing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.share) {
            // Share text prefers what the service reports. The now-playing title is wrapped in
            // listening_to, and the item URI is appended when it shares with its URI. Without a
            // service track, the local current item is described instead. Example: title "Bell"
            // without URI gives listening_to("Bell").
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it leaves the text empty for
                // the fallbacks.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shareWithUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }

            // When nothing could be described, the station name found through fallbackNameId is
            // shared instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // Save the playlist position since the list is about to be replaced:
            savePlaylistPosition();

            expandPlaylist();

            analyticsEventName();

            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices are applied only when a playlist exists; otherwise the item goes to
            // super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        // Unhandled items, including the shuffle choices above, are passed to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the radio entry matching the stored mode; any mode other than SEQUENTIAL
                // checks "on".
                ShuffleMode mode = loadShuffleMode();

                int shuffleMenuId;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMenuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = loadRepeatMode();

                // The repeat entry defaults to "off" and changes only for ONE_TRACK or ALL_TRACKS.
                int repeatMenuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Tap a track to play it
        playTrack(position);

        analyticsEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry carries the action and the item id carries the track
        // position, so onContextItemSelected reads both back from the MenuItem.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Track info is offered only for a real item; a null item still gets the generic header
        // and the other actions.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set as Ringtone requires a Telephony device!
        if (ringtoneEnabled && isTelephonyAvailable()) {
            // isTelephonyAvailable also returns true when no TelephonyManager is available.
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu groups; the ringtone groups also serve as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cache and playback actions handled in onContextItemSelected, numbered apart from the groups
     * 1 to 6 above.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 means the entry did not come from
        // onCreateItemContextMenu, so super handles it.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // It only stores the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS starts the fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // pendingItem is what onPrepareDialog reads, and onSaveInstanceState saves
                        // it.
                        pendingItem = selectedItem;

                        // The progress dialog fetches the track info in the background:
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            case MENU_GROUP_RINGTONE:
                // Ringtone flow: without write-settings permission the user is first sent to the
                // system screen, and onActivityResult resumes. Example: permission missing leads
                // to the system screen, then requestStoragePermission, then setItemAsMedia once
                // storage is granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, menuItemIndex);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, menuItemIndex);
                    }
                }
                return true;

            // Each entry is described by describeTrack, with the station name as fallback; errors
            // show a toast and send nothing.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null) {
                            String shareText = describeTrack(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, fallbackNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Only cacheable items that are not live streams are downloaded. The bound service is
            // called directly, or else a DOWNLOAD intent starts it. The third argument true
            // matches AUTOPLAY true in the intent path.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The third argument false here matches AUTOPLAY false in the intent
                            // path of the next case.
                            cacheService.download(item1.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; there is no intent path.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(menuItemIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            }

            // Play and resume both go through playTrack, which hands the playlist to the service.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(menuItemIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise the entry does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            // Restart rewinds the playing track in the service and resets its cached position. For
            // any other track only the cached position is reset, and only when the cache service
            // is bound. Rows are redrawn when something changed.
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // startPosition and autoplay are reset before seeking, as elsewhere before
                        // service commands.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletion goes through the bound cache service when connected, otherwise through a
            // DELETE intent.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.delete(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Managed dialogs are created once and reused, so this only builds the shell;
                // onPrepareDialog fills the texts on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not count the dialog as open.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        });

                return builder.create();
            }

            case DIALOG_PROGRESS: {
                // Cancelling the progress dialog, for example with back, cancels the running
                // fetch. The dialog is removed so the next showDialog builds a fresh one and
                // starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Nothing is cleaned up here when no task is running, for example after
                        // the fetch already finished.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs each time the info dialog is shown. Title, artist, album, year, shoutcast
                // and description each show their heading, divider and text only when the value is
                // non-empty.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of
                        // leaving the field blank.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // has its height. It is applied only inside the description
                                // branch.
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                // Every show of the progress dialog starts one fetch. Live streams query the
                // stream's metadata, assets are read from their file descriptor, and other items
                // are read by StreamMetadataTask; no item shows an error toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Example: a stream whose earlier fetch failed with code -1 has its URI in
                    // lastBadHtml, so it skips the fetch and shows basic info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // onResult shows the result; onError only records the failing URL.
                            MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String mediaUrl, int code) {
                                    // Codes -3 and -1 (no page, unreadable page) remember the URL
                                    // in lastBadHtml; onResult follows with empty metadata.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = mediaUrl;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }

                        // Nothing new to fetch for this stream: show the basic info.
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    // Not a live stream: read the track's own tags.
                    pendingItem = item;
                    // Shared by the asset and stream tag readers; it clears the pending state and
                    // builds the dialog contents on the main thread.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Cleared before posting, so a cancel after this point finds no task
                            // to cancel.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The handler is created with the activity on the main thread.
                                // Views and dialogs are therefore only touched from there,
                                // whatever thread calls onTrackInfo.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // An empty tag title falls back to the item's own
                                        // title; without tags artist, album and year are empty.
                                        // An empty shoutcast string hides that section.
                                        trackInfoTitle = info != null && info.title.length() > 0
                                                ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the APK. Relative names are resolved against the
                    // playlist folder, as the example below shows.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetFilename = item.uri;
                            String assetsPath = playlist != null ? playlist.folder : null;
                            if (assetsPath != null && !"".equals(assetsPath)) {
                                // Example: folder "sounds" and uri "bell.mp3" give
                                // "sounds/bell.mp3". An empty or null folder leaves the uri
                                // unchanged.
                                assetFilename = assetsPath + "/" + assetFilename;
                            }
                            // openFd throws an IOException when the asset cannot be opened; the
                            // catch then shows basic info without tags.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Items that are neither live streams nor assets are read by URI.
                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }

                // No item was pending, for example after a cancel, so the dialog is removed and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio337637.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True only for a non-null URI different from the last failing one. A null URI gives false, so
     * such a stream goes straight to empty metadata.
     */
    private boolean isNewBadHtml(String mediaUrl) {
        return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared first, so the progress dialog's cancel listener finds nothing left to cancel.
        pendingTask = null;
        pendingItem = null;

        // Posted because this can be called from a fetch callback; view and dialog work stays on
        // the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastString = "";

                    // The comparison is by identity with the shared empty instance, so only a real
                    // fetch result builds the shoutcast section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line breaks, then "Tune".
                            trackInfoTitle = item.title +
                                    lineBreak + lineBreak +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the lines
                        // below add listener counts and bitrate, one per line.
                        String statusString = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastString = statusString + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastString;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Live streams have no tags, so artist, album and year are cleared and only
                    // the item's own description is kept.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Examples: title "Bell" with album "Chimes" gives "Bell (Chimes)". With album, artist and
     * year it gives "Bell (album, artist, year)". URL items get " " + uri appended. Without a
     * title, only the uri is used. The result is wrapped in listening_to, or empty when there is
     * nothing to describe.
     */
    private String describeTrack(AudioItem track) {
        // Example with album, artist and year: "Bell (Chimes, Ann, 1999)". Without album: "Bell
        // (Ann, 1999)". With only a year: "Bell (1999)".
        String description = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                boolean haveAlbum = track.album != null && track.album.length() > 0;
                boolean haveArtist = track.artist != null && track.artist.length() > 0;
                boolean haveYear = track.year != null && track.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    description = track.title + " (";
                    if (haveAlbum) {
                        description += track.album;
                        if (haveArtist) {
                            description += ", " + track.artist;
                        }
                        if (haveYear) {
                            description += ", " + track.year;
                        }
                    } else {
                        if (haveArtist) {
                            description += track.artist;

                            if (haveYear) {
                                description += ", " + track.year;
                            }
                        } else {
                            if (haveYear) {
                                description += track.year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = track.title;
                }

                if (track.shareWithUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                description = track.uri;
            }
        }

        // An empty description stays empty, so callers can detect it and use their own fallback.
        String trackName = description.length() > 0 ? getString(R.string.listening_to, description) : "";

        return trackName;
    }

    ///////////////////////////////////////////////////////////////////////////

    // Helper methods:

    private void expandPlaylist() {
        // Builds an empty playlist carrying this screen's id, modes and class name. It passes that
        // through the manager's static setter, then sends the resource arrays to expand. The
        // result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.pelberix.soundeffects.Audio337637.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337637_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio337637/playlist_815366_686137_337637";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The playlist is in place in the manager before the service receives the intent.
        Audio337637_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337637_track_files);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337637_track_titles);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337637_track_descriptions);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337637_track_types);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337637_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save again.
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void savePlaylistToFile() {
        // Same hand-over as expandPlaylist: the playlist goes through the static setter and the
        // intent carries only the file name.
        Intent playlistIntent = new Intent("com.pelberix.soundeffects.Audio337637.PlaylistManager.action.SAVE",
                null, this, Audio337637_PlaylistManager.class);
        playlistIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337637_playlist.json");
        // This is called for expandable playlists, where the playlist may still be null before
        // loading finishes.
        Audio337637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, and later calls swap its playlist so the same
        // adapter and scroll state are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio337637);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final String LAST_POSITION_SHARED_PREF_NAME = "listIndex";
            // Scrolls to the first fully visible row saved by savePlaylistPosition in this
            // activity's own preferences, or 0.
            int index = preferences.getInt(LAST_POSITION_SHARED_PREF_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Consumes the fresh-launch flag when the service connected before the playlist was ready;
        // same rule as in onServiceConnected.
        if (pendingPlaylistRefresh && playlist != null && audioService != null) {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            // Start from the first track unless the service is busy with this playlist:
            if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        final String LAST_POSITION_SHARED_PREF_NAME = "listIndex";
        final String LAST_VIEW_SHARED_PREF_NAME = "playerState";
        final String TRACK_LISTENED_SHARED_PREF_NAME = "currentTrack";

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt(LAST_POSITION_SHARED_PREF_NAME, index);

                if (playlist != null) {
                    // Player state name and current index are stored beside the scroll row.
                    edit.putString(LAST_VIEW_SHARED_PREF_NAME, playlist.playerState.name());
                    edit.putInt(TRACK_LISTENED_SHARED_PREF_NAME, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity goes
                // away.
                edit.commit();
            }
        }
    }

    // Hands the new playlist to the AudioService, keeping the track it is on when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply handed over. If it holds a
        // different, non-equivalent playlist, the method returns without touching it. Otherwise
        // the new playlist's current index is aligned with the service's current item.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Static call made before the comparisons below.
                Playlist.sync();
                // The comparison is with the playlist field, which callers have just set to
                // newPlaylist; equivalent playlists keep their index and only take the player
                // state.
                if (!oldPlaylist.isEquivalentTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 3 playing "b.mp3", and the new list has an
                    // extra item, so "b.mp3" is at 4. areSame fails at 3, indexOf finds 4, and
                    // index 4 becomes current.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied so rows show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Handing over the new playlist makes it the service's, so later isSameAs checks
            // compare against this object.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFilePresent(String uri) {
        // True only with a bound cache service, a non-empty URI, and an existing file at the cache
        // path the service reports.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Mirrors service broadcasts onto the controls. Every action is dropped while the service
     * holds another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages regarding a different playlist:
            boolean handleMessage = isPlaylistPlaying();
            // This also drops broadcasts that arrive before the service has connected.
            if (!handleMessage) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, stops the blink and resets the bar and
                    // time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Playing refreshes the bar, which restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // seekBar may be null after onStop, so it is looked up again before being
                    // reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws rows, so the playing row's background follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify adapter that selection changed, to change backgrounds:
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title shows
                // something else, the new text is replaced by an empty title. Example: stopped
                // service with title "Bell" and new text "Bell" leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do: a state change follows.
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                // A broadcast error message replaces the track title; without a message nothing
                // changes.
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Takes the manager's results: loaded and expanded playlists replace ours, NOT_LOADED starts
     * an expansion, and errors may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or holds this one:
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // updateService was computed against the old playlist, before it is replaced
                // below, so it reflects whether the service had none or held this screen's
                // previous playlist.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio337637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Stored modes override the modes in the loaded file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the adapter refresh so the current index is aligned with
                    // the service before rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is written straight back to the same file.
                    savePlaylistToFile();

                    // Only a service that had no playlist or held ours gets the new one, so
                    // another screen's playback is left alone.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes when the service is paused on what is now our playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet: build the playlist.
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save, since expansion was
                // asked to save, and the spinner is hidden afterwards.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio337637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist takes the stored modes before it is synced and shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status ends handling; a status that is not a PlaylistStatus name makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // Only an expansion error hides the spinner; load and save errors change nothing
                // here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int action, int menuItemIndex) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingRingtoneType = action;
        pendingTrackIndex = menuItemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings screen for this package; its
                            // result comes back under request code 50.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show system Settings:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI must match the app's package so the screen opens
                                // on this app's entry.
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, MODIFY_SYSTEM_SHARED_PREF_REQUEST_CODE);
                                break;

                            // Any button but OK, and cancelling the dialog, drops the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static final int MODIFY_SYSTEM_SHARED_PREF_REQUEST_CODE = 50;

    private boolean canWriteSettings() {
        // Before API 23 write access is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestStoragePermission(final int type, int menuItemIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = menuItemIndex;

        // Without storage permission, the request goes through the system prompt, optionally after
        // an explanation dialog. The request code is the menu group (1, 2 or 3), which
        // onRequestPermissionsResult turns back into a ringtone type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The explanation dialog appears only when the system says a rationale should be
            // shown, typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337637.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the track is set immediately, then the pending request is
            // cleared.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setItemAsMedia(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsMedia(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setItemAsMedia(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Always reset these values at the end:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setItemAsMedia(int menuItemIndex, int type) {
        // Each check shows its own toast and stops. The checks are: external storage mounted, a
        // playlist present, a valid item, not a live stream, and telephony for ringtones.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio337637.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio337637.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(menuItemIndex)) {
            item = playlist.getItem(menuItemIndex);
        }
        if (item == null) {
            Toast.makeText(Audio337637.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to set as a sound, so they are refused with the type's name in
        // the message.
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio337637.this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // refused.
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone itself is set by SetRingtoneService:
        Intent serviceIntent = new Intent(Audio337637.this, SetRingtoneService.class);
        // SetRingtoneService gets the item, the playlist folder for resolving asset paths, and the
        // type; its results come back as RINGTONE_SET or ERROR broadcasts.
        serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // An unavailable manager counts as telephony present; only PHONE_TYPE_NONE, such as on a
        // device without a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeLabel(int type) {
        int id;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single toast is created on first use and then reused with new text; empty
            // messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // The status is stored before the view lookup, so it is saved even when the view is
        // missing.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private boolean isPlaylistPlaying() {
        // "Playing" here means the service holds a playlist isSameAs ours, whatever its actual
        // playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves first, so the selection changes even when no service is
            // connected.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which normally shows this same playlist; a null adapter
        // or item sends nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Hands the playlist over and sends a play action for the chosen index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Look the title view up again on the next update:
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected refreshes the bar later. onStop unbinds it because serviceBinding
            // is set.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only enable the SeekBar when the service is playing this playlist:
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions on
                    // the same scale as getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, so the bar and the time show
                    // zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int tot = audioService.getDuration();
                    if (tot != -1) {
                        setTotalTimeText(TimeFormatter.format(tot));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The updater is started only while playing; it stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        // Play progress while still playing:
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service holds this playlist; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons are synced here; the disabled branch leaves them as
                // they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar cannot be dragged while another playlist or no service is active.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Update the playlist object in this Activity:
        if (playlist != null) {
            // Switching back to SEQUENTIAL only changes the mode field; no reordering is called
            // here.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist object in the music service:
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        // The service's playlist also gets the mode. It is shuffled only when its order differs
        // from ours, so a playlist that already matches our freshly shuffled order is not shuffled
        // again.
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !oldPlaylist.hasSameOrder(playlist)) {
                    oldPlaylist.shuffle();
                }
            }
        }

        // The icon, preference and toast are updated even when neither playlist exists.
        updateShuffleIcon(mode);

        final String AUDIO_SHARED_PREF_NAME = "com.pelberix.soundeffects.AudioActivity";
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                final String PLAYLIST_MODE_SHARED_PREF_NAME = "PLAYLIST_MODE";

                // Stored as the enum name, which loadShuffleMode reads back with valueOf.
                editor.putString(PLAYLIST_MODE_SHARED_PREF_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Update the playlist object in the music service:
        if (audioService != null) {
            // Unlike shuffle, the service is told through its own setter rather than by editing
            // its playlist fields.
            audioService.setRepeatMode(mode);
        }

        // Update the playlist object in this Activity:
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final String AUDIO_SHARED_PREF_NAME = "com.pelberix.soundeffects.AudioActivity";
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                final String PLAYLIST_REPEAT_MODE_SHARED_PREF_NAME = "REPEAT_MODE";

                // Stored as the enum name, which loadRepeatMode reads back with valueOf.
                editor.putString(PLAYLIST_REPEAT_MODE_SHARED_PREF_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the drawable with the inactive color. SHUFFLE keeps the drawable
            // and only takes the active color.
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

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only
            // OFF is tinted with the inactive color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When the current playlist is playing, show the pause button:
        playing = playing && isPlaylistPlaying();

        // Exactly one of play and pause is visible: pause when the service plays this playlist,
        // otherwise play.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyThemeColors(int activityThemeColor) {
        // -1 asks for the toolbar theme's text color. An opaque white, 0xFFFFFFFF, also equals -1
        // as an int, so it is handled the same way. Without a toolbar theme, activeColor keeps its
        // previous value.
        if (activityThemeColor == -1) {
            // No color given: take it from the toolbar theme, if there is one.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = activityThemeColor;
        }

        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Play
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track Title
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        // Current Time
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        // Previous
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Button: Shuffle Mode
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        // Mode buttons start inactive; updateShuffleIcon and updateRepeatIcon apply the active
        // color when a mode is on.
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Button: Repeat Mode
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total Time
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout toolbarContent = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarContent != null) {
                toolbarContent.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is passed on, so the controls are recolored to match the swatch.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the toolbar stub, the recycler and the controls looked up
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads this without a null check, so it must be set before the task runs.
         */
        Audio337637 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // This runs on a background thread and reads the activity's fields and service methods
            // from there.
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run and applied to every item.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row counts as current.
                    boolean sameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // currentItem is matched against each row with matches to find the playing
                    // one.
                    AudioItem currentItem = sameTracks ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String assetFilename = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.cacheService.contains(assetFilename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(assetFilename);
                            // Example: an entry marked cached whose file was deleted, or any
                            // cached entry while caching is off, is marked not cached.
                            if (cacheItem.cached
                                    && !(cachingEnabled && activity.isCachedFilePresent(assetFilename))) {
                                activity.cacheService.setCached(assetFilename, false);
                                cacheChanged = true;
                            }

                            CacheState cacheItemState = cacheItem.state;

                            // With auto-download on, queued entries that can be cached and are not
                            // live streams are started.
                            if (autoDownloadEnabled && cacheItemState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING)
                                    && (!sameTracks || !isCurrent)) {
                                // Rows still marked playing or streaming that are not the
                                // service's current track are reset to STOPPED.
                                activity.cacheService.setState(assetFilename, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (sameTracks && isCurrent) {
                            CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheState.STREAMING;
                                } else {
                                    state = CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused, so the row's state is left as it is
                                // and the loop moves on.
                                continue;
                            }
                            activity.cacheService.setState(assetFilename, state);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String assetFilename = item.uri;

                        if (activity.cacheService.contains(assetFilename)
                                && activity.cacheService.getItem(assetFilename).cached
                                && !(cachingEnabled && activity.isCachedFilePresent(assetFilename))) {
                            activity.cacheService.setCached(assetFilename, false);
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result says whether any entry changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // Rows are redrawn only for a run that was not cancelled and changed something, and
            // only while the list exists.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                // Notify adapter of data change to update background
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
