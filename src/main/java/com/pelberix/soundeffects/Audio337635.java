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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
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
 * One instance is the click listener for every control button and also receives PlaylistAdapter's
 * row-click and row-context-menu callbacks, so all user input for the screen arrives through the
 * methods of this class.
 */
public class Audio337635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Last text handed to setTrackTitle; it is saved under "StatusText" and restored in onCreate
     * so the title line survives recreation, and the Stopped handling compares it with the
     * no_track placeholder before clearing it.
     */
    private String statusText;
    /**
     * Set when the player binding completes and cleared in onDestroy; it is null before the first
     * connection, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding completes; context-menu actions fall back to sending intents to
     * AudioCacheService while it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise;
     * showRefreshAction defers its request through progressPending while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop; the null check in
     * onStart is what prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a running cache reconciliation does not report into a
     * stopped screen.
     */
    private PlaylistCacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It stays null while an expandable playlist is still loading, may
     * be swapped for the service's own instance when both describe the same list, and is replaced
     * by each playlist the manager delivers.
     */
    private Playlist playlist;
    /**
     * Background colour of the control bar, taken from the toolbar swatch unless that colour is
     * white.
     */
    private int toolbarColor;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default, and the
     * share actions use its name as fallback text.
     */
    int stationId = -1;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Ringtone action waiting for a permission, kept across the permission dialogs and the
     * settings screen. Types 1, 2 and 3 stand for ringtone, notification and alarm; -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message updates this one Toast
     * object instead of creating another each time.
     */
    private Toast toast = null;

    /**
     * Tint for buttons and for indicators in their on state; both tints are replaced by
     * applyToolbarColors at the end of onCreate and again when the toolbar swatch is ready.
     */
    private int selectedTint = 0xDFFFFFFF;
    /**
     * Tint for indicators in their off state, derived from selectedTint by
     * ThemeUtils.getInactiveColor when the toolbar theme resolves.
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * Set true when a configuration change retains this instance's state and reset to false in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Two flags are kept because binding is asynchronous: serviceBindRequested is set when
     * bindService is called and serviceBound when the connection is delivered. onStart binds only
     * when both are false, and onStop unbinds when either is true so a bind still in progress is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Holds bindService's return value, so it becomes true as soon as the bind is accepted, before
     * cacheConnection receives the service.
     */
    private boolean cacheServiceBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession trackInfoLoader;

    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and whether a
     * selected entry of that kind does anything; all start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service runs the auto-play check and
     * clears it.
     */
    private boolean refreshOnResume;
    /**
     * Remembers a request to show refresh progress made before the options menu existed; it is
     * saved across recreation and replayed by onCreateOptionsMenu.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built in place; it also decides whether onStop saves the
     * playlist and onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Visibility to apply at the next blink tick; it starts false, so the first tick hides the
     * time, the second shows it, and so on.
     */
    private boolean titleVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // A stopped blinker is followed by an explicit VISIBLE elsewhere, because stopping
                // may happen right after a tick that hid the time.
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on that thread, where dialogs and toasts may be touched.
     */
    final private Handler mainHandler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 stays when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Used to build the package: URI that opens this app's page on the write-settings screen.
     */
    final private static String PKG_NAME = "com.pelberix.soundeffects";
    /**
     * Given to every playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    final private static String PLAYLIST_ID = "Audio337635/playlist_815366_686137_337635";

    /**
     * Static, so one helper is shared by all instances of this activity when isParentReachable
     * asks about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

    private static boolean sShowControls = true;

    /**
     * Refreshes the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, and it stops on its own once audioService or seekBar is null, which
     * onDestroy and onStop arrange.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to "0:00".
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar's own queue keeps the callback on the main
                        // thread and ties it to the view that shows the progress.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder type would fail this cast with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Now that the service is known, the seek bar can be enabled, sized to the track and
            // started if playback is active.
            updateSeekBar();

            // A paused service on this screen's playlist starts the time blinker right away,
            // because no Paused broadcast will arrive for a pause that happened earlier.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackActiveForPlaylist())
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // While an expandable playlist is still loading, playlist is null and this block is
            // skipped; PlaylistManagerReceiver hands the list to the service once it arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds an equivalent list, its instance is adopted
                    // so the screen and the service share one current index and player state. A
                    // different non-empty list in the service is left untouched here.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each playlist hand-over in this class resets startPosition to 0 and
                        // turns auto-play off; playback is then started by explicit play intents
                        // such as the one in playTrackAt.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // With no list, or an empty one, in the service, this screen's playlist is
                    // given to it so play requests have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // refreshOnResume is true only on a fresh launch. The first track plays once after
                // binding when the service is idle, or paused on another playlist, and the flag is
                // then cleared so later rebinds do not restart playback.
                if (refreshOnResume)
                {
                    // Computed after the hand-over above, so it reflects the service's current
                    // list.
                    final boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
                    {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }

            // The indicators are redrawn once the service is known, from the saved preferences.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps referring to the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Each screen opens its own cache index file, here the one named after this activity.
            audioCacheService.loadCache("Audio337635_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader depends on the cache service, so it is dropped together with it.
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the analytics event name from the lower-cased type, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------------------------
    // onCreate
    //-----------------------------------------------------------------------------------------
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The base class is set up first; setContentView() below supplies the audio_main layout
        // that the later view lookups depend on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio337635_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as inflated id, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons that are not in the layout are skipped here and looked up again later by
        // updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Unlike the buttons, this view is not null-checked, so the layout must contain
        // R.id.recycler; later code reads its adapter without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row content changes do not change the list's own size, so adapter updates skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A track-info request that was in flight counts as showing info, which forces the
            // playlist load below to use a maximum age of zero.
            if (pendingTrackItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh launch, with no saved state, is the only case that may auto-play the first
        // track.
        refreshOnResume = (savedInstanceState == null);

        // When the manager is already loading or expanding, for example after a rotation, its
        // broadcast will deliver the playlist and no second request is made.
        if (!Audio337635_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337635_track_types, R.array.Audio337635_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Maximum age passed to the manager: 0 while track info is or was on screen,
                // otherwise 1000*60*60*24 = 86,400,000 milliseconds, one day.
                long maxAge = (showingTrackInfo || showingInfo) ? 0 : (1000*60*60*24);

                // The outcome arrives as PLAYLIST_LOADED, which installs the list, or
                // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist, through the receiver
                // registered in onStart.
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.LOAD", null, this, Audio337635_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337635_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // The list is built synchronously from four parallel resource arrays. The id is
                // set on the first builder, and the builder returned by fromResources receives the
                // remaining settings before build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio337635_track_files, R.array.Audio337635_track_titles, R.array.Audio337635_track_descriptions, R.array.Audio337635_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = loadShuffleMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                // The service is usually not bound yet at this point, so the auto-play part of
                // this call normally waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, the expandable flag and the need for a
            // refresh item are recomputed; after recreation they come from saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337635_track_types, R.array.Audio337635_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress through the refresh action, deferred
            // until the menu exists.
            if (Audio337635_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Rotation is read from the default display, which may be absent.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the tint from the toolbar theme, so the controls are coloured before any
        // swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Names of the activities listed as possible parents, read from the activity_000_classes
     * string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources res = getResources();
        final String[] activity_classes = res.getStringArray(R.array.activity_000_classes);
        return activity_classes;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio337635_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        final boolean parentReachable = sParentHelper.isReachable(this, "material");
        return parentReachable;
    }

    /**
     * A white dominant colour is ignored for the bar background, which keeps its previous colour,
     * but the text colour is always applied as the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int aDominantColor,
                                        final int aTextColor)
    {
        final int dominantColor = aDominantColor;
        if (dominantColor != Color.WHITE)
        {
            toolbarColor = dominantColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null)
            {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(aTextColor);
    }

    /**
     * A delayed ad load repeats the same ad request that onCreate makes.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ads are resumed on restart only for screens with an expandable playlist.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list scroll position and current track are saved before the screen pauses, so a later
     * refreshPlaylistAdapter can scroll back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Undoes onStart in order: saves the playlist, cancels the cache task, unbinds both services,
     * unregisters the three receivers, drops cached views, stops the blinker and collapses the
     * refresh action.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes of the
        // same playlist file do not overlap.
        if (playlistExpandable && !Audio337635_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while a bind is only requested also releases that pending binding.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the title view makes the next updateSeekBar refresh the title, because it
        // writes the title only while this field is null.
        trackTitleView = null;
        // With seekBar null, a pending progressUpdater run stops rescheduling itself.
        seekBar = null;
        if (titleBlinker != null)
        {
            titleBlinker.stop();
            if (currentTimeView != null)
            {
                // The blinker may have left the time hidden; it is made visible so the screen does
                // not come back with a blank time.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // This also clears progressPending, so no deferred progress is replayed.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is in flight; its presence on restore
        // marks info as showing.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view; when no dialog is showing the key
        // is not written and the restored value defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags and statusText are restored by onCreate under the same keys.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read at each start so a change made on another screen takes
        // effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind is requested once and its completion arrives in playerConnection;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track and errors go to
        // AudioServiceReceiver; intents must carry CATEGORY_DEFAULT or match it.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService are delivered to SetRingtoneReceiver.
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager go to
        // PlaylistManagerReceiver, which installs new playlists.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a first start, in which case the seek bar is just
        // disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Ticks the submenu entry matching the saved mode each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL ticks the on entry.
                int modeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                // A saved ONE_TRACK ticks repeat_mode_single, ALL_TRACKS ticks repeat_mode_all,
                // and OFF or anything else keeps repeat_mode_off.
                switch (repeatMode)
                {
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
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so showRefreshAction can expand it; a progress request
        // made earlier is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the item is passed to the base class; the shuffle entries leave
        // it false, so after changing mode they still reach super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries act only when a playlist exists; without one the item is passed on
            // unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // This entry shows a no_current_track message and does not move the list.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent to the service as an intent using its own stop action and
                    // class.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text is chosen in order: the service's now-playing text plus the track URI
            // when the item allows it, else the label of the playlist's current track, else
            // "listening to" plus the station name.
            case R.id.share:
            {
                String content = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title and is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        content = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri())
                    {
                        if (content.length() > 0)
                        {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                }
                else
                {
                    // buildTrackLabel already wraps its result in listening_to, so this branch
                    // needs no further formatting.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();
                        content = buildTrackLabel(trackItem);
                    }
                }

                // Empty content at this point means neither the service nor the playlist gave any
                // text.
                if (content.length() == 0)
                {
                    String stationName = StationNames.getName(this, stationId);
                    content = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Saves the list position first, then asks the manager to expand the playlist again,
            // which also shows the refresh progress.
            case R.id.refresh:
            {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }


        // The method returns true when this class handled the item or the base class did, and
        // false otherwise.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A track-info fetch still running is cancelled so its callback does not open dialogs for a
     * destroyed activity, and the pending item and service reference are dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentLoadTask != null)
        {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    //--------------------------------------------------------------------------------------------
    // onClick
    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View clickedView)
    {
        // Clicks are told apart by view id; play, pause and stop need a bound service and are
        // ignored without one.
        if (clickedView == null) return;

        final int id = clickedView.getId();
        if (id == R.id.play)
        {
            if (audioService == null) return;

            // The screen's playlist is handed to the service before the play request, so the track
            // index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist the request asks for index 0.
            final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null) return;
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null) return;
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev)
        {
            // When the service is on this screen's playlist the request goes to the service;
            // otherwise only the local cursor moves and the rows are redrawn, so the highlighted
            // track changes without starting playback.
            if (isPlaybackActiveForPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActiveForPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-state toggle, and each change shows a short toast.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            final Playlist.RepeatMode repeatMode = loadRepeatMode();

            switch (repeatMode)
            {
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

    /**
     * Performs a ringtone, notification or alarm action for one row, asking for storage permission
     * first when needed. type is 1, 2 or 3 and doubles as the request code, so
     * onRequestPermissionsResult knows which action to finish and takes the row from
     * pendingRequestIndex.
     */
    private void startRingtoneAction(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a dialog explains it first; OK sends the
            // request, while cancel or dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] requestPermissions = new String[1];
                                requestPermissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                ActivityCompat.requestPermissions(Audio337635.this,
                                        requestPermissions,
                                        pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else
            {
                String[] requestedPermissions = new String[1];
                requestedPermissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Without a rationale the permission is requested directly, with the type as
                // request code.
                ActivityCompat.requestPermissions(this, requestedPermissions, type);
            }
        }
        else
        {
            // With the permission already held, the action runs now. Types other than 1, 2 or 3 do
            // nothing, and the pending fields are cleared in every case.
            switch (type)
            {
                case 1:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The item id carries the row position and the group id selects the action, the pairing used
     * by onCreateItemContextMenu. An id of -1 is not a row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                // Setting a system sound needs the write-settings permission first, on API 23 and
                // later, and then the storage permission inside startRingtoneAction.
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        startRingtoneAction(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4:
            {
                if (showShareMenu)
                {
                    Intent shareIntent = null;
                    AudioItem trackItem = null;
                    int msgId = 0;

                    // The row's label comes from buildTrackLabel; an item with neither title nor
                    // URI gets the station-name text instead.
                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String content = buildTrackLabel(trackItem);
                            if (content.length() == 0)
                            {
                                String stationName = StationNames.getName(this, stationId);
                                content = getString(R.string.listening_to, stationName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else
                        {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        msgId = R.string.error_no_playlist;
                    }

                    // Errors are shown as a toast and no share sheet is opened.
                    if (msgId != 0)
                    {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // The item must be stored before showDialog, whose preparation step starts
                        // the fetch for it.
                        pendingTrackItem = trackItem;
                        // onPrepareDialog starts loading
                        // info for pendingTrackItem, which must be set first.
                        showDialog(PROGRESS_INFO_DIALOG);
                    }
                }
                break;
            }

            // Downloads the row's file with auto-play; non-cacheable items and live streams are
            // skipped. Without a bound cache service the request is sent to AudioCacheService as a
            // DOWNLOAD intent instead.
            case 11:
            {
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null) break;
                if (!trackItem.isCacheable()) break;
                if (trackItem.type.isLiveStream())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.download(trackItem.uri, false, true);
                }
                else
                {
                    Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Same download path as group 11 but with auto-play off.
            case 12:
            {
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null) break;
                if (!trackItem.isCacheable()) break;
                if (trackItem.type.isLiveStream())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.download(trackItem.uri, false, false);
                }
                else
                {
                    Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
            {
                if (playlist == null || audioCacheService == null) break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null) break;

                audioCacheService.cancelDownload(trackItem.uri);
                break;
            }

            // Both play groups start the row's track.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the playlist the service is
            // playing; other rows are ignored.
            case 16:
            {
                if (audioService == null || playlist == null) break;

                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop follows the same rule as pause: only for the current track of the service's
            // playlist.
            case 17:
            {
                if (audioService == null || playlist == null) break;

                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                if (audioService == null || playlist == null) break;

                // Is it the current song?  If so, rewind to the beginning.
                boolean advanced = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                    }
                    advanced = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setPosition(playlist.getUri(position), 0);
                    advanced = true;
                }

                // The rows are redrawn only when a position was actually reset.
                if (advanced)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(trackItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group matched above counts as handled, even when its checks caused no action.
        return true;
    }

    /**
     * The view is looked up lazily and again after onStop clears cached views; without the view
     * the text is dropped.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing by back or outside touch calls
     * cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Moves the playlist cursor to index and asks the service to play that track. The cursor moves
     * even when the method then returns early because the adapter has no item there or the service
     * is not bound.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track == null)
        {
            return;
        }
        if (audioService == null)
        {
            return;
        }

        // The same reset as on connection: fresh start position, auto-play off, then an explicit
        // play intent carrying the index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next updateSeekBar write the new track's title.
        trackTitleView = null;
        // If no connection is up yet, the service is bound with the play intent; its
        // onServiceConnected then refreshes the seek bar.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with group ids 6 (info), 1 (ringtone), 2 (notification), 3
     * (alarm) and 4 (share), each using the row position as item id for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        // Invalid positions get no menu entries at all.
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with phone capability.
        if (showRingtoneMenu && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The repeat mode is read from the "AudioActivity" preferences file, which setRepeatMode
     * writes; with no saved value it is OFF. valueOf throws IllegalArgumentException if the stored
     * text names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (prefs !=  null)
        {
            String modeAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeAsString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode from the same preferences file under "PLAYLIST_MODE", with SEQUENTIAL
     * as default; an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (prefs !=  null)
        {
            String modeAsString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeAsString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, in that order, and shows message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to SHUFFLE reorders the local list right away; switching back only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences;
     * a null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the seek bar to reflect the state of the MediaPlayer.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        // When no service is bound or it plays another playlist, the bar is disabled and the
        // method returns before attaching the listener or updating the play and pause buttons.
        if (audioService == null || !isPlaybackActiveForPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            // The bar's range is the track duration, so progress values are positions in the same
            // unit.
            seekBar.setMax(audioService.getDuration());

            // The title is written only when the cached view was dropped, which onStop and
            // playTrackAt arrange.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPos = 0;
            String currentTime = null;
            currentPos = audioService.getCurrentPosition();
            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);
                currentTime = TimeFormatter.format(currentPos);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }

            setCurrentTime(currentTime);

            // A duration of -1 shows "0:00" as total time.
            int totalPos = audioService.getDuration();
            String totalTime = "0:00";
            if (totalPos != -1)
            {
                totalTime = TimeFormatter.format(totalPos);
            }
            setTotalTime(totalTime);

            // Starts the one-second refresh loop while playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. User drags seek the service only while it plays this
        // screen's playlist, but the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlaybackActiveForPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play and pause: pause while playback is reported and the service is on
     * this screen's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playingOrPaused)
    {
        playingOrPaused = playingOrPaused && isPlaybackActiveForPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingOrPaused)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingOrPaused)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode draws the shuffle icon in the off tint; SHUFFLE keeps the current drawable
     * and uses the on tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            int color = 0;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTint;
                    break;

                case SHUFFLE:
                    color = selectedTint;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF draws the plain repeat icon in the off tint, ONE_TRACK the repeat-one icon in the on
     * tint, and ALL_TRACKS the plain icon in the on tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
        {
            int tintColor = 0;

            switch (repeatMode)
            {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = activeTint;
                    break;

                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = selectedTint;
                    break;

                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicatorButton.setColorFilter(tintColor);
                    tintColor = selectedTint;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // A color of -1 takes the tint from the toolbar theme
    private void applyToolbarColors(int color)
    {
        // With -1, the tint is the text colour of the toolbar theme; if that theme does not
        // resolve, selectedTint keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                selectedTint = color;
            }
        }
        else
        {
            selectedTint = color;
        }

        // activeTint starts equal to selectedTint and becomes its inactive variant when the
        // toolbar theme resolves.
        activeTint = selectedTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), selectedTint);
        }

        // Play, pause, previous, next and both text labels take the selected tint, while the
        // shuffle and repeat indicators take the inactive one.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(selectedTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(selectedTint);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(selectedTint);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists, or records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Shown once the options menu has been created
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action if present and in every case cancels a deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save the
     * result afterward; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337635_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        // An empty playlist carrying this screen's id and saved modes is built as the target that
        // the manager fills.
        Playlist newPlaylist = builder.build();

        // The target is placed in the manager's static slot before the intent is sent, so it is
        // there when the manager handles EXPAND.
        Audio337635_PlaylistManager.setPlaylist(newPlaylist);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337635_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337635_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337635_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337635_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337635_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the playlist
     * file.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.SAVE", null, this, Audio337635_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337635_playlist.json");
        Audio337635_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its player state and current
     * track in this activity's own preferences, separate from the file that holds the modes.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager == null) return;

        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Installs the adapter the first time, with this activity as context and both listeners, and
     * afterwards only swaps the playlist into the existing adapter.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337635));
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previous position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // refreshPlaylistAdapter reads back the listIndex that savePlaybackPosition stored;
            // with none saved the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The same fresh-launch auto-play check as in onServiceConnected; it runs here when the
        // playlist arrives after the service has connected.
        if (refreshOnResume && playlist != null && audioService != null)
        {
            final boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            final boolean isIdle = audioService.isStopped();
            if (isIdle || (audioService.isPaused() && !isOurPlaylist))
            {
                playTrackAt(0);
            }
            refreshOnResume = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist; when the service has no
        // playlist yet, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // When the service's list differs from the screen's current one and is not the
                // same list as the new one, the service keeps its own playlist and the method
                // returns without handing anything over.
                if (!servicePlaylist.isEquivalentTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the new playlist holds the item the
                    // service is playing there. Otherwise the new playlist is searched by item
                    // equality first, then by URI alone. If neither finds it, or nothing is playing,
                    // index stays -1.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // With the service at index 3 on item X and X now at index 5 of the new list,
                    // the check above fails, indexOf returns 5 and the new list's cursor moves to
                    // 5; an index of -1 leaves the cursor as built.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service has a playlist, so the
                // rows show the right playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread: clears the cached flag of
     * files that are gone or when caching is off, starts queued downloads, resets stale playing
     * states and marks the current track. The activity field must be set before execute, because
     * doInBackground reads the activity's fields directly.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio337635 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] dummy)
        {
            boolean changed = false;

            // Reconciliation needs both a playlist and a bound cache service; otherwise the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else
            {
                // Both cache settings are read once per run, so a change during a run takes effect
                // on the next one.
                final boolean cacheFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current track.
                    AudioItem currentTrack = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistCount = activity.playlist.size();
                    // The loop also checks isCancelled, so cancel(true) from onStop ends it
                    // between items.
                    for (int pos = 0; pos < playlistCount && !isCancelled(); pos++)
                    {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record marked cached is kept only when caching is enabled and
                                // its file exists. For example, with caching disabled, a cached
                                // record is set to not cached and counted as a change.
                                boolean keepCached = cacheItem.cached;

                                if (keepCached)
                                {
                                    keepCached = false;

                                    if (cacheFiles)
                                    {
                                        if (activity.audioCacheService != null && uri != null && uri.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(uri));
                                            if (file.exists())
                                            {
                                                keepCached = true;
                                            }
                                        }
                                    }

                                    if (!keepCached)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are downloaded without
                                // auto-play; non-cacheable items and live streams are skipped.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of this screen's playlist is set to STOPPED.
                                    if (!isOurPlaylist || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged in any other
                            // state.
                            if (isOurPlaylist && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    service = activity.audioCacheService;
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    service = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                service.setState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached-file check runs.
                    final int playlistCount = activity.playlist.size();
                    for (int pos = 0; pos < playlistCount && !isCancelled(); pos++)
                    {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                boolean keepCached = cacheItem.cached;
                                if (keepCached)
                                {
                                    keepCached = false;
                                    if (cacheFiles)
                                    {
                                        if (activity.audioCacheService != null && uri != null && uri.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(uri));
                                            if (file.exists())
                                            {
                                                keepCached = true;
                                            }
                                        }
                                    }
                                    if (!keepCached)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        /**
         * Runs on the main thread; rows are redrawn only for a completed run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean changed = (Boolean)resultObj;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts, installing loaded or expanded playlists and
     * hiding progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same list as the one being replaced.
                final boolean playingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio337635_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null)
                {
                    // The manager's playlist replaces the local one, and the saved modes override
                    // whatever the file held.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before the adapter refresh so the service's current item is
                    // carried into the new list first.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();
                    // If the service was on the old list, or had none, it now receives the loaded
                    // one.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaybackActiveForPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expanding from resources.
                expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as the load case, but without saving here, because the expand request
                // already asked the manager to save.
                final boolean playingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio337635_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status text must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                String statusDesc = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusDesc != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusDesc);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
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

            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored while the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActiveForPlaylist()) return;

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole seek bar, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets progress and time, shows play, and clears the title unless it
                    // is the no_track placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are shown only while a seek bar is attached.
                if (seekBar != null)
                {
                    final int seekPos = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder. While stopped, a new title
                // replaces a real one with "", so a stopped player shows no stale title; for
                // example, with statusText "Song A", a new "Song B" becomes "".
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
            {
                // Player errors are shown in the title line.
                String error = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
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

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise the phone type must be something
     * other than PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult resumes the pending action on return.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PKG_NAME));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Gives the display name used in error messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Sends one row's file to SetRingtoneService as the given sound type, after checking that
     * external storage is mounted, the playlist exists, the index is valid and the item is not a
     * live stream. A ringtone also needs phone capability; each failed check shows a toast
     * instead.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // A local copy of the field is read once, so the checks and the intent use the same
            // playlist.
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String errMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, errMsg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, errMsg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from startRingtoneAction, and the row comes
     * from pendingRequestIndex. An empty grant array, as for an interrupted request, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending action is cleared after any result, including codes passed to the base
        // class.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Return from the write-settings screen: if the grant is now present, the pending
            // action restarts and may still ask for storage permission; if not, it is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    {
                        startRingtoneAction(pendingRequestType, pendingRequestIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same list as
     * this screen.
     */
    private boolean isPlaybackActiveForPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Row whose info is being fetched; it is saved across recreation, and its presence then marks
     * info as showing.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * volatile so a write from a fetch error callback on another thread is visible to isNewHtml on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * The info dialog's content is kept in fields rather than in the dialog, so onPrepareDialog
     * and the saved state can rebuild it after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The fetch in flight, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask currentLoadTask;

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_INFO_DIALOG = 3;

    //--------------------------------------------------------------------------------------------
    // onCreateDialog()
    //--------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Activity-managed dialogs are created once per id and reused until removeDialog;
        // onPrepareDialog fills them each time they are shown.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio337635.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // Closing the dialog clears the flag so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case PROGRESS_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(Audio337635.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops only a running fetch: it drops the task and item and removes
                // the dialog so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        if (currentLoadTask != null)
                        {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_INFO_DIALOG);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    //--------------------------------------------------------------------------------------------
    // prepareDialog
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Filled only while info is meant to show and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View heading;
                    View line;
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title text.
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        text.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, here the artist, shows its heading, divider and text
                    // only when the value is non-empty, and hides all three otherwise; album,
                    // year, stream stats and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog is laid out, when scrolling has a range.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Showing the progress dialog starts the fetch for pendingTrackItem, choosing the
            // method by item type.
            case PROGRESS_INFO_DIALOG:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // A live stream's metadata is fetched from its URI unless that URI was last
                    // recorded as bad, in which case the dialog shows with empty stats.
                    if (item.type.isLiveStream())
                    {
                        final boolean newHtml = isNewHtml(item.uri);
                        if (newHtml)
                        {
                            pendingTrackItem = item;

                            MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback()
                            {
                                @Override
                                public void onResult(TrackMetadata metaData)
                                {
                                    showTrackInfo(item, metaData);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Codes -3 and -1 (no page, unreadable page) record this URI
                                    // in lastBadHtml, so the next request for it skips the network
                                    // fetch.
                                    if (code == -3 || code == -1)
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Empty metadata gives a dialog with only the title and description.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as showTrackInfo sets
                                // it.
                                currentLoadTask = null;
                                pendingTrackItem = null;
                                removeDialog(PROGRESS_INFO_DIALOG);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        // Packaged files are read through an asset descriptor; other items are
                        // read from their URI by StreamMetadataTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentLoadTask = task;

                            try
                            {
                                String path = item.uri;

                                // A non-empty folder is prefixed, so folder "sounds" and URI
                                // "bell.mp3" open "sounds/bell.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    path = playlist.folder + "/" + path;
                                }

                                AssetManager am = Audio337635.this.getAssets();
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which the catch below turns into a
                                // toast.
                                AssetFileDescriptor afd = am.openFd(path);

                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException exception)
                            {
                                exception.printStackTrace();
                                currentLoadTask = null;
                                pendingTrackItem = null;

                                // The dialog is removed in a posted runnable so it happens after
                                // the current showDialog call has returned.
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_INFO_DIALOG);
                                            Toast.makeText(Audio337635.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            currentLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast shown, again posted until after showDialog.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(PROGRESS_INFO_DIALOG);
                                Toast.makeText(Audio337635.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }
            }

            break;
        }
    }

    /**
     * Builds "listening to" share text for one item: its title with artist, album and year in
     * parentheses when present, plus the URI when the item allows it, or the URI alone when there
     * is no title.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String content = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                final String title = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String trackTitle = title;

                // For example, title "Rain" with artist "A" and year "1999" and no album gives
                // "Rain (A, 1999)"; with only the album "B" it gives "Rain (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                content = trackTitle;

                // Items that allow it have their URI appended after a space.
                if (item.shareWithUri())
                {
                    if (content.length() > 0) content += " ";
                    content += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, and an item with neither yields an empty
                // string.
                if (item.uri != null && item.uri.length() > 0)
                {
                    content = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in listening_to; an empty one, such as for a null item,
        // is returned as "".
        content = content.length() > 0 ? getString(R.string.listening_to, content) : "";

        return content;
    }

    /**
     * Can be called from a fetch callback, so only the task fields are touched here and the dialog
     * work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        currentLoadTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(PROGRESS_INFO_DIALOG);
                    String trackTitle = item.title;
                    String offlineOnline = "";

                    // Metadata that is null or is the same object as TrackMetadata.empty() leaves
                    // offlineOnline empty, which keeps the stats section hidden.
                    if (metaData != null && metaData != TrackMetadata.empty())
                    {
                        String lineFeed = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0)
                        {
                            // A song title from the stream is added after a blank line under the
                            // track's own title.
                            trackTitle = item.title + lineFeed + lineFeed + metaData.getSongTitle();
                        }

                        // The stats text is built from five lines: online or offline status
                        // (online when status is non-zero), current and unique listeners, peak,
                        // maximum and bitrate.
                        offlineOnline = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed;
                        offlineOnline += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineFeed;
                        offlineOnline += getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineFeed;
                        offlineOnline += getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineFeed;
                        offlineOnline += getString(R.string.metadata_bitrate, metaData.bitrate);
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = offlineOnline;
                    // Stream info has no tags, so the artist, album and year sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI other than the last one recorded as bad; a null URI gives false, so
     * a null URI never starts a network fetch.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }
}
