/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives a shared playback service
 * and reflects what that service reports back. In onCreate the playlist is either built straight
 * from resource arrays, or, when Playlist.isExpandable says so, requested from
 * Audio337663_PlaylistManager. That manager answers with broadcasts that PlaylistManagerReceiver
 * turns into a new list. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop undoes all of it, so every start must be matched by a stop.
 * Commands go to the service as started-service intents, and the service's state broadcasts update
 * the controls only while it is playing this screen's playlist. Shuffle and repeat modes live in a
 * shared preferences file that getShuffleMode and getRepeatMode read every time they are needed.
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
 * The activity passes itself three times to the PlaylistAdapter: as the context, as the row-click
 * listener and as the row context-menu listener. onClick serves every transport button and both
 * mode indicators.
 */
public class Audio337663 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * One Toast is reused by showToast, so quick repeated taps on an indicator replace the text
     * shown instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    private static boolean sEnabled = true;

    /**
     * Static and shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ActivityHelper sParentChecker
        = new AndromoActivity.ActivityHelper();

    /**
     * Tint for the play, pause, prev and next buttons and for the title and time texts, and the
     * colour of an active shuffle or repeat indicator; applyThemeColor overwrites this starting
     * value.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Set from the toolbar swatch's primary colour and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for an inactive shuffle or repeat indicator; applyThemeColor derives it from
     * themeColor.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind a second time; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * These menu switches are all on; each one gates its context-menu entry, both when the entry
     * is added and when it is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Text for the track-info dialog (id 2). onSaveInstanceState stores each field so
     * onPrepareDialog can refill a dialog that is restored after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose info page could not be used; hasNewBadHtml compares
     * against it. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show; its OK button and its cancel clear it, and a restored true
     * value makes onCreate ask the playlist manager for a load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info text, saved while the dialog is open and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value survives recreation through the saved
     * bundle, so the restored progress dialog starts the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created together with the activity, so runnables posted to it run on the main thread;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * List shown by the adapter. It may be replaced by the manager's loaded or expanded list, or
     * by the service's own instance when both come from the same source.
     */
    private Playlist playlist;
    /**
     * The saved REPEAT_MODE always yields a name, at worst the OFF default, so valueOf gives a
     * constant or throws IllegalArgumentException for a name RepeatMode lacks. The fallback to the
     * playlist, the service or OFF therefore runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
	Playlist.RepeatMode repeatMode = null;
	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
	if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	if (repeatMode == null) {
	    if (playlist != null) repeatMode = playlist.repeatMode;
	    else if (audioService != null) repeatMode = audioService.getRepeatMode();
	    else repeatMode = Playlist.RepeatMode.OFF;
	}
	return repeatMode;
    }
    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default;
     * setShuffleMode writes this key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
	if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	if (shuffleMode == null) {
	    if (playlist != null) shuffleMode = playlist.shuffleMode;
	    else if (audioService != null) shuffleMode = audioService.getShuffleMode();
	    else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return shuffleMode;
    }

    /**
     * File name given to the playlist manager for every LOAD, SAVE and EXPAND request from this
     * screen.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio337663_playlist.json";
    /**
     * Id set on both the resource-built playlist and the empty seed playlist handed over before
     * expanding.
     */
    private static final String PLAYLIST_KEY = "Audio337663/playlist_815366_686137_337663";

    /**
     * Decided from the track type and file arrays. When true the list comes from the manager, is
     * saved again in onStop, and onRestart calls AdManager.resume.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create. The first of refreshPlaylistAdapter or onServiceConnected to
     * have both a playlist and a service consumes it, possibly starting track 0, so the autostart
     * happens at most once per create.
     */
    private boolean needsRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the blink runnable gives the current-time text on its next tick; each tick flips
     * it.
     */
    private boolean blinkVisible;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Context-menu group waiting for permission (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing waits; it doubles as the storage permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that goes with pendingPermissionRequest; both are reset to -1 together.
     */
    private int pendingItemIndex = -1;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh entry; the spinner calls check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner that was asked for before the menu existed; onCreateOptionsMenu shows it
     * then, and the flag is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh entry; it is set whenever the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheStatusLoader;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and the Stopped handling
     * compares it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Station id used for the fallback share text; onCreate fills it from StationNames only while
     * it is still -1.
     */
    int audioSourceType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //region lifecycle

    @Override
    protected void setContentView() {
	// Supplies the activity's layout.
	setContentView(R.layout.audio_main);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio337663_activity_title);

	// The music-control bar is a ViewStub. With NO_ID as the inflated id, the inflated root keeps
	// the id from its own layout instead of taking one from the stub.
	ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
	if (musicControls != null) {
	    musicControls.setLayoutResource(R.layout.music_controls);
	    // The stub's own id does not carry over; onToolbarSwatchReady still looks the bar up as
	    // R.id.music_controls.
	    musicControls.setInflatedId(View.NO_ID);
	    View inflatedView = musicControls.inflate();
	    if (inflatedView == null) { musicControls.setVisibility(View.GONE); }
	}
	// Every control is looked up and null-checked on its own, so a layout without a button just
	// leaves that button without a listener.
	if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
	if (playButton != null) { playButton.setOnClickListener(this); }
	if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
	if (pauseButton != null) { pauseButton.setOnClickListener(this); }
	View prevButton = findViewById(R.id.prev);
	if (prevButton != null) { prevButton.setOnClickListener(this); }
	View nextButton = findViewById(R.id.next);
	if (nextButton != null) { nextButton.setOnClickListener(this); }
	View shuffleIndicator = findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
	View repeatIndicator = findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

	// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so
	// item updates skip a full relayout.
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// Only the first create pass computes the default station.
	if (audioSourceType == -1) audioSourceType = StationNames.getDefaultId(this);

	boolean gettingTrackInfo = false;
	// The track-info state comes back first, because it decides below how old a saved playlist may
	// be.
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    // An open info dialog, or an unfinished fetch, counts as "getting track info" for the
	    // max-age choice below.
	    gettingTrackInfo = showingTrackInfo;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    // getParcelable returns null when the key was never put, and onSaveInstanceState puts it
	    // only for a non-null item.
	    if (gettingTrackInfoItem != null) gettingTrackInfo = true;
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    // Puts the last status text back on the title view right away.
	    if (statusText != null) setTrackTitle(statusText);

	    // The spinner and refresh-entry flags are restored for onCreateOptionsMenu, which runs
	    // after onCreate.
	    refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	// A restored instance never autostarts playback; see onServiceConnected and
	// refreshPlaylistAdapter.
	needsRefresh = (savedInstanceState == null);

	// While the manager is already loading or expanding, no new request starts; the pending result
	// will arrive as a broadcast.
	if (!Audio337663_PlaylistManager.isLoadingOrExpanding(this)) {
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio337663_track_types, R.array.Audio337663_track_files);
	    if (playlistExpandable) {
		refreshActionNeeded = true;
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The max age is 0 when an info dialog or
		// fetch is being restored.
		long playlistMaxAge = (!showingTrackInfo && !gettingTrackInfo) ? (24L*60L*60L*1000L) : 0L;
		// Result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver call expandPlaylist.
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.LOAD",
		    null,
		    this,
		    Audio337663_PlaylistManager.class);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
		startService(intent);
	    } else {
		// Non-expandable lists are built here from four parallel resource arrays, with the
		// persisted shuffle and repeat modes.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio337663_track_files, R.array.Audio337663_track_titles, R.array.Audio337663_track_descriptions, R.array.Audio337663_track_types);
		resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		resourceBuilder.shuffleMode = getShuffleMode();
		resourceBuilder.repeatMode = getRepeatMode();
		resourceBuilder.activityClassName = getClass().getName();
		playlist = resourceBuilder.build();
		// On a new instance audioService is still null here, since binding starts in onStart, so
		// the needsRefresh autostart is left to onServiceConnected.
		refreshPlaylistAdapter();
	    }
	} else {
	    // A fresh create recomputes expandability; a restored one keeps the values read from the
	    // bundle.
	    if (savedInstanceState == null) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio337663_track_types, R.array.Audio337663_track_files);
		refreshActionNeeded = playlistExpandable;
	    }
	    // Shows the spinner again if an expansion started by an earlier instance is still running.
	    if (Audio337663_PlaylistManager.isExpanding(this)) { showRefreshProgress(); }
	}

	// Makes the hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	findViewById(R.id.contentAdLayout);
	AdManager.loadAds();

	// getDefaultDisplay can return null, so the rotation stays -1 then.
	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) { displayRotation = display.getRotation(); }

	// Passing -1 resolves the colours from the toolbar theme; onToolbarSwatchReady may repaint
	// later with the swatch's accent.
	applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
	super.onStart();
	// Read on every start, so a preference changed elsewhere is picked up when the screen comes
	// back.
	playerType = PodcastPreferences.getPlayerType(this);

	// Binds at most once per start/stop cycle; onStop clears both flags.
	if (!serviceBound && !bindRequested) {
	    bindRequested = true;
	    Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
	    // The service is started and bound with the action START and a player type of 0.
	    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
	    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}
	// The cache service is bound through cacheServiceConnection, which opens this screen's index.
	if (!cacheBound) {
	    // cacheBound keeps bindService's return value, so a failed bind is never unbound in
	    // onStop.
	    cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
	}

	// A receiver exists only between onStart and onStop; onStop unregisters it and sets it to null
	// so the next start registers a fresh one.
	if (audioServiceReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
		filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
		filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
		filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
	}

	// Listens for the ringtone service's success and error broadcasts.
	if (setRingtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    setRingtoneReceiver = new SetRingtoneReceiver();
	    if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
	}

	// Covers all five playlist manager broadcasts; PlaylistManagerReceiver handles LOADED,
	// NOT_LOADED, EXPANDED and ERROR.
	if (playlistManagerReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
	}

	// Before the audio service connects this only disables the seek bar; onServiceConnected calls
	// it again with a service.
	updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
	// A primary colour of -1 leaves the music-control background as it is.
	if (primaryColor != -1) {
	    toolbarColor = primaryColor;
	    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
	}
	// An accent of -1 makes applyThemeColor fall back to the toolbar theme's text colour.
	applyThemeColor(accentColor);
    }
    @Override
    protected void onPause() {
	super.onPause();
	// Stores the list scroll index and the playback state in the activity's own preferences each
	// time the screen leaves the foreground.
	savePlaybackState();
	retainingInstance = false;
    }
    @Override
    protected void onResume() {
	super.onResume();
    }
    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Flags a configuration-change handover; onPause clears it.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Only a pending fetch is saved; onCreate reads a missing key as null.
	if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read from the live view and saved only while the info dialog is open;
	// otherwise onCreate restores 0.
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
	// Saves refreshProgressPending as it stands; showRefreshProgress and hideRefreshProgress keep
	// it up to date.
	outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
	outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStop() {
	super.onStop();
	// An expandable list is saved on every stop, unless the manager is already saving or
	// expanding; expansion saves afterwards on its own.
	if (playlistExpandable && !Audio337663_PlaylistManager.isSavingOrExpanding(this)) { savePlaylistFile(); }

	// Cancels a running cache pass so it does not outlive the service bindings released next.
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}

	// A bind still waiting for its connection is undone as well, since bindService was already
	// called.
	if (serviceBound || bindRequested) {
	    unbindService(serviceConnection);
	    serviceBound = false;
	    bindRequested = false;
	}
	// The cache binding is released only when bindService reported success.
	if (cacheBound) {
	    unbindService(cacheServiceConnection);
	    cacheBound = false;
	}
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

	// Dropping the cached views makes the next updateSeekBar look them up again; with
	// trackTitleView null it also refills the title from the service.
	trackTitleView = null;
	seekBar = null;
	// Stopping the blink mid-cycle could leave the time text invisible, so it is forced visible.
	if (blinkTimer != null) {
	    blinkTimer.stop();
	    if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }
	}
	// Collapses the refresh action view and clears the pending spinner flag.
	hideRefreshProgress();
    }
    @Override
    protected void onRestart() {
	super.onRestart();
	// Only expandable playlists resume the ad manager on restart.
	if (playlistExpandable) { AdManager.resume(); }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Parent reachability is delegated to the shared static helper, with "material" as its second
     * argument.
     */
    @Override
    protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio337663_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
	// Parent activity class names come from the activity_000_classes string array.
	return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Cancels any lookup still running and forgets the pending item, so nothing can reach this
	// instance later.
	if (trackInfoTask != null) {
	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	}
	gettingTrackInfoItem = null;
	audioService = null;
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	// Reloads ads when the base class reports a delayed ad load.
	findViewById(R.id.contentAdLayout);
	AdManager.loadAds();
    }
    //endregion

    //region service

    private void updateSeekBar() {
	// The seek bar is looked up again on each call because onStop drops the cached reference.
	seekBar = (SeekBar) findViewById(R.id.seekbar);

	if (seekBar != null) {
	    // The bar is disabled whenever the service is missing or plays another screen's playlist;
	    // dragging would then have no track to move.
	    if (audioService == null || !isPlayingCurrentPlaylist()) {
		seekBar.setEnabled(false);
		return;
	    }

	    seekBar.setEnabled(true);

	    // The maximum is the track duration, so progress values are positions in the same unit the
	    // service reports.
	    if (audioService.hasTrack()) {
		seekBar.setMax(audioService.getDuration());
		// The title is refilled only after the cached view was dropped, by onStop or by
		// playTrackAt.
		if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

		// A position of -1 means none is known yet, so the bar resets to 0 and the text to "0:00".
		int position = audioService.getCurrentPosition();
		if (position != -1) {
		    seekBar.setProgress(position);
		    setCurrentTimeText(TimeFormatter.format(position));
		} else {
		    seekBar.setProgress(0);
		    setCurrentTimeText("0:00");
		}

		// A duration of -1 shows "0:00" as the total.
		int duration = audioService.getDuration();
		String timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
		setTotalTimeText(timeText);

		// Starts the once-a-second progress ticks; progressUpdater keeps reposting itself while
		// the service plays.
		if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
	    } else {
		seekBar.setProgress(0);
	    }

	    // A new listener replaces the old one on each call. Only user drags act: they seek the
	    // service when it plays this list, and the time text follows the thumb in both cases.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		    if (fromUser && audioService != null) {
			if (isPlayingCurrentPlaylist()) { audioService.seekTo(progress); }
			setCurrentTimeText(TimeFormatter.format(progress));
		    }
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	    });

	    // Keeps the play/pause pair in step with the service at the same moment the bar is
	    // refreshed.
	    updatePlayPauseButtons(audioService.isPlaying());
	}
    }
    /**
     * True only with a bound service and a local playlist that isSameAs the service's playlist;
     * most controls use this to ignore playback from another screen.
     */
    private boolean isPlayingCurrentPlaylist() {
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Runs every 1000 ms while the service plays; it stops rescheduling when the service pauses or
     * stops, or when onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
	    // Either reference can be cleared between ticks, so each tick checks both before touching
	    // the bar.
	    if (audioService == null) return;
	    if (seekBar == null) return;

	    int position = audioService.getCurrentPosition();
	    if (position != -1) {
		seekBar.setProgress(position);
		setCurrentTimeText(TimeFormatter.format(position));
	    } else {
		seekBar.setProgress(position);
		setCurrentTimeText("0:00");
	    }

	    // Reposting only while playing means a pause ends the tick chain without any
	    // removeCallbacks call.
	    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
	}
    };
    /**
     * Moves this playlist's cursor, hands the playlist to the service and sends it a play intent
     * with the index. If the service is not bound yet, it binds with that same intent and returns;
     * onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int index) {
	// The cursor moves even when there is no service yet, so the list shows the chosen row.
	if (playlist != null) { playlist.setCurrentIndex(index); }
	PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
	// The item comes from the adapter, not the playlist; a missing adapter or item sends no
	// command.
	AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
	if (item != null && audioService != null) {
	    // The service takes this exact playlist object, starts at position 0 and has auto-play
	    // switched off before the play intent arrives.
	    audioService.setPlaylist(playlist);
	    audioService.startPosition = 0;
	    audioService.setAutoPlay(false);
	    // The intent uses the service's own play action and class, so it reaches the instance that
	    // is already bound.
	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
	    startService(intent);
	    // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
	    trackTitleView = null;
	    // A first bind arriving here sets bindRequested so onStart does not bind again.
	    if (!serviceBound) {
		bindRequested = true;
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		return;
	    }
	    // Refreshes the bar at once when the service is already connected.
	    updateSeekBar();
	}
    }
    //endregion

    //region playlist
    private void savePlaylistFile() {
	// Asks the playlist manager to write the current list to PLAYLIST_FILE_NAME.
	Intent playlistIntent = new Intent("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.SAVE",
	    null,
	    this,
	    Audio337663_PlaylistManager.class);
	playlistIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
	// The playlist travels through the manager's static setCurrentPlaylist rather than as an
	// intent extra, so it must be set before startService.
	Audio337663_PlaylistManager.setCurrentPlaylist(playlist);
	startService(playlistIntent);
    }
    private void refreshPlaylistAdapter() {
	// Nothing happens before onCreate has set up the RecyclerView.
	if (recyclerView == null) return;

	// The adapter is created once and then only given the new playlist, so the scroll state and
	// view holders are kept.
	if (recyclerView.getAdapter() == null) {
	    recyclerView.setAdapter(new PlaylistAdapter(this,
		this,
		this,
		playlist,
		R.layout.audio_list_row_audio337663));

	} else {
	    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
	    if (playlistAdapter != null) { playlistAdapter.setPlaylist(playlist); }
	}

	// Restores the scroll index that savePlaybackState stored under "listIndex"; 0 when none was
	// saved.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
	    int index = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) { layoutManager.scrollToPosition(index); }
	}

	// On a fresh create with a connected service, track 0 starts if the service is stopped, or
	// paused on another source; playback of this same list is left alone.
	if (needsRefresh && playlist != null && audioService != null) {
	    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
	    // For example, a service paused on another screen's list gives stopped false and paused
	    // with a different list, so playTrackAt(0) takes over.
	    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
		playTrackAt(0);
	    }
	    // Cleared even when nothing started, so later refreshes never autostart.
	    needsRefresh = false;
	}
    }

    private void expandPlaylist() {
	// Uses the application context so the request is not tied to this activity instance.
	Intent expandIntent = new Intent("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.EXPAND",
	    null,
	    getApplicationContext(),
	    Audio337663_PlaylistManager.class);
	// The seed list carries only the id, source, modes and activity class; the manager fills in
	// the tracks from the resource ids passed below.
	Playlist.PlaylistBuilder seedBuilder = new Playlist.PlaylistBuilder(this);
	seedBuilder.id = PLAYLIST_KEY;
	seedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	seedBuilder.shuffleMode = getShuffleMode();
	seedBuilder.repeatMode = getRepeatMode();
	seedBuilder.activityClassName = getClass().getName();
	// As with saving, the seed is handed over through the static setter before the service starts.
	Audio337663_PlaylistManager.setCurrentPlaylist(seedBuilder.build());
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337663_track_files);
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337663_track_titles);
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337663_track_descriptions);
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337663_track_types);
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
	// With this flag the expanded list is saved by the manager itself, which is also why onStop
	// skips its own save while the manager is expanding.
	expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandIntent);
	// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING.
	showRefreshProgress();
    }

    // Hands the new playlist to the service, keeping the service's current track if it plays from the same source
    private void syncServicePlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if (servicePlaylist != null) {
		// Playlist.sync runs before any comparison below.
		Playlist.sync();
		// Callers have just assigned newPlaylist to playlist, so this check asks whether the
		// service already holds an equivalent list; if so, the index matching is skipped.
		if (!servicePlaylist.isEquivalentTo(playlist)) {
		    // A service playing a list from another source keeps its own list; nothing is handed
		    // over.
		    if (!servicePlaylist.isSameAs(newPlaylist)) return;
		    // The service's stored index is trusted only while the new list's item there still
		    // matches the service's current item. Otherwise the current item is looked up in the new
		    // list, first by item and then by uri. The index ends as -1 when nothing matches.
		    int index = servicePlaylist.getCurrentIndex();
		    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
			    index = newPlaylist.indexOf(currentItem);
			    if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
			} else {
			    index = -1;
			}
		    }
		    // Example: the service is on index 4, but item 4 of the new list differs and the same
		    // item sits at 6, so the new list's cursor moves to 6. An index of -1 leaves the
		    // cursor where it was.
		    if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
		}
		// The new list takes over the service's playback state, which savePlaybackState later
		// stores under "playerState".
		newPlaylist.playerState = audioService.getState();
	    }
	    // Reached also when the service had no playlist at all, so the service always ends up
	    // holding newPlaylist.
	    audioService.setPlaylist(newPlaylist);
	    audioService.startPosition = 0;
	}
    }

    /**
     * False when the cache service is not connected or the uri is null or empty; otherwise the
     * file at the service's cache path for that uri must exist.
     */
    private boolean isCachedFileAvailable(String uri) {
	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * A background pass over the playlist that brings the cache service's per-uri records in line
     * with the actual files and with what the audio service is doing, reporting whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
	Audio337663 activity;

	@Override
	protected void onCancelled() {
	}
	@Override
	protected Object doInBackground(Object[] args) {
	    // Set by any record change; onPostExecute redraws the list only when it is true.
	    boolean changed = false;

	    // Without a playlist or a connected cache service the pass does nothing and reports no
	    // change.
	    if (activity.playlist != null && activity.audioCacheService != null) {
		boolean cacheEnabled = CacheSettings.isCacheEnabled();
		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

		if (activity.audioService != null) {
		    boolean isSameSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		    // When the service plays another source, the current item is AudioItem.empty();
		    // isCurrentItem is only acted on together with isSameSource.
		    AudioItem currentItem = isSameSource ? activity.audioService.getCurrentItem() : AudioItem.empty();

			// The loop checks isCancelled on every item, so onStop's cancel ends the pass between
			// items.
			for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
				AudioItem item = activity.playlist.getItem(i);
				if (item != null) {
					String uri = item.uri;
					boolean isCurrentItem = item.matches(currentItem);
					if (activity.audioCacheService.contains(uri)) {
					CacheItem cacheItem = activity.audioCacheService.getItem(uri);

					// Clear the cached flag unless caching is on and the file is still there
					if (cacheItem.cached) {
					    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
					    activity.audioCacheService.setCached(uri, false);
					    changed = true;
					    }
					}

					// Download queued items, or reset items that are no longer playing
					CacheItem.CacheState cacheState = cacheItem.state;
					// With auto-download on, queued entries start downloading if they are
					// cacheable and not live streams; the two false flags are passed to download
					// unchanged.
					if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
					    if (item.isCacheable() && !item.type.isLiveStream()) {
						activity.audioCacheService.download(item.uri, false, false);
					    }
					} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
					    // An entry marked PLAYING or STREAMING that is not the service's current
					    // item of this list is set to STOPPED.
					    if (!isSameSource || !isCurrentItem) {
						activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
						changed = true;
					    }
					}
				    }
				    // The service's current item is marked STREAMING or PLAYING while it plays,
				    // PAUSED while paused, and left alone otherwise; this also applies to items
				    // the cache index does not contain.
				    if (isSameSource && isCurrentItem) {
					if (activity.audioService.isPlaying()) {
					    if (activity.audioService.isStreaming()) {
						activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
						changed = true;
					    } else {
						activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
						changed = true;
					    }
					} else if (activity.audioService.isPaused()) {
					    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
					    changed = true;
					}
				    }
				}
			}
			} else {
				// Without an audio service, only the cached flags are checked against the files.
				for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
				AudioItem item = activity.playlist.getItem(i);
				if (item != null) {
				    String uri = item.uri;
				    if (activity.audioCacheService.contains(uri)) {
					CacheItem cacheItem = activity.audioCacheService.getItem(uri);

					// Clear the cached flag unless caching is on and the file is still there
					if (cacheItem.cached) {
					    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
						activity.audioCacheService.setCached(uri, false);
						changed = true;
					    }
					}
				    }
				}
			    }
			}
		} else if (activity.playlist != null) {
		AudioCacheService service = activity.audioCacheService;
	    }
	    // Boxed because the task is a raw AsyncTask returning Object.
	    return new Boolean(changed);
	}
	@Override
	protected void onPostExecute(Object result) {
	    // A cancelled pass never touches the UI, even when it changed records.
	    boolean changed = ((Boolean)result).booleanValue();
	    if (!isCancelled()) {
		if (changed && activity.recyclerView != null) {
		    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    if (adapter != null) { adapter.notifyDataSetChanged(); }
		}
	    }
	}
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Saved in the activity's own preferences: the first fully visible row, the player state name
     * and the current track index.
     */
    private void savePlaybackState() {
	if (layoutManager != null) {
	    // Example: if row 7 is the first row fully on screen, 7 is stored and
	    // refreshPlaylistAdapter later scrolls back to it.
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    // NO_POSITION (-1), as with an empty list, is stored as 0.
	    if (index == RecyclerView.NO_POSITION) index = 0;
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putInt("listIndex", index);
		    // Player state and track are written only when a playlist exists; otherwise the old
		    // values stay.
		    if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    // commit writes synchronously, so the values are on disk before the screen goes away.
		    editor.commit();
		}
	    }
	}
    }
    //endregion

    //region services

    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (!"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
		"com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action);
	    }
	}
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio337663_PlaylistManager and swaps the new list into the screen and, where allowed, into
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Decided against the old playlist, before it is replaced: the service is updated only if
		// it has no playlist or plays one from this same source.
		boolean updateService = true;
		// Example: a service playing another screen's list yields updateService false, so only
		// this screen's view of the list changes.
		if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
		    updateService = false;
		}
		// The persisted modes override whatever modes the loaded file held.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio337663_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null) {
		    playlist = loadedPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    // Order matters: the service sync runs first, so the new list already has the
		    // service's cursor when the adapter redraws.
		    syncServicePlaylist(playlist);
		    refreshPlaylistAdapter();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    // The loaded list is written back to the file at once.
		    savePlaylistFile();
		    // This second hand-over repeats what syncServicePlaylist did for the same-source case.
		    if (updateService) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		    }
		    updateSeekBar();
		    // A service paused on this list starts the time-text blink, as onServiceConnected
		    // does.
		    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
			if (blinkTimer != null) blinkTimer.start();
		    }
		}
	    } else if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// No saved list could be loaded, so the list is built from the resource arrays instead.
		expandPlaylist();
	    } else if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same steps as for a loaded list, but without saving: expansion was asked to save by
		// itself.
		boolean updateService = true;
		if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
		    updateService = false;
		}
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist expandedPlaylist = Audio337663_PlaylistManager.getCurrentPlaylist();
		if (expandedPlaylist != null) {
		    playlist = expandedPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(playlist);
		    refreshPlaylistAdapter();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    if (updateService) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		    }
		}
		// Runs even when no expanded list came back, so the spinner never stays up.
		hideRefreshProgress();
	    } else if (!"com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		&& "com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.ERROR".equals(action)) {
		// A SAVED broadcast and an ERROR without a STATUS extra both do nothing.
		String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
		if (status != null) {
		    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
		    // ERROR_EXPANDING has an effect: it ends the refresh spinner that expandPlaylist
		    // started.
		    switch (PlaylistStatus.valueOf(status)) {
			case ERROR_SAVING:
			case ERROR_LOADING:
			    break;
			case ERROR_EXPANDING:
			    hideRefreshProgress();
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
     * Turns the audio service's broadcasts into updates of the seek bar, the buttons, the title
     * and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    // Broadcasts are ignored while the service plays another screen's list or is not bound, so
	    // foreign playback never moves these controls.
	    if (!isPlayingCurrentPlaylist()) {
		return;
	    }

	    if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
		String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
		intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

		// The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null or
		// unknown name.
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
		switch (state) {
		    // A stop resets the bar and the time, shows the play button and ends any blink.
		    case Stopped:
			if (seekBar == null) {
			    seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (seekBar != null) { seekBar.setProgress(0); }
			setCurrentTimeText("0:00");
			updatePlayPauseButtons(false);
			if (blinkTimer != null && currentTimeView != null) {
			    blinkTimer.stop();
			    currentTimeView.setVisibility(View.VISIBLE);
			}
			// The title is blanked unless it already shows the no_track text.
			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    setTrackTitle("");
			}
			break;

		    // Preparing shows the pause button early, and the new now-playing text, before any
		    // position is known.
		    case Preparing:
			if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
			updatePlayPauseButtons(true);
			if (blinkTimer != null && currentTimeView != null) {
			    blinkTimer.stop();
			    currentTimeView.setVisibility(View.VISIBLE);
			}
			if (seekBar != null) { seekBar.setProgress(0); }
			setCurrentTimeText("0:00");
			break;

		    // updateSeekBar reads the new duration and position and restarts the progress ticks.
		    case Playing:
			updateSeekBar();
			updatePlayPauseButtons(true);
			if (blinkTimer != null && currentTimeView != null) {
			    blinkTimer.stop();
			    currentTimeView.setVisibility(View.VISIBLE);
			}
			break;

		    // A pause shows the play button and starts the time-text blink.
		    case Paused:
			updatePlayPauseButtons(false);
			if (blinkTimer != null) blinkTimer.start();
			break;

		    default:
			break;
		}
		// Every state change redraws the rows, so the per-row state follows the service.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) { adapter.notifyDataSetChanged(); }
	    } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
		// A seek reported by the service moves the bar and the time text; the value is read as 0
		// when the extra is missing.
		if (seekBar != null) {
		    int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(seekPosition);
		    setCurrentTimeText(TimeFormatter.format(seekPosition));
		}
	    } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		// An empty text shows no_track. A real text that arrives while the service is stopped is
		// blanked, unless the title already shows no_track.
		String text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
		if (text == null || text.length() == 0) {
		    text = getString(R.string.no_track);
		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
		    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			text = "";
		    }
		}
		setTrackTitle(text);
	    } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) { }
	      else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
		// A service error replaces the title text; an error without a message changes nothing.
		String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
		if (message != null) setTrackTitle(message);
	    }
	}
    }

    /**
     * On connect, fills the controls, starts blinking when paused on this playlist, and settles
     * which playlist the service and the list share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	    // The binder is expected to be a ServiceBinder whose serviceReference holds the
	    // AudioService.
	    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	    // The seek bar update below depends on this flag being set first, through
	    // isPlayingCurrentPlaylist and playTrackAt.
	    serviceBound = true;
	    updateSeekBar();
	    if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
		if (blinkTimer != null) blinkTimer.start();
	    }
	    // Settles which playlist object the service and the list share.
	    if (playlist != null && audioService != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		// An empty service takes this screen's list, with position 0 and auto-play off.
		if (servicePlaylist == null || servicePlaylist.size() == 0) {
		    audioService.setPlaylist(playlist);
		    audioService.startPosition = 0;
		    audioService.setAutoPlay(false);
		} else if (playlist.isSameAs(servicePlaylist)) {
		    // A service on the same source keeps its own instance and the screen adopts it, so
		    // cursor moves made by the service show in the list without copying.
		    playlist = servicePlaylist;
		    audioService.startPosition = 0;
		    audioService.setAutoPlay(false);
		    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		    if (playlistAdapter != null) { playlistAdapter.setPlaylist(servicePlaylist); }
		}
		// First connection after a fresh create starts track 0 when the service is idle, or paused
		// on another source. playTrackAt sees serviceBound already true here, so it does not bind again.
		if (needsRefresh) {
		    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
			playTrackAt(0);
		    }
		    needsRefresh = false;
		}
	    }
	    // The indicators show the persisted modes, not the service's.
	    updateShuffleIcon(getShuffleMode());
	    updateRepeatIcon(getRepeatMode());
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
	    serviceBound = false;
	}
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	    // The cache service is reached through the same ServiceBinder type as the audio service.
	    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	    cacheBound = true;
	    // Each binding loads the records of this screen's cache file.
	    audioCacheService.loadCache("Audio337663_cache.dat");
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	    cacheBound = false;
	    // The cacheStatusLoader session is dropped along with the binding.
	    cacheStatusLoader = null;
	}
    };
    //endregion

    //region events

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
	    // Each tick flips the time text between visible and invisible; ticks do nothing while the
	    // view has not been looked up.
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	    }
	}
    });
    @Override
    public void onItemClick(int index) {
	// Negative positions are ignored, so a click that reports -1 never starts playback.
	if (index < 0) return;

	// The analytics name and title are computed after playback starts, but the values are not used
	// here.
	playTrackAt(index);
	getEventName();
	getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
	// The row index becomes each entry's item id and the group id picks the action in
	// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	if (playlist == null || !playlist.isValidIndex(index)) return;

	AudioItem item = playlist.getItem(index);
	// A null item gets the generic header and no track-info entry; the other entries are still
	// added.
	if (item == null) { menu.setHeaderTitle(R.string.audio_context_menu_title); }
	else {
	    menu.setHeaderTitle(item.title);
	    // Track info is offered only for a real item.
	    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	}
	if (ringtoneMenuEnabled) {
	    // The ringtone entry is offered only on devices that report a phone type; the notification
	    // and alarm entries do not need one.
	    if (isPhoneDevice()) { menu.add(1, index, 0, R.string.audio_context_menu_ringtone); }
	}
	if (notificationMenuEnabled) { menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); }
	if (alarmMenuEnabled) { menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); }
	if (shareMenuEnabled) { menu.add(4, index, 0, R.string.audio_context_menu_share); }
    }
    /**
     * Builds the share text for one item. An item without a title uses its uri. Otherwise the
     * title is followed by any of artist, album and year in parentheses, and remote files and
     * streams add the uri.
     * A non-empty result is wrapped in the listening_to format; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
	String text = "";
	if (item != null) {
	    String title = item.title;
	    if (title == null || title.length() <= 0) {
		String uri = item.uri;
		text = (uri != null && uri.length() > 0) ? item.uri : "";
	    } else {
		String artist = item.artist;
		String album = item.album;
		String year = item.year;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;

		String titlePart = title;
		boolean hasExtras = hasArtist || hasAlbum || hasYear;
		// Example: title "Rain", artist "Band", no album, year "2001" gives "Rain (Band, 2001)";
		// with only an album "Live" it gives "Rain (Live)".
		if (hasExtras) {
		    titlePart += " (";
		    if (hasArtist) {
			titlePart += artist;
			if (hasAlbum) { titlePart += ", " + album; }
			if (hasYear) { titlePart += ", " + year; }
		    } else if (hasAlbum) {
			titlePart += album;
			if (hasYear) { titlePart += ", " + year; }
		    } else if (hasYear) {
			titlePart += year;
		    }
		    titlePart += ")";
		}

		if (item.shareWithUri()) {
		    if (titlePart.length() > 0) { titlePart += " "; }
		    titlePart += item.uri;
		}
		text = titlePart;
	    }
	}

	// The finished text is formatted into the listening_to string; an empty text returns "", which
	// callers replace with the station name.
	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	// The share entry is pinned to the toolbar with its own icon; when sharing is off it is
	// removed.
	if (shareActionEnabled) {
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
	// The refresh entry is kept only for expandable lists; a spinner asked for earlier is shown
	// now that the item exists.
	if (refreshActionNeeded) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (refreshProgressPending) { showRefreshProgress(); }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	// The base class gets the inflater and the menu, with false as its third argument.
	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The item id carries the playlist row; -1 marks an entry not added by
	// onCreateItemContextMenu, so the base class handles it.
	int index = item.getItemId();
	if (index == -1) {
	    return super.onContextItemSelected(item);
	}

	// The group id selects the action. Entries whose switch is off break out and still reach the
	// final return true.
	switch (item.getGroupId()) {
	    case 1: // ringtone
		if (!ringtoneMenuEnabled) break;
		// Write-settings access is checked first; without it the user is asked and the action
		// resumes from onActivityResult.
		if (canWriteSettings()) { setRingtoneWithPermission(1, index); }
		else { requestWriteSettingsPermission(1, index); }
		// Handled in both cases; the ringtone itself is set later by the service.
		return true;

	    case 2: // notification
		if (!notificationMenuEnabled) break;
		if (canWriteSettings()) { setRingtoneWithPermission(2, index); }
		else { requestWriteSettingsPermission(2, index); }
		return true;

	    case 3: // alarm
		if (!alarmMenuEnabled) break;
		if (canWriteSettings()) { setRingtoneWithPermission(3, index); }
		else { requestWriteSettingsPermission(3, index); }
		return true;

	    case 4: // share
		if (!shareMenuEnabled) break;
		// Share text for the chosen row is built the same way as the toolbar share of a list item.
		Intent shareIntent = null;
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			String nowPlayingText = buildNowPlayingText(selectedItem);
			// An item that yields no text is shared as "listening to" the station name.
			String nowListeningToMessage = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, audioSourceType)) : nowPlayingText;
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListeningToMessage);
		    } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		if (shareIntent != null) {
		    startActivity(shareIntent);
		    return true;
		}
		break;

	    case 6: // track info
		// Track info only records the item and opens progress dialog 3; preparing that dialog
		// starts the fetch.
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			selectedItem.type.isLiveStream();
			gettingTrackInfoItem = selectedItem;
			// Dialog id 3 is the progress dialog built in onCreateDialog.
			showDialog(3); // progress dialog
		    }
		}
		return true;

	    case 11: // cache & play track
		// Caching with auto-play applies only to cacheable items that are not live streams; a
		// bound cache service downloads directly, otherwise a DOWNLOAD intent with AUTOPLAY true
		// starts the service.
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
			    if (audioCacheService != null) {
				// service connected
				audioCacheService.download(selectedItem.uri, false, true);
			    } else {
				// The intent is built with the application context and carries the item's uri as
				// FROM_URI.
				Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
				serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
				startService(serviceIntent);
			    }
			    getEventName();
			    getActivityTitleForAnalytics();
			    return true;
			}
		    }
		}
		break;

	    case 12: // cache track
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
			    // Same path as cache-and-play, with auto-play false in both the direct call and
			    // the intent.
			    if (audioCacheService != null) {
				// service connected
				audioCacheService.download(selectedItem.uri, false, false);
			    } else {
				Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
				serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
				startService(serviceIntent);
			    }
			    return true;
			}
		    }
		}
		break;

	    case 13: // cancel caching
		// Cancelling needs the bound cache service; there is no intent fallback.
		if (playlist != null && audioCacheService != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			audioCacheService.cancelDownload(selectedItem.uri);
			return true;
		    }
		}
		break;

	    case 14: // play track
	    case 15:
		// Groups 14 and 15 both play the row, like a row click.
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		return true;

	    case 16: // pause
		// Pause and stop act only on the row the service is playing from this list; other rows
		// fall through to the final return true.
		if (audioService != null && playlist != null) {
		    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		    if (isCurrentTrack) {
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
			return true;
		    }
		}
		break;

	    case 17: // stop
		if (audioService != null && playlist != null) {
		    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		    if (isCurrentTrack) {
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
			return true;
		    }
		}
		break;

	    case 18: // reset position
		// Resetting the position seeks the service to 0 when the row is the current track, and
		// clears the stored cache position in both cases.
		if (audioService != null && playlist != null) {
		    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		    boolean changed = false;
		    // The current track is also seeked live, besides the stored position.
		    if (isCurrentTrack) {
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			audioService.seekTo(0);
			if (audioCacheService != null) {
			    audioCacheService.setPosition(playlist.getUri(index), 0);
			}
			changed = true;
		    } else {
			// Other rows need the cache service; without it nothing changes and no redraw happens.
			if (audioCacheService != null) {
			    audioCacheService.setPosition(playlist.getUri(index), 0);
			    changed = true;
			}
		    }
		    // Rows are redrawn so the row shows its cleared position.
		    if (changed) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			    return true;
			}
		    }
		}
		break;

	    case 19: // delete from cache
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(index);
		    if (selectedItem != null) {
			if (audioCacheService != null) { audioCacheService.delete(selectedItem.uri); }
			else {
			    Intent serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
			    startService(serviceIntent);
			}
			return true;
		    }
		}
		break;

	    default:
		return super.onContextItemSelected(item);
	}

	return true;
    }
    @Override
    public void onClick(View view) {
	// Transport buttons and mode indicators all come through here; the view id picks the action.
	if (view == null) return;

	int id = view.getId();
	// Play hands the service this list and plays its current index, or index 0 when there is no
	// list, with PLAYER_TYPE 0.
	if (id == R.id.play) {
	    if (audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		// A list whose cursor is -1 sends -1 as the index.
		intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
	    // While the service plays this list, prev and next are service commands; otherwise only
	    // the local cursor moves and the rows redraw.
	    if (isPlayingCurrentPlaylist()) {
		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		startService(intent);
	    } else if (playlist != null) {
		// previous and next change only the list's cursor; nothing plays.
		playlist.previous();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) { adapter.notifyDataSetChanged(); }
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else if (id == R.id.next) {
	    if (isPlayingCurrentPlaylist()) {
		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		startService(intent);
	    } else if (playlist != null) {
		playlist.next(Playlist.AdvanceReason.MANUAL);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) { adapter.notifyDataSetChanged(); }
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else if (id == R.id.indicator_shuffle) {
	    // The indicator toggles between the two shuffle modes and confirms with a toast.
	    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    } else {
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
	} else if (id == R.id.indicator_repeat) {
	    // Each tap steps through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	    Playlist.RepeatMode repeatMode = getRepeatMode();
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
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Checks the submenu entry that matches the persisted shuffle mode each time the menu opens.
	MenuItem item = menu.findItem(R.id.shuffle_mode);
	if (item != null) {
	    SubMenu shuffleMenu = item.getSubMenu();
	    if (shuffleMenu != null) {
		int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		MenuItem menuItem = shuffleMenu.findItem(menuItemId);
		if (menuItem != null) { menuItem.setChecked(true); }
	    }
	}
	// Likewise for repeat, defaulting to the "off" entry.
	item = menu.findItem(R.id.repeat_mode);
	if (item != null) {
	    SubMenu repeatMenu = item.getSubMenu();
	    if (repeatMenu != null) {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		int menuItemId = R.id.repeat_mode_off;
		switch (repeatMode) {
		    case OFF:
			menuItemId = R.id.repeat_mode_off;
			break;
		    case ONE_TRACK:
			menuItemId = R.id.repeat_mode_single;
			break;
		    case ALL_TRACKS:
			menuItemId = R.id.repeat_mode_all;
			break;
		}
		MenuItem menuItem = repeatMenu.findItem(menuItemId);
		if (menuItem != null) { menuItem.setChecked(true); }
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean itemHandled = false;
	int id = item.getItemId();

	// The shuffle entries leave itemHandled false, so the base class is also asked about them.
	if (id == R.id.shuffle_mode_on) {
	    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
	    setShuffleMode(mode, null);
	} else if (id == R.id.shuffle_mode_off) {
	    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
	    setShuffleMode(mode, null);
	} else if (id == R.id.repeat_mode_off) {
	    // The repeat entries act and count as handled only when a playlist exists.
	    if (playlist != null) {
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		setRepeatMode(mode, null);
		itemHandled = true;
	    }
	} else if (id == R.id.repeat_mode_all) {
	    if (playlist != null) {
		Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
		setRepeatMode(mode, null);
		itemHandled = true;
	    }
	} else if (id == R.id.repeat_mode_single) {
	    if (playlist != null) {
		Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
		setRepeatMode(mode, null);
		itemHandled = true;
	    }
	} else if (id == R.id.share) {
		// Share text, in order of preference: the service's now-playing text with the uri when the
		// item allows it, then the text built from the list's current item, then the station name.
		String nowPlayingText = "";
		// The service text is used only when the service has a track, even if that track belongs
		// to another screen.
		if (audioService != null && audioService.hasTrack()) {
		    String trackName = audioService.getNowPlayingText();
		    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
			nowPlayingText = getString(R.string.listening_to, trackName);
		    }
		    AudioItem currentItem = audioService.getCurrentItem();
		    if (currentItem != null && currentItem.shareWithUri()) {
			if (nowPlayingText.length() > 0) nowPlayingText += " ";
			nowPlayingText += currentItem.uri;
		    }
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    // Reached only while the list has a cursor.
		    AudioItem selectedItem = playlist.getCurrentItem();
		    nowPlayingText = buildNowPlayingText(selectedItem);
		}
		// An empty text falls back to "listening to" the station name.
		String nowListeningToMessage = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, audioSourceType)) : nowPlayingText;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowListeningToMessage);
		startActivity(shareIntent);
		return true;
	} else if (id == R.id.refresh) {
		// The scroll position and playback state are saved before the list is rebuilt.
		savePlaybackState();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		itemHandled = true;
	} else if (id == R.id.goto_current_track) {
		// This entry only shows the no_current_track toast.
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		itemHandled = true;
	} else if (id == R.id.stop) {
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
		}
		itemHandled = true;
	}

	if (itemHandled) { return true; }

	return super.onOptionsItemSelected(item) ? true : false;
    }
    private boolean canWriteSettings() {
	// Before Android M, writing system settings needs no runtime grant, so this is always true
	// there.
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// The request code is the context-menu group, mapped to the matching RingtoneManager type;
	// pendingItemIndex names the row.
	switch (requestCode) {
	    case 1:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;

	    case 2:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;

	    case 3:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
		}
		break;

	    default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}

	// The pending request is cleared after any result, granted or not.
	pendingPermissionRequest = -1;
	pendingItemIndex = -1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	    // 50 is the request code used when opening the write-settings screen in
	    // requestWriteSettingsPermission.
	    case 50:
		// On return with access granted, the flow continues to the storage permission step;
		// without access the pending request is dropped.
		if (canWriteSettings()) {
		    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
			setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
		    }
		} else {
		    pendingPermissionRequest = -1;
		    pendingItemIndex = -1;
		}
		break;
	}
	super.onActivityResult(requestCode, resultCode, data);
    }
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
	// The pending request is stored before the dialog, since the answer arrives in a later
	// callback.
	pendingPermissionRequest = requestCode;
	pendingItemIndex = itemIndex;

	// Both dialog buttons share one listener; the button value decides.
	showPermissionDialog(getString(R.string.write_settings_permission_request),
	    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    switch (which) {
			case DialogInterface.BUTTON_POSITIVE: // OK
			    // OK opens the system screen for this app's write-settings access, and its result
			    // comes back with code 50.
			    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
			    startActivityForResult(intent, 50);
			    break;

			case DialogInterface.BUTTON_NEGATIVE: // Cancel
			default:
			    // Cancel, any other button and dismissal all drop the pending request.
			    pendingPermissionRequest = -1;
			    pendingItemIndex = -1;
			    break;
		    }
		}
	    },
	    new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    pendingPermissionRequest = -1;
		    pendingItemIndex = -1;
		}
	    });
    }
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
	// Stored again because this is also the resume point from onActivityResult.
	pendingPermissionRequest = requestCode;
	pendingItemIndex = itemIndex;

	// The second step: write access to external storage.
	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    // When a rationale is due, the dialog explains first, and its OK button makes the request.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		showPermissionDialog(getString(R.string.file_save_permission_request),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // allow
				    // The pending group id is used as the request code so
				    // onRequestPermissionsResult can map it back to a ringtone type.
				    ActivityCompat.requestPermissions(
					Audio337663.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
				    break;
				case DialogInterface.BUTTON_NEGATIVE: // disallow
				default:
				    pendingPermissionRequest = -1;
				    pendingItemIndex = -1;
				    break;
			    }
			}
		    },
		    new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    pendingPermissionRequest = -1;
			    pendingItemIndex = -1;
			}
		    });
	    } else {
		// Without a rationale the permission is requested at once, with the group id as the code.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	    }
	} else {
	    // Already granted: the group id maps straight to the ringtone type. Example: group 3 on
	    // row 5 calls startSetRingtoneService(5, TYPE_ALARM).
	    switch (requestCode) {
		case 1:
		    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
		    break;
		case 2:
		    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;
		case 3:
		    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
		    break;
	    }
	    // The flow is complete, so nothing stays pending.
	    pendingPermissionRequest = -1;
	    pendingItemIndex = -1;
	}
    }
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
	// The lookup is over, so there is nothing left to cancel and nothing to resume after
	// recreation.
	trackInfoTask = null;
	gettingTrackInfoItem = null;
	if (mainHandler != null) {
	    // The dialog work is posted to the main thread, so this may be called from a listener on
	    // another thread.
	    mainHandler.post(new Runnable() {
		@Override
		public void run() {
		    // The progress dialog is removed, not only dismissed, so the next showDialog(3) builds
		    // a fresh one.
		    removeDialog(3);
		    String metadataString;

		    // The check uses identity, so only the shared empty() instance counts as "no
		    // metadata".
		    if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			metadataString = "";
		    } else {
			// The platform line separator joins the title block and the status lines.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			// Title, a blank line, then the song title. For example "Rain" and "Live set" give
			// "Rain\n\nLive set" with a "\n" separator.
			if (metadata.getSongTitle().length() > 0) trackInfoTitle += newline + newline + metadata.getSongTitle();

			// Status lines: online when status is non-zero, otherwise offline, followed by the
			// current and unique listeners, the peak, the maximum and the bitrate, one per line.
			metadataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			    + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
			    + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
			    + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
			    + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
		    }

		    // The shoutcast field carries the status lines; artist, album and year stay blank on
		    // this path.
		    trackInfoShoutcast = metadataString;
		    trackInfoArtist = "";
		    trackInfoAlbum = "";
		    trackInfoYear = "";
		    // The description comes from the item itself, not from the metadata.
		    trackInfoDescription = item.description;
		    trackInfoScrollY = 0;

		    // Marked as showing before showDialog(2), since onPrepareDialog fills the fields only
		    // while this is set.
		    showingTrackInfo = true;
		    showDialog(2);
		    hasNewBadHtml(item.uri);
		}
	    });
	}
    }
    /**
     * Called by the track-info helpers before they fill the dialog: the lookup is over, so it is
     * no longer kept for cancelling.
     */
    void clearTrackInfoTask() {
	trackInfoTask = null;
    }
    /**
     * Called by the track-info helpers before dialog 2 opens: new info starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
	trackInfoScrollY = 0;
    }
    /**
     * Called by the track-info helpers: no item waits for info any more, so a recreated screen
     * does not fetch again.
     */
    void clearPendingTrackInfoItem() {
	gettingTrackInfoItem = null;
    }
    private boolean hasNewBadHtml(String html) {
	// True only for a non-null uri that differs from the last failed one. Example: lastBadHtml
	// "a", uri "b" gives true; uri "a" gives false.
	return (html == null || html.equals(lastBadHtml)) ? false : true;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
	switch(id) {
	    case 2: // track info
		// The view is kept in a field, so onPrepareDialog and onSaveInstanceState can reach its
		// child views.
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new android.support.v7.app.AlertDialog.Builder(this)
		    .setCancelable(true)
		    .setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			    // OK and cancel both clear the flag, so a later recreation does not reopen the
			    // dialog.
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

	    case 3: // progress
		// An indeterminate spinner shown while the info is fetched.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			// Cancelling stops the running lookup and forgets the item; with no task running, the
			// cancel changes nothing else.
			if (trackInfoTask != null) {
			    trackInfoTask.cancel(true);
			    trackInfoTask = null;
			    gettingTrackInfoItem = null;
			    // Removed, so a later showDialog(3) creates and prepares a new dialog.
			    removeDialog(3);
			}
		    }
		});
		return progressDialog;
	}
	return super.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == 2) {
	    // Fills fields only while showingTrackInfo is set and the view from onCreateDialog exists.
	    if (!showingTrackInfo || trackInfoView == null) return;

	    TextView textView;
	    View viewHeading;
	    View viewLine;

	    // Title
	    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    // An empty or missing title shows the track_has_no_title string.
	    if (textView != null) { textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle); }

	    // Artist
	    viewHeading = trackInfoView.findViewById(R.id.artist_heading);
	    viewLine = trackInfoView.findViewById(R.id.artist_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		if (viewHeading != null) { viewHeading.setVisibility(View.VISIBLE); }
		if (viewLine != null) { viewLine.setVisibility(View.VISIBLE); }
		if (textView != null) {
		    textView.setText(trackInfoArtist);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (viewHeading != null) { viewHeading.setVisibility(View.GONE); }
		if (viewLine != null) { viewLine.setVisibility(View.GONE); }
		if (textView != null) { textView.setVisibility(View.GONE); }
	    }

	    // Album
	    viewHeading = trackInfoView.findViewById(R.id.album_heading);
	    viewLine = trackInfoView.findViewById(R.id.album_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		if (viewHeading != null) { viewHeading.setVisibility(View.VISIBLE); }
		if (viewLine != null) { viewLine.setVisibility(View.VISIBLE); }
		if (textView != null) {
		    textView.setText(trackInfoAlbum);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (viewHeading != null) { viewHeading.setVisibility(View.GONE); }
		if (viewLine != null) { viewLine.setVisibility(View.GONE); }
		if (textView != null) { textView.setVisibility(View.GONE); }
	    }

	    // Year
	    viewHeading = trackInfoView.findViewById(R.id.year_heading);
	    viewLine = trackInfoView.findViewById(R.id.year_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    if (trackInfoYear != null && trackInfoYear.length() > 0) {
		if (viewHeading != null) { viewHeading.setVisibility(View.VISIBLE); }
		if (viewLine != null) { viewLine.setVisibility(View.VISIBLE); }
		if (textView != null) {
		    textView.setText(trackInfoYear);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (viewHeading != null) { viewHeading.setVisibility(View.GONE); }
		if (viewLine != null) { viewLine.setVisibility(View.GONE); }
		if (textView != null) { textView.setVisibility(View.GONE); }
	    }

	    // Shoutcast
	    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		if (viewHeading != null) { viewHeading.setVisibility(View.VISIBLE); }
		if (viewLine != null) { viewLine.setVisibility(View.VISIBLE); }
		if (textView != null) {
		    textView.setText(trackInfoShoutcast);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (viewHeading != null) { viewHeading.setVisibility(View.GONE); }
		if (viewLine != null) { viewLine.setVisibility(View.GONE); }
		if (textView != null) { textView.setVisibility(View.GONE); }
	    }

	    // Description
	    viewHeading = trackInfoView.findViewById(R.id.description_heading);
	    viewLine = trackInfoView.findViewById(R.id.description_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		if (viewHeading != null) { viewHeading.setVisibility(View.VISIBLE); }
		if (viewLine != null) { viewLine.setVisibility(View.VISIBLE); }
		if (textView != null) {
		    textView.setText(trackInfoDescription);
		    textView.setVisibility(View.VISIBLE);

		    // The saved scroll offset is applied only when the description is shown.
		    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			// Posted, so the scroll happens on a later main-loop turn, after the new text is set.
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			    }
			});
		    }
		}
	    } else {
		if (viewHeading != null) { viewHeading.setVisibility(View.GONE); }
		if (viewLine != null) { viewLine.setVisibility(View.GONE); }
		if (textView != null) { textView.setVisibility(View.GONE); }
	    }

	} else if (id == 3) {
	    // Preparing dialog 3 is what starts a fetch, including when a restored dialog is shown
	    // again after recreation. With no item to fetch, the dialog is removed on the next
	    // main-loop turn, with a toast.
	    final AudioItem item = gettingTrackInfoItem;
	    // The error runnable is posted, not run directly, so it does not act while the dialog is
	    // still being prepared.
	    if (item == null) {
		if (mainHandler != null) {
		    mainHandler.post(new Audio337663TrackInfoErrorRunnable(this));
		}
		return;
	    } else {
		// Live streams use a metadata page. A uri that failed last time skips the fetch and shows
		// the dialog with empty metadata.
		if (item.type.isLiveStream()) {
		    if (hasNewBadHtml(item.uri)) {
			gettingTrackInfoItem = item;
			// TrackLoadListenerImpl shows the result. Codes -3 and -1 (no page, unreadable
			// page) remember the URL in lastBadHtml, so hasNewBadHtml skips the fetch next time.
			MetadataFetchTask.ActionCallback listener = new TrackLoadListenerImpl(this, item);
			MetadataFetchTask liveTask = new MetadataFetchTask(listener);
			trackInfoTask = liveTask;
			liveTask.execute(new String[]{item.uri});
		    } else {
			showTrackInfo(item, TrackMetadata.empty());
		    }
		} else {
		    gettingTrackInfoItem = item;
		    // Runs on the main thread. The file's tags fill artist, album and year (blank
		    // without tags); the rest is set as showTrackInfo sets it.
		    TrackInfoListener listener = new TrackInfoListenerImpl(this, item);
		    // Assets are read through a file descriptor opened from the app's assets.
		    if (item.isAsset()) {
			AssetInfoTask assetTask = new AssetInfoTask(listener);
			trackInfoTask = assetTask;
			try {
			    String uri = item.uri;
			    String folder = (playlist != null) ? playlist.folder : null;
			    // Example: folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3"; a null or ""
			    // folder uses the uri alone.
			    String path = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
			    // openFd throws IOException when the asset cannot be opened, which leads to the
			    // fallback below.
			    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			} catch (IOException e) {
			    e.printStackTrace();
			    trackInfoTask = null;
			    gettingTrackInfoItem = null;
			    // The info dialog still opens, with the item's own fields only.
			    if (mainHandler != null) {
				mainHandler.post(new DefaultTrackInfoRunnable(this, item));
			    }
			}
		    } else {
			// Any other track is read from its uri by a StreamMetadataTask, with the same
			// listener.
			StreamMetadataTask streamTask = new StreamMetadataTask(listener);
			trackInfoTask = streamTask;
			streamTask.execute(new String[]{item.uri});
		    }
		}
	    }
	}
    }
    //endregion

    //region helpers

    private static String getEventName() {
	// Always returns "audio_event".
	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for the toast messages.
     */
    private String getRingtoneTypeName(int type) {
	int id;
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
		// Only the three ringtone types are accepted.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	return getString(id);
    }
    private void applyThemeColor(int color) {
	// -1 takes the toolbar theme's text colour; if the theme attribute does not resolve,
	// themeColor keeps its current value.
	if (color == -1) {
	    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (resId != 0) {
		this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
	    }
	} else {
	    this.themeColor = color;
	}

	// Without a resolvable toolbar theme, inactive indicators use the same colour as everything
	// else.
	indicatorColor = this.themeColor;
	int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (resId != 0) {
	    // Otherwise the inactive colour is derived from themeColor through the themed context.
	    indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
	}

	// Buttons and texts take themeColor; the two indicators take indicatorColor until
	// updateShuffleIcon or updateRepeatIcon marks one as active.
	ImageView playView = (ImageView) findViewById(R.id.play);
	if (playView != null) { playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
	ImageView pauseView = (ImageView) findViewById(R.id.pause);
	if (pauseView != null) { pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
	TextView titleView = (TextView) findViewById(R.id.track_title);
	if (titleView != null) { titleView.setTextColor(this.themeColor); }
	TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
	if (timeCurrentView != null) { timeCurrentView.setTextColor(this.themeColor); }
	ImageView prevView = (ImageView) findViewById(R.id.prev);
	if (prevView != null) { prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
	ImageView nextView = (ImageView) findViewById(R.id.next);
	if (nextView != null) { nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
	ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
	// SRC_IN keeps each icon's shape and replaces its colour.
	if (shuffleView != null) { shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN); }
	ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatView != null) { repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN); }
	TextView timeTotalView = (TextView) findViewById(R.id.time_total);
	if (timeTotalView != null) { timeTotalView.setTextColor(this.themeColor); }
    }
    private void startSetRingtoneService(int itemIndex, int type) {
	// Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	// and a phone for ringtones; the first one that fails shows a toast and stops.
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    if (playlist != null) {
		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item != null) {
		    // Live streams cannot become a sound of any type.
		    if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		    }
		    // Notification and alarm sounds are allowed on devices without a phone; ringtones are
		    // not.
		    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		    }
		    // The service receives the item, the playlist folder and the type; its outcome comes
		    // back as a RINGTONE_SET or ERROR broadcast.
		    Intent intent = new Intent(this, SetRingtoneService.class);
		    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
		    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
		    startService(intent);
		} else {
		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else {
	    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
	// Choosing SHUFFLE reshuffles the local list every time, even when it was already shuffled.
	if (playlist != null) {
	    playlist.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
	}
	Playlist servicePlaylist = null;
	if (audioService != null) servicePlaylist = audioService.getPlaylist();
	// The service's playlist gets the same mode when the service holds one.
	if (servicePlaylist != null) {
	    servicePlaylist.shuffleMode = mode;
	    // The service's list is shuffled here only when there is no activity playlist or its
	    // order differs. Otherwise the shuffle at 1925 stands.
	    if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
		servicePlaylist.shuffle();
	    }
	}

	// The icon and the saved preference follow the chosen mode, whether or not a list exists.
	updateShuffleIcon(mode);
	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) { editor.putString("PLAYLIST_MODE", mode.name()); editor.commit(); }
	}
	// Menu choices pass null, so only indicator taps show a toast.
	if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	// SEQUENTIAL draws the shuffle icon in the inactive colour; SHUFFLE keeps the current drawable
	// and tints it with themeColor.
	int iconColor = indicatorColor;
	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
	    // Other values reset the icon and tint it with the inactive colour.
	    switch (mode) {
		case SEQUENTIAL:
		    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    iconColor = indicatorColor;
		    break;
		case SHUFFLE:
		    // An active shuffle uses the theme colour.
		    iconColor = themeColor;
		    break;
		default:
		    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    return;
	    }
	    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
	// Repeat goes to the service through its setter and to the local list's field; the service's
	// playlist object is not set directly here.
	if (audioService != null) { audioService.setRepeatMode(mode); }
	if (playlist != null) { playlist.repeatMode = mode; }

	// Like shuffle, the icon and the saved preference change even without a service or a list.
	updateRepeatIcon(mode);
	SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) { editor.putString("REPEAT_MODE", mode.name()); editor.commit(); }
	}
	if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
	int iconColor = indicatorColor;
	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
	    // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ in
	    // tint.
	    switch (mode) {
		case OFF:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    iconColor = indicatorColor;
		    break;
		case ONE_TRACK:
		    // An active repeat mode is tinted with themeColor, OFF with indicatorColor.
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    iconColor = themeColor;
		    break;
		case ALL_TRACKS:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    iconColor = themeColor;
		    break;
		default:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    return;
	    }
	    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}
    }
    private void setTrackTitle(String trackName) {
	// The text is recorded even when the view is missing, so it is still saved and restored.
	statusText = trackName;
	// The view is cached until onStop or playTrackAt clears it.
	if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
	if (trackTitleView != null) { trackTitleView.setText(trackName); }
    }
    private void setTotalTimeText(String timeText) {
	// Looked up lazily and cached for later calls.
	if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
	if (totalTimeView != null) { totalTimeView.setText(timeText); }
    }
    private void setCurrentTimeText(String timeText) {
	if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
	if (currentTimeView != null) { currentTimeView.setText(timeText); }
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
	// The pause button shows only while the service plays this screen's list; otherwise play
	// shows. Exactly one of the two is visible whenever both exist.
	boolean showPause = isPlaying && isPlayingCurrentPlaylist();

	if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
	if (playButton != null) {
	    // GONE rather than INVISIBLE, so the visible button takes the shared space.
	    if (showPause) { playButton.setVisibility(View.GONE); }
	    else { playButton.setVisibility(View.VISIBLE); }
	}
	if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
	if (pauseButton != null) {
	    if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
	    else { pauseButton.setVisibility(View.GONE); }
	}
    }
    private boolean isPhoneDevice() {
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

	// One click listener serves both buttons, told apart by the button value; dismissal goes to
	// the cancel listener.
	builder.setMessage(message)
	    .setPositiveButton(android.R.string.ok, clickListener)
	    .setNegativeButton(android.R.string.cancel, clickListener)
	    .setOnCancelListener(cancelListener)
	    .create()
	    .show();
    }
    private void showToast(String text) {
	// Empty text shows nothing.
	if (text == null || text.length() <= 0) return;
	// The toast is created once with empty text and reused from then on.
	if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	if (toast == null) return;
	toast.setText(text);
	toast.show();
    }
    private void showRefreshProgress() {
	// Before the menu exists, the request is only remembered; onCreateOptionsMenu shows the
	// spinner later.
	if (refreshMenuItem == null) {
	    refreshProgressPending = true;
	} else {
	    // Expands the refresh item's action view, through the support library's MenuItemCompat.
	    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	    refreshProgressPending = false;
	}
    }
    private void hideRefreshProgress() {
	if (refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	// Cleared even without a menu item, so a spinner asked for earlier is not shown once the work
	// has ended.
	refreshProgressPending = false;
    }
    //endregion
}
