/*
 * Shows one playlist of audio tracks and drives a bound playback service and a bound cache service
 * from it. It also offers per-track actions: track info, setting a ringtone, notification or alarm
 * sound, sharing, and cache download, cancel, rewind and delete. In onCreate the playlist is
 * either built at once from resource arrays or requested from the playlist manager service, which
 * answers through PlaylistManagerReceiver broadcasts; the result is shown in the RecyclerView and
 * handed to the playback service. Playback state comes back through AudioServiceReceiver
 * broadcasts and drives the seek bar, the play and pause buttons and the blinking elapsed time.
 * Services and receivers are bound and registered in onStart and released in onStop, so every
 * service reference is checked for null before use.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Each context menu item carries the row's
 * playlist index as its item id.
 */
public class Audio337626 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * -1 means no station was chosen; onCreate then replaces it with StationNames.getDefaultId.
     * The station name is used only as fallback share text when an item gives no text of its own.
     */
    int stationIndex = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and used there as
     * the music controls' background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so that it can be
     * saved under "StatusText" and shown again after recreation. The receiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, not in onStop, so it can still be
     * non-null while the activity is unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService from onStart and is also set in onServiceConnected. It
     * both stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStop cancels this task and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    //--------------------------------------------------------------------------------------

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onCreate restores
     * it, a posted scrollTo in onPrepareDialog applies it, and it is reset to 0 whenever new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 displays. Each row's heading, divider and text
     * are hidden when its string is null or empty; only the title falls back to a fixed string
     * instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog. It is cleared when the result arrives, on failure, on cancel and in
     * onDestroy. A non-null value restored in onCreate counts as track info being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch: a MetadataFetchTask, AssetInfoTask or StreamMetadataTask. The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed with code -3 or -1. isNewBadHtml
     * compares against it so that the same URI is not fetched again. volatile makes a write on one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays must be loaded and expanded by the
     * playlist manager rather than used as they are. It gates saving in onStop and ad resuming in
     * onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation. It makes track 0 start once when both the playlist and the
     * service are present. It is checked in onServiceConnected and in refreshPlaylistView because
     * either of the two can happen first.
     */
    private boolean pendingRefresh;

    /**
     * Set true while the system retains a non-configuration instance and false again in each
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is created or when needRefreshAction is
     * false. startRefreshAnimation falls back to setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; the dialog's OK and cancel handlers clear it. During onCreate
     * it makes the load request pass a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * Can be replaced by the service's own instance in onServiceConnected, or by the manager's
     * instance in PlaylistManagerReceiver. Code that holds an old reference may therefore see a
     * list that is no longer shown.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    /**
     * Views are looked up lazily by their setters. onStop nulls seekBar and trackTitleView, so the
     * next updateSeekBar or setTrackTitle looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and playlist index of a request that is
     * waiting on a permission screen. -1 in either field means nothing is waiting. Each outcome,
     * whether granted, refused or cancelled, resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so showToast replaces its text instead of creating a new toast for each
     * mode change.
     */
    private Toast toast = null;

    // Initial value until the toolbar colors are applied
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested is set as soon as bindService is called, so neither onStart nor
     * playTrack binds a second time before the connection arrives. onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for which context menu items and which toolbar share action appear; all of them
     * start out true.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareButton = true;

    // Blink support
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer flips the elapsed-time view. It is started while playback of this
     * playlist is paused, and stopBlinking or onStop stop it and leave the view VISIBLE.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress update support
    private final Handler uiHandler = new Handler();
    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed only while the service reports
     * that it is playing, so the updates stop on their own after pause or stop. A position of -1
     * means the service has none; SeekBar clamps that progress to its minimum, and the text shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                // Update the SeekBar and elapsed time
                if(seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing, post another update sometime in the future
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when the display is
     * unavailable.
     */
    private int displayRotation = -1;

    private static boolean firstRun = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    //----------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // First reconciles the two playlists. If the service holds a non-empty list that isSameAs
        // this one, the activity adopts the service's instance so both work on the same current
        // index and state. If the service's list is empty, this list is handed over. If the
        // service plays a different non-empty list, it is left alone. Auto-resume is turned off in
        // both handover cases.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Blinking starts only when the paused playback belongs to this playlist.
            if(audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                startBlinking();
            }

            // Update the visible list, if possible
            if(playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if(srvPlaylist != null && srvPlaylist.size() != 0) {
                    if(playlist.isSameAs(srvPlaylist)) {
                        // From here on the activity and the service share a single Playlist
                        // object, so index or mode changes made here reach the service directly.
                        playlist = srvPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable list, so it receives this one without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);  // Don't auto-resume
                }

                // Track 0 of this activity's playlist starts only when the service is stopped, or
                // paused on another playlist, as in refreshPlaylistView.
                if(pendingRefresh) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // The icons are drawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache index file name is fixed for this activity, so every instance opens the
            // same index.
            audioCacheService.loadCache("Audio337626_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops the session tied to it.
            cacheSession = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below is: transport buttons, list view, restoring saved state, obtaining a
        // playlist, volume stream, ads, display rotation, and finally colors. The playlist either
        // arrives later by broadcast or is built here at once.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337626_activity_title);

        // Init up the play/pause button
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it has in its own XML rather than taking
            // a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here, so the layout set in setContentView must contain R.id.recycler.
        // setHasFixedSize lets RecyclerView skip a full relayout when its content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // restoringTrackInfo starts from whether the dialog was open and becomes true as well
            // when a fetch was still pending at save time.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Autoplay of track 0 is wanted only on a fresh launch, never after recreation.
        pendingRefresh = (savedInstanceState == null);

        // When the manager is already loading or expanding, a request from an earlier instance is
        // still running and its broadcast will deliver the playlist. In that case only the flags
        // are set up, and the refresh animation is shown if an expansion is running.
        if(!Audio337626_PlaylistManager.isLoadingOrExpanding(this)) {
            // Json playlists need to be loaded and expanded, while audio files cannot be.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337626_track_types,
                    R.array.Audio337626_track_files);
            if(playlistExpandable) {
                // Load the saved list; refresh it only if it's more than 24 hours old.
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 gives 86,400,000 ms. 0 is passed instead while track info is
                // open or being restored.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver, registered in onStart, handles.
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337626.PlaylistManager.action.LOAD",
                        null, this, Audio337626_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337626_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            }
            else {
                // Start with a local, static files-only playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the seed playlist in expandPlaylist, so both
                // paths build a playlist with one identity.
                builder.id = "Audio337626/playlist_815366_686137_337626";
                builder = builder.fromResources(this, R.array.Audio337626_track_files,
                        R.array.Audio337626_track_titles, R.array.Audio337626_track_descriptions,
                        R.array.Audio337626_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the saved preferences, so the built list starts with the
                // user's last shuffle and repeat choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();

                // The service may not be bound yet. In that case the pendingRefresh autoplay waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value. It runs only on a fresh creation; otherwise both come from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337626_track_types, R.array.Audio337626_track_files);
            }

            if(Audio337626_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Check for content block ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Store the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337626_activity_title);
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
    public String[] getParentClassNamesArray() {
        // The parent activity names come from the shared string array activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Reconciles the cache service's per-URI records with the playlist and the playback state on a
     * background thread. owner must be set before execute, because doInBackground reads the
     * activity's fields through it. The task returns a Boolean saying whether any record changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio337626 owner;

        //----------------------------------------

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if(owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next run.
                boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
                boolean cacheAllTracks = CacheSettings.isAutoDownloadEnabled();

                if(owner.audioService != null) {
                    boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, curItem is AudioItem.empty(). Every use of
                    // isCurItem is also gated by playingCurrent, so that match result never
                    // counts.
                    AudioItem curItem = (playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int n = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it between items.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurItem = audioItem.matches(curItem);
                            if(owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Downloaded entries are unmarked unless the user keeps downloads
                                // and the file really exists on disk.
                                if(cacheItem.cached) {
                                    // See if the user wants to keep this item.
                                    boolean keep = (keepDownloadedFiles && owner.isFileCached(uri));
                                    if(!keep) {
                                        owner.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                // If the user wants to download all tracks in the playlist,
                                // and the item is currently queued, download it.
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // download(uri, false, false) mirrors context case 12. Case 11
                                // passes true as the last argument where its intent path sets
                                // AUTOPLAY true, so that argument separates download-and-play from
                                // download-only.
                                if(cacheAllTracks &&
                                        itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                // If an item is still marked playing or streaming,
                                // reset it back to stopped.
                                else if(itemCacheState == CacheItem.CacheState.PLAYING ||
                                        itemCacheState == CacheItem.CacheState.STREAMING) {
                                    if(!playingCurrent || !isCurItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track may be playing, streaming, or paused.
                            if(playingCurrent && isCurItem) {
                                if(owner.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            (owner.audioService.isStreaming()
                                             ? CacheItem.CacheState.STREAMING
                                             : CacheItem.CacheState.PLAYING);
                                    owner.audioCacheService.setState(uri, cacheState);
                                    changed = true;
                                }
                                else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Don't deal with queuing items, just delete files that aren't marked for keeping.
                    int n = owner.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    // See if the user wants to keep this item.
                                    boolean keep = (keepDownloadedFiles && owner.isFileCached(uri));
                                    if(!keep) {
                                        owner.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread, where touching the adapter is allowed. A cancelled run or one
         * with no changes leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Results is a Boolean
            Boolean changed = (Boolean) result;

            // Update the list if anything is different.
            if(!isCancelled() && changed) {
                if(owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position, player state and current track are in
        // preferences before the activity can be stopped or killed.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed only for expandable playlists.
        if(playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind/start the player
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it isn't
        // running. onServiceConnected completes the setup later.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheServiceConnection, which opens this screen's
        // index.
        if(!cacheServiceBound) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, so the next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start and unregistered in onStop, so
        // broadcasts are handled only while the activity is started.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Periodically update SeekBar, if present
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
        // asks the manager to save afterwards.
        if(playlistExpandable && !Audio337626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // onStop unbinds even when a bind was requested but has not connected yet, because
        // bindService has already registered the connection.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next updateSeekBar takes the title from the service.
        // stopRefreshAnimation also clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if(blinkController != null) {
            blinkController.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // audioService is dropped only here, so between onStop and onDestroy the reference stays
        // set while the connection is gone.
        super.onDestroy();

        // Cancel any currently running track info task
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Managed dialogs reopen after recreation, and onPrepareDialog(3) reads this item to start
        // the fetch again.
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the last stored value
        // is written.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets its content from the trackInfo fields each time it is shown, so the fields
        // must be set before showDialog(2).
        if(id == 2) {
            if(!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
                // An empty or null title shows the track_has_no_title string instead of a blank
                // row.
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if(artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if(artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if(artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if(artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if(albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if(albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if(albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if(albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if(yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if(yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if(yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if(yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if(shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if(shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if(shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if(shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if(shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if(descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if(descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if(descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Only the description branch restores the scroll offset. The scroll is posted
                    // so that it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if(descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if(descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            // There is nothing to fetch. The removal is posted so that it runs after the current
            // showDialog call returns.
            if(item == null) {
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // See if we already tried and failed to get metadata for this URI.
            if(item.type.isLiveStream()) {
                // A URI that already failed gets empty metadata at once, without a network
                // request.
                if(isNewBadHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Codes -3 and -1 (no page, unreadable page) remember the failing URI
                            // so the next request for it skips the network. onResult follows
                            // with empty metadata.
                            if(code == -3 || code == -1) {
                                lastBadHtml = item.uri;
                            }
                        }
                    };

                    // trackInfoTask is set before execute, so a cancel of the progress dialog can
                    // reach the task right away.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                    return;
                }
                // Live stream whose URI matches lastBadHtml, or whose URI is null: the dialog
                // opens with title and description only.
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }

            pendingTrackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    // Runs on the main thread. The file's tags fill artist, album and year (blank
                    // without tags); the rest is set as showTrackInfo sets it.
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            };

            // Example: folder "sounds" and uri "bell.mp3" give the asset path "sounds/bell.mp3". A
            // null or empty folder leaves the uri unchanged.
            if(item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                trackInfoTask = assetInfoTask;

                try {
                    String path = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if((folder != null) && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                }
                catch(IOException e) {
                    // openFd failed, so the fetch is abandoned. Both fields are cleared so that
                    // nothing waits on a task that never started, and the progress dialog is
                    // removed by a posted call.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if(uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }

            // Any item that is neither a live stream nor an asset is read from its uri by
            // StreamMetadataTask.
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
            trackInfoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[] { item.uri });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Check for content block ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls keep their background. The text color is still
        // applied, and -1 there also makes applyToolbarColors use the theme.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write settings screen
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // The pending request resumes only when both fields are still set. Permission
                // granted with nothing pending does nothing.
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    // Context menu methods

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
    // 11-19 playback and cache actions.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index. The index goes in as the item id of every entry,
        // which is how onContextItemSelected finds the track.
        if((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasPhoneService treats a missing
            // TelephonyManager as having one.
            if(showRingtoneItem && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationItem) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmItem) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(showShareItem) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        // The item id carries the playlist index given to menu.add in onCreateItemContextMenu. -1
        // marks items this activity did not add.
        if(pos == -1) {
            return super.onContextItemSelected(item);
        }

        // Dispatches on the group set in onCreateItemContextMenu. Groups 11 to 19 are handled here
        // even though that method adds only groups 1 to 4 and 6.
        switch(item.getGroupId()) {
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // onPrepareDialog(3) reads pendingTrackInfoItem, so it must be set before
                        // this call.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if(showRingtoneItem) {
                    // When writing settings is not allowed, the system settings screen is offered
                    // first, and onActivityResult with code 50 resumes the same request.
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    }
                    else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2:
                if(showNotificationItem) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    }
                    else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3:
                if(showAlarmItem) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    }
                    else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            case 4:
                if(showShareItem) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if(text.length() == 0) {
                                // buildListeningText returns an empty string when the item has
                                // neither title nor uri, so the station name is shared instead.
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play. Only cacheable, non-live items qualify. If the cache service
            // isn't bound, the service is started with an intent that carries the URI and AUTOPLAY
            // true.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            // Cache service is not running
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unlike download and delete, cancelling has no intent fallback, so nothing happens
            // while the cache service is unbound.
            case 13:
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen track.
                playTrack(pos);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and pos is its
                // current index, so an action from another row is ignored.
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);  // Don't auto-resume
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);  // Don't auto-resume
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if(audioService != null && playlist != null) {
                    boolean bDoUpdate = false;
                    // The current track is rewound in the player and in its stored cache position.
                    // Any other track gets only its stored position reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);  // Don't auto-resume
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(pos), 0);
                        }
                        bDoUpdate = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(pos), 0);
                            bDoUpdate = true;
                        }
                    }

                    if(bDoUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // The menu item counts as handled for every group handled above, even when a guard skipped
        // the action.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Dialog methods

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is built once and then reused. Dialog 2 keeps its inflated view in
        // trackInfoView for onPrepareDialog to fill in.
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so that a later save doesn't
                                // reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // The cancel handler does nothing when no task is running, so the dialog is then
                // removed only by the code paths that ended the task.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the metadata task
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Internal methods

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        final int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Play hands this playlist to the service and starts at the list's current index,
                // so the selection made with prev and next while idle is where playback begins.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;  // Don't start at a fixed position
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if(playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list is redrawn.
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggle shuffle mode and update the shuffle icon.
            // Show a toast indicating whether shuffle is on or off.
            Playlist.ShuffleMode curShuffleMode = getShuffleMode();
            if(curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycle the repeat mode and update the repeat icon.
            // Show a toast indicating the new repeat mode.
            Playlist.RepeatMode curRepeatMode = getRepeatMode();
            // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch(curRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(pos < 0) {
            return;
        }
        playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //--------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String newRepeatText) {
        // Order: service, local playlist, icon, preferences, and then the toast. A null or empty
        // text skips the toast, which the menu path uses.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right after
                // this call.
                prefsEditor.commit();
            }
        }

        if(newRepeatText != null && newRepeatText.length() > 0) {
            showToast(newRepeatText);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled as well only when
     * hasSameOrder says it does not already match the local order, so a list shared with the
     * service is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String newShuffleText) {
        if(playlist != null) {
            playlist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if(playlist != null) {
                    if(servicePlaylist.hasSameOrder(playlist)) {
                        doShuffle = false;
                    }
                }

                if(doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if(newShuffleText != null && newShuffleText.length() > 0) {
            showToast(newShuffleText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL resets
     * the drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            int newColor;
            switch(shuffle) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS share one drawable and differ only by tint, secondary versus primary.
     * ONE_TRACK has its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int repeatResId;
            int newColor;
            switch(repeat) {
                case OFF:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    newColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    newColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;
                default:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(repeatResId));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setImageDrawable(getResources().getDrawable(repeatResId));
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // pendingTrackIndex holds the playlist index of the chosen item, not a ringtone type. Both
        // fields are read back after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // OK opens the system write-settings screen for this package with request code 50. Cancel
        // or dismissal clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener handles both buttons and tells them apart by which. The cancel listener covers
     * back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist goes to the manager through a static holder, so setCurrentPlaylist must come
     * before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337626.PlaylistManager.action.SAVE", null,
                this, Audio337626_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337626_playlist.json");
        Audio337626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and reused afterwards, with only its playlist swapped. The
     * scroll position comes from "listIndex", written by savePlaylistPosition.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio337626));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the recyclerview scroll position, if saved
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if(sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same autoplay rule as in onServiceConnected. Whichever of the two runs last with both
        // the playlist and the service present starts track 0 and clears the flag.
        if(pendingRefresh && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Example: when the top row is half hidden, the first completely visible row, say 3, is
     * stored. NO_POSITION (-1) is stored as 0. The player state and current index are saved under
     * "playerState" and "currentTrack".
     */
    private void savePlaylistPosition() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if(spe != null) {
                    spe.putInt("listIndex", pos);

                    if(playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    /**
     * The manager builds the playlist from the resource arrays, saves it, and replies with
     * PLAYLIST_EXPANDED, or with ERROR and status ERROR_EXPANDING. Both replies stop the refresh
     * animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337626.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio337626_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337626/playlist_815366_686137_337626";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The seed is built without fromResources; the resource ids travel in the intent instead,
        // and the seed gives the result its id and modes.
        Audio337626_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337626_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337626_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337626_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337626_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337626_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets the list's current index, then plays only when the adapter returns an item at that
     * index and a service reference exists. The service plays the track at TRACK_INDEX from
     * position 0, without resuming.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;  // Don't start at a fixed position
            audioService.setAutoPlay(false);  // Don't auto-resume
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear out trackTitleView; it will be set to the proper value when
            // the broadcast is received
            trackTitleView = null;

            // audioService survives onStop, so this path can run while unbound. It binds with the
            // play intent and returns; onServiceConnected then refreshes the seek bar.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Enum.valueOf returns a value or throws on an unknown name, so the fallback chain below runs
     * only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffle == null) {
            if(playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same rule as getShuffleMode: the fallback runs only when prefs is null, and an unknown
     * stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if(repeat == null) {
            if(playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant from API 23 on; below that this always
        // returns true.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
        // none.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the request, then checks storage permission. If it is granted, the sound is set at
     * once and the pending fields are cleared. Otherwise a rationale dialog or the system prompt
     * asks for it, using the ringtone kind as request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is clicked,
                                        // so it still holds the kind recorded above.
                                        ActivityCompat.requestPermissions(Audio337626.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Get Permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 is ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing, but the pending fields are still cleared.
            switch(requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and phone service for ringtones. Then SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        // Abandon the operation if external storage isn't mounted.
        boolean externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!externalStorageWriteable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(position) ?
                                   playlist.getItem(position) : null);
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if(!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller passes one
     * of them.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /**
     * Builds the share text for one item. For example, title "Rain", artist "A" and year "1999"
     * give "Rain (A, 1999)", and album alone gives "Rain (Album)". A shareable URI is appended
     * after a space. Without a title the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as it is, so callers fall back to the station
     * name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if(hasArtist || hasAlbum || hasYear) {
                text = audioItem.title + " (";
                if(hasArtist) {
                    text = text + artist;
                    if(hasAlbum) {
                        text = text + ", " + album;
                    }
                    if(hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if(hasAlbum) {
                    text = text + album;
                    if(hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if(hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            else {
                text = text + audioItem.title;
            }

            if(audioItem.shareWithUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
        }
        else if(audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }

        if(text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Needs a bound cache service and a non-empty uri. CacheUpdateTask calls it from its
     * background thread for each downloaded entry.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if(blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Also makes the time visible again, so a stop never leaves it hidden in the middle of a
        // blink.
        if((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String toastMessage) {
        if(toastMessage != null && toastMessage.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Unlike updateSeekBar, this keeps an existing seekBar reference and only resets the progress
     * and text.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar on every call because onStop nulls it. The bar is enabled only while
     * the service holds this playlist. Its max is the track duration, the title is taken from the
     * service only when trackTitleView is null, and periodic updates start while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String positionTimeStr = "0:00";
                    int playPosition = audioService.getCurrentPosition();
                    if(playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        positionTimeStr = TimeFormatter.format(playPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionTimeStr);

                    String totalTimeStr = "0:00";
                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeStr);

                    // If still playing, start periodic updates
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener acts only on user drags. It seeks only while the service holds this
                // playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(!fromUser) {
                            return;
                        }
                        if(audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String posText = TimeFormatter.format(progress);
                            setCurrentTimeText(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when the service reports
        // playing and holds this playlist.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // checks still see the latest text.
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Despite its name, this is true whenever the service holds a playlist that isSameAs this
        // one, whether it is playing, paused or stopped.
        boolean playing = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Hands newPlaylist to the service without losing the playing position. If the service holds a
     * different playlist (by isSameAs), the method returns before setPlaylist, so the
     * service keeps playing its own list. If the service has no playlist, newPlaylist is handed
     * over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if(srvPlaylist != null) {
                Playlist.sync();
                if(!srvPlaylist.isEquivalentTo(playlist)) {
                    if(!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the current item in the playing list, then
                    // update the currently selected item in the new list
                    // to match that index.
                    int curIndex = srvPlaylist.getCurrentIndex();
                    if(curIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            curIndex = newPlaylist.indexOf(audioItem);
                            if(curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            curIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The service's playback state is copied into newPlaylist so that rows can show
                // it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;  // Don't start at a fixed position
        }
    }

    /**
     * When color is -1 and no toolbar theme resolves, primaryColor keeps its previous value. The
     * secondary color is the theme's inactive variant of the primary, or the primary itself when
     * there is no theme. The shuffle and repeat buttons get the secondary color, and
     * updateModeIcons later tints them by mode.
     */
    private void applyToolbarColors(int color) {
        // -1 means: take the color from the toolbar theme
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int defThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(defThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defThemeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Menu handlers

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either shown as an action or removed. The refresh item is kept only
        // when needRefreshAction is set, and a refresh requested before the menu existed is
        // started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved modes each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = submenu.findItem(shuffleId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(repeatModeId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that end with retValue false also go to super.onOptionsItemSelected. The shuffle
        // items do this on purpose after applying the mode.
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView restores
                // it once the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    retValue = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Uses the service's track whenever it has one, even if the service is playing
                // another playlist. A title equal to no_track is not shared.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if(audioItem.shareWithUri()) {
                            if(nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildListeningText(audioItem);
                    }
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                retValue = false;
                break;
        }

        if(!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    //--------------------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final TrackMetadata metaInfo) {
        // The task state is cleared on the calling thread; the dialog work is posted to the UI
        // handler. Example: item title "Radio X" and song "Song" give "Radio X", a blank line,
        // then "Song". The statistics become five lines: status, current, peak, maximum listeners
        // and bitrate.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // The result of TrackMetadata.empty() is compared by reference. Empty
                    // metadata, or null, shows the item title without a statistics block.
                    if(metaInfo != null && metaInfo != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");

                        String titleText = "";
                        if(metaInfo.getSongTitle().length() > 0) {
                            titleText = item.title + sep + sep + metaInfo.getSongTitle();
                        }
                        else {
                            titleText = item.title;
                        }
                        trackInfoTitle = titleText;

                        // Any non-zero status value shows the online status.
                        String onlineStatusText = getString((metaInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListenerStr = getString(R.string.metadata_current_listeners,
                                                              metaInfo.currentListeners, metaInfo.uniqueListeners);
                        String peakListenerStr = getString(R.string.metadata_peak_listeners,
                                                           metaInfo.peakListeners);
                        String maxListenerStr = getString(R.string.metadata_max_listeners,
                                                          metaInfo.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate, metaInfo.bitrate);

                        trackInfoShoutcast = onlineStatusText +
                                sep +
                                currentListenerStr +
                                sep +
                                peakListenerStr +
                                sep +
                                maxListenerStr +
                                sep +
                                bitrateStr;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay blank for this path, so the dialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        // Null gives false, so a live stream with a null URI gets empty metadata without any
        // fetch.
        boolean newBad = (uri != null) && (!uri.equals(lastBadHtml));
        return newBad;
    }

    //--------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the ringtone kind. On a grant, setRingtone uses the index recorded
        // in pendingTrackIndex, so that field must still hold it when the result arrives.
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including results for codes this
        // activity did not request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //----------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback doesn't change this screen.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(playbackStateStr)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On Stopped the title is blanked unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused; update UI to hide pause button and show play button
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so that the rows show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String posText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(posText);
                }
            }
            else if("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, other text is blanked unless the
                // title already reads no_track.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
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
            if("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Loaded and expanded playlists arrive here from the manager through its static holder.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed against the old playlist, before it is replaced. It is true
                // when the service has no list or holds the previous one.
                final boolean sync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio337626_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    // The manager's list gets the saved repeat and shuffle modes before it is
                    // shown or handed to the service.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded list is written back at once through the manager's SAVE action.
                    savePlaylistToFile();

                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;  // Don't start at a fixed position
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, it is built from the resource arrays instead.
                expandPlaylist();
            }
            else if("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio337626_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;  // Don't start at a fixed position
                    }
                }

                // The animation stops even when no playlist arrived.
                stopRefreshAnimation();
            }
            else if("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect
                    // here: it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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
}
