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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and item-context-menu listener. refreshPlaylistView passes
 * this three times to PlaylistAdapter, and every control button wired in onCreate routes to
 * onClick, which tells them apart by view id.
 */
public class Audio337648 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * -1 marks the theme id as not yet chosen; onCreate then asks StationNames for a default. The
     * share paths pass the result to StationNames.getName when no track text is available.
     */
    int themeResId = -1;
    /**
     * These switches decide which entries onCreateItemContextMenu adds and whether
     * onCreateOptionsMenu keeps the share action. onContextItemSelected checks them again before
     * acting, so turning one off removes both the entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Both colors start at the same value and are overwritten by applyThemeColors during onCreate.
     * activeColor tints the controls and enabled mode indicators; inactiveColor tints disabled
     * ones.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Kept so showToast reuses one Toast and replaces its text, instead of creating a new toast
     * for every mode change.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart skips binding when either is set, and onStop unbinds when
     * either is set, so a bind still waiting for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until playerConnection connects and again after onDestroy. onServiceDisconnected only
     * clears serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private ImageButton playButton, pauseButton;
    /**
     * The list the adapter shows. onServiceConnected can replace it with the service's own list
     * object and loadPlaylist with the manager's list, so code must not hold on to an earlier
     * instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation captured at creation; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * These views are looked up lazily. onStop nulls trackTitleView and seekBar so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is not found, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Background color of the control bar, taken from the toolbar text swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    // Toggled by the blinker while playback is paused
    private boolean timeVisible = false;

    /**
     * File name for the shared preferences that hold the repeat and shuffle mode names, read by
     * every instance of this activity. The list scroll index goes to getPreferences instead.
     */
    private static final String PREFERENCES_NAME = "com.pelberix.soundeffects.AudioActivity";

    /**
     * Request codes for the runtime storage permission. They double as pendingRequestCode values,
     * and both setRingtoneWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult matches on it, and its value stays apart from the permission codes 1 to 3.
     */
    private static final int PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills or
     * starts them each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Inflated once when the info dialog is created. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save and applied after the next
     * fill, and each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, set by showTrackInfo and the tag callback. They are saved in
     * onSaveInstanceState and restored in onCreate so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and
     * cleared when the result is shown or the fetch is cancelled. A non-null value in the saved
     * state makes onCreate reload the playlist with a zero age limit.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, if any. The progress dialog's cancel listener and onDestroy cancel
     * it through this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch reported code -3 or -1. isNewBadUrl
     * compares against it to skip a repeat fetch. It is volatile because the fetch callback writes
     * it and other code reads it, possibly on another thread.
     */
    volatile String lastBadUrl;
    private static boolean firstLaunch = true;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * enables the refresh action, the playlist save in onStop and the ad resume in onRestart, and
     * is saved under a literal key.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both a list and a connected service runs the auto-start check
     * and clears this flag, so playback starts at most once per fresh launch.
     */
    private boolean initialLoad;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The menu's refresh entry, or null when the menu does not exist yet or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True when the spinner was requested while refreshItem was null, so onCreateOptionsMenu
     * starts it once the item exists.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * savePreferences writes these three keys to the activity's own preferences. Only the list
     * index is read back here, by refreshPlaylistView.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFERENCES_NAME file that hold enum names; getRepeatMode and getShuffleMode
     * turn them back with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks keep a second onStart from registering it twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private static final String KEY_REFRESH_STATE = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private AudioServiceReceiver audioReceiver;
    /**
     * True while the info dialog is open. It is saved so onCreate can reload the playlist with a
     * zero age limit and onPrepareDialog knows to fill the view.
     */
    boolean showingTrackInfo;
    /**
     * Keys for the track-info state that onSaveInstanceState writes and the start of onCreate
     * reads back.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TAG_TV_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * for the given style name.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    // Playback options
    private PlayerType playerType = PlayerType.STREAM; // Preferred player type (default STREAM)
    /**
     * pendingRequestCode and pendingTrackIndex hold a ringtone request while a settings screen or
     * permission prompt is open. -1 in either means nothing is pending. Every path that ends the
     * request, whether granted, refused or cancelled, resets both to -1.
     */
    private int pendingRequestCode = -1; // Request code for pending file permission request
    private int pendingTrackIndex = -1; // Track position for pending ringtone permission request

    // Caching
    private CacheSession cacheSession;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection and null until it connects. The download and delete actions fall back
     * to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so it is false when the bind could not be made; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    // Timing
    private final Handler handler = new Handler();

    /**
     * Supplies audio_main as this screen's content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, then restores saved state and obtains the playlist. The list is either
     * built at once from resource arrays or requested from the playlist manager, whose answer
     * arrives later through PlaylistManagerReceiver. Services are only bound in onStart, so
     * audioService is still null when this method ends and the auto-start check waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337648_activity_title);

        // The stub becomes the music controls layout. -1 is View.NO_ID, so the inflated root keeps
        // the id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            int musicControlsId = -1;
            stub.setInflatedId(musicControlsId);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached in fields so updatePlayPauseButtons can toggle visibility later without another
        // lookup; a missing view is skipped instead of failing.
        if (playButton == null) {
            int playButtonId = R.id.play;
            playButton = (ImageButton) findViewById(playButtonId);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            int pauseButtonId = R.id.pause;
            pauseButton = (ImageButton) findViewById(pauseButtonId);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all share onClick, which dispatches on the view id.
        int id = R.id.prev;
        ImageButton prev_button = (ImageButton) findViewById(id);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        id = R.id.next;
        ImageButton next_button = (ImageButton) findViewById(id);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        id = R.id.indicator_shuffle;
        ImageButton shuffle_button = (ImageButton) findViewById(id);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }
        id = R.id.indicator_repeat;
        ImageButton repeat_button = (ImageButton) findViewById(id);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        // Assumed present in audio_main. The adapter is attached later by refreshPlaylistView, and
        // playTrack and the receivers call getAdapter on this view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default theme id; the field keeps -1 until then.
        if (themeResId == -1) {
            themeResId = StationNames.getDefaultId(Audio337648.this);
        }

        // restoringTrackInfo is set when a track info request was in flight at save time. It forces the
        // playlist to be reloaded with a zero age limit.
        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the title and the refresh flags. A saved
        // pendingTrack means a fetch was running when the state was saved; the fetch itself is not
        // restarted in this method.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_TAG_TV_LAST_BAD_7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_TAG_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can keep the refresh entry and start the spinner
            // again.
            refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESH_STATE);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch auto-starts playback; a recreated activity never does.
        initialLoad = (savedInstanceState == null);
        // When the playlist manager is not already loading, the expandable check decides the path.
        // Otherwise a load is already running and its broadcast will deliver the list, so no
        // second load is started.
        if (false == Audio337648_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337648_track_types,
                    R.array.Audio337648_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to one day old unless track info is being restored
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;

                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms. The receiver answers
                // PLAYLIST_LOADED with loadPlaylist(false) and PLAYLIST_NOT_LOADED with
                // expandPlaylist, so either way a list eventually reaches the adapter.
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.LOAD", null,
                        this, Audio337648_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337648_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            } else {
                // For non-expandable arrays, the list is built here from the four resource arrays,
                // with the same id that expandPlaylist uses. The stored shuffle and repeat modes
                // are copied in before build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337648/playlist_815366_686137_337648";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio337648_track_files,
                        R.array.Audio337648_track_titles,
                        R.array.Audio337648_track_descriptions,
                        R.array.Audio337648_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Attaches the adapter now. Its auto-start block does nothing yet because
                // audioService is still null.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the expandable flag has no saved value, so it is computed here;
            // after recreation the value restored from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337648_track_types,
                        R.array.Audio337648_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshItem is still null here, so this only sets refreshSpinning, and the spinner
            // appears once the options menu is built.
            if (Audio337648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Capture current rotation for keeping track of when it changes
        int rotation = -1;
        // The rotation is recorded so a later change can be detected; it stays -1 when no display
        // is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        this.rotation = rotation;

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // applies the swatch colors later.
        applyThemeColors(-1);
    }

    ////////////////////////////////////////////////////////////
    // AndromoActivity methods ////////////////////////////////
    ////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a click without a valid row plays nothing.
        if (position >= 0) {
            playTrack(position);

            String info = buildEventName();
            String title = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337648_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * The group id of each entry names the action and the item id carries the track position;
     * onContextItemSelected reads both back. Example: the alarm entry of row 4 arrives there as
     * group 3, item 4. A position outside the playlist gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasTelephony reports as having a
            // phone radio; the other entries do not depend on it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action and the item id into a track position. Cases that end in
     * break still reach the final return true after the switch, so only the default case and an
     * item id of -1 hand the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = null;

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm share one path. Without the write-settings
                // grant, which can only be missing from API 23, the user is sent to the settings
                // screen first and onActivityResult resumes the request. Otherwise the storage
                // permission step runs at once.
                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case 2:  // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case 3:  // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                        return true;
                    }
                    break;

                // Share describes the row through buildNowPlayingText. When that yields nothing,
                // the text falls back to listening_to with the station name. A missing playlist or
                // item shows a toast and sends nothing.
                case 4: {  // Share
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, themeResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                }
                break;

                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO picks up pendingTrack and starts the matching fetch.
                case 6: {  // Track info
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.type.isLiveStream()) {
                                pendingTrack = item;

                                // Show indeterminate progress dialog and start metadata update services
                                showDialog(DIALOG_GET_TRACK_INFO);
                            } else {
                                pendingTrack = item;

                                // Show indeterminate progress dialog and start metadata update services
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                }
                return true;

                // Accepted only for cacheable, non-live items. A bound cache service downloads
                // directly; otherwise the same request goes to AudioCacheService as a DOWNLOAD
                // intent whose AUTOPLAY extra mirrors the last download argument, true here and
                // false in the plain download case.
                case 11:  // Download to cache and play
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && false == item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            String info = buildEventName();
                            String title = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case 12:  // Download to cache
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && false == item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound service; without it the case breaks to the generic
                // true result.
                case 13:  // Cancel caching
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;

                // Previous and next entries carry the target position as item id, so both just
                // play that row.
                case 14:  // Previous
                case 15:  // Next
                    playTrack(position);
                    String info = buildEventName();
                    String title = getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service holds this same list and the row is its
                // current track. Both clear the start position and auto-play before sending the
                // action as a service start intent.
                case 16:  // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // Rewinds a cached item. For the current track of this list, the service also
                // seeks to 0; any other row only has its stored cache position zeroed, which needs
                // the cache service. The adapter is refreshed so the row shows the new position.
                case 18: {  // Reset cached item
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                }

                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                case 19:  // Delete cached file
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh entries by their flags, and
     * stores refreshItem so the spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If a spin was requested before the menu existed, it starts now; startRefreshAnimation
        // then sees refreshItem and clears refreshSpinning.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // With refreshItem cleared, later start and stop calls only change refreshSpinning.
            refreshItem = null;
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
     * Handles the menu's own entries and passes anything unhandled to the superclass. The shuffle
     * entries change the mode but leave handled false, so the superclass is still called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before the playlist is rebuilt, so refreshPlaylistView can
            // scroll back to it when the expanded list arrives.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                String info = buildEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Repeat entries need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Prefers the service's now-playing text when the service has a track; a text equal to
            // the no_track string counts as empty. The current item's URI is appended when it
            // shares with its URI. Without a service track, the activity list's current item is
            // described instead, and if all of this is empty the station-name text is used.
            case R.id.share: {
                String nowPlaying = "";
                AudioItem item = null;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.shareWithUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            handled = true;
            break;

            // Stop is sent only when a service is bound, but the entry counts as handled either
            // way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Each time the menu is shown, this checks the submenu entry that matches the stored mode, so
     * the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                item = submenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ////////////////////////////////////////////////////////////
    // Android lifecycle methods ///////////////////////////
    ////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs on return from the system write-settings screen. If the grant is now present and a
        // request is pending, the storage permission step continues with the saved type and track;
        // if the grant is still missing, the pending request is dropped.
        if (requestCode == PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent = null;

                    // The service gets this list and is asked to play its current index, or index
                    // 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String info = buildEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
    }

    /**
     * Builds the two managed dialogs. onPrepareDialog fills or starts them each time showDialog is
     * called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info view is kept in trackInfoView for onPrepareDialog. OK and cancel both clear
            // showingTrackInfo, so onSaveInstanceState stops recording the dialog as open.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running fetch and forgets the item.
            // removeDialog discards the dialog, so the next request creates a fresh one.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels an unfinished info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Runs on every showDialog call. For the info dialog it copies the stored texts into the view;
     * for the progress dialog it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The view is only filled while showingTrackInfo is set. Each optional field shows its
            // heading, divider line and text when its value is non-empty, and hides all three
            // otherwise. An empty title shows track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View view = null;
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            title.setText(trackInfoTitle);
                        }
                    }
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.artist_text);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        view = trackInfoView.findViewById(R.id.album_heading);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        view = trackInfoView.findViewById(R.id.album_heading);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.album_text);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        view = trackInfoView.findViewById(R.id.year_heading);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        view = trackInfoView.findViewById(R.id.year_heading);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.year_text);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        view = trackInfoView.findViewById(R.id.description_heading);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null) view.setVisibility(View.VISIBLE);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Posting delays the scroll until the dialog has been laid out, so the
                            // restored offset can be reached. The offset is only applied when a
                            // description is shown.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        view = trackInfoView.findViewById(R.id.description_heading);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null) view.setVisibility(View.GONE);
                        view = trackInfoView.findViewById(R.id.description_text);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the fetch for pendingTrack. Live streams query stream metadata unless their
            // URI is the last one that failed; other items read file tags from an asset or a
            // stream URL. Results come back through callbacks that switch to DIALOG_TRACK_INFO,
            // while the live-stream error callback only records lastBadUrl.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadUrl skips the metadata fetch, and the dialog opens
                        // at once with empty metadata, so only the item title and description are
                        // shown.
                        if (isNewBadUrl(item.uri)) {
                            pendingTrack = item;
                            MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback() {
                                public void onResult(TrackMetadata metadata) {
                                    // presentTrackInfo clears the pending fields and posts the
                                    // dialog switch to the handler.
                                    presentTrackInfo(item, metadata);
                                }

                                public void onError(String url, int code) {
                                    // Codes -3 and -1 (no page, unreadable page) record the URL,
                                    // so the next info request for it takes the shortcut above.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = item.uri;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            String[] input = new String[1];
                            input[0] = item.uri;
                            // The task receives a one-element array holding the stream URI.
                            task.execute(input);
                        } else {
                            presentTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;

                        TrackInfoListener callback = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as presentTrackInfo
                                // sets it.
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                showTrackInfo(item, TrackMetadata.empty());
                                // showTrackInfo has just blanked artist, album and year, so the
                                // tag values must be assigned after it to survive.
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                // showDialog triggers onPrepareDialog, which copies these values
                                // into the view.
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets live under the playlist folder when one is set. Example: folder
                        // sounds and URI rain.mp3 open sounds/rain.mp3; a null or empty folder
                        // leaves the URI unchanged.
                        if (item.isAsset()) {
                            // Asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                String assetPath = item.uri;
                                String directory = (playlist != null) ? playlist.folder : null;

                                if (directory != null && !"".equals(directory)) {
                                    assetPath = directory + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                                AssetFileDescriptor[] input = new AssetFileDescriptor[1];
                                input[0] = assetFD;
                                task.execute(input);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                final AudioItem item2 = item;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            TrackMetadata metadata = TrackMetadata.empty();
                                            showTrackInfo(item2, metadata);

                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Stream URL
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            String[] input = new String[1];
                            input[0] = item.uri;
                            task.execute(input);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_* constant passed to requestPermissions.
        // pendingTrackIndex carries the track position to set. An empty result array means the
        // request was cancelled.
        switch (requestCode) {
            // Only grantResults[0] is checked because each request asks for the single storage
            // permission. The track comes from pendingTrackIndex, which was stored when the
            // request was made.
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writes the scroll index and the playlist's player state and current index each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingConfig = false;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info state, refresh flags, expandable flag and title text for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is saved only while a fetch is running; its presence makes the recreated
        // activity reload the playlist with a zero age limit.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(KEY_TAG_GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(KEY_TAG_TV_LAST_BAD_7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_STATE, refreshSpinning);
        savedInstanceState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        // This literal key must match the one read in onCreate.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Loads the player type, binds the player and cache services, registers the three receivers
     * and refreshes the seek bar. onStop reverses each step, so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service and attach broadcast receivers
        if (serviceBound == false && bindRequested == false) {
            // bindRequested is set before binding, so a second onStart that arrives before
            // onServiceConnected does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (cacheBound == false) {
            // cacheBound takes bindService's result. A false result leaves cacheService null, and
            // the cache actions then use intents instead.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter's actions match the branches of AudioServiceReceiver.onReceive, so a new
        // action has to be added in both places.
        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Create and register ringtone receiver
        if (null == ringtoneReceiver) {
            // Registers for the RINGTONE_SET and ERROR broadcasts named after SetRingtoneService,
            // which setRingtone starts.
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register playlist receiver
        if (null == playlistReceiver) {
            // These five actions are the ones PlaylistManagerReceiver tells apart.
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels background cache work, unbinds both services and
     * unregisters each receiver that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is still saving, so two saves to the same file do not start at
        // once.
        if (playlistExpandable) {
            if (false == Audio337648_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stop and release any running cache tasks
        if (cacheTask != null) {
            // Cancelling stops the pass between rows and keeps onPostExecute from redrawing the
            // list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service and unregister receivers
        if (serviceBound || bindRequested) {
            // Unbinding happens after a successful connect and also for a bind still pending.
            unbindService(playerConnection);
            // Unbinding drops the binding but leaves audioService set; onDestroy clears it.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != audioReceiver) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stopping the blinker makes the time visible again. The title view and seek bar are
        // dropped, so the next updateSeekBar looks them up again and, with trackTitleView null,
        // reloads the title from the service.
        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        // This also clears refreshSpinning, so a spin requested before the menu existed is
        // dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchForTextColor, int swatchForAllChildrenColor) {
        // A text swatch of -1 leaves the control bar's background alone; any other value becomes
        // that background. The children's color goes to applyThemeColors, where -1 again means the
        // toolbar theme's text color.
        if (swatchForTextColor != -1) {
            swatchColor = swatchForTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(swatchForAllChildrenColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Package-private methods
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Fills the info texts from the item and, for live streams, from stream metadata. With
        // metadata, the song title goes two line separators below the item title: item Rain Radio
        // and song Storm give Rain Radio, a blank line, then Storm. Null metadata or the
        // TrackMetadata.empty() instance gives only the item title and an empty stream block.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 is shown as offline; any other value is shown as online.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
            String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
            String max = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
            // The stream block has five lines: status, current and unique listeners, peak, maximum
            // and bitrate.
            trackInfoShoutcast = status + nl + current + nl + peak + nl + max + nl + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here; the file-tag callback sets them
        // afterwards when it has tags.
        trackInfoArtist = "";
        trackInfoAlbum = "";

        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Private methods

    // Clears the pending request and shows the track info dialog on the UI thread
    private void presentTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the pending fields at once on the calling thread. The dialog work is posted to
        // handler, which was created with the activity on its main thread, so the view changes run
        // there.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Picks the repeat icon and final tint for a mode: OFF gets the plain icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int tintedResId = -1;
            switch (repeat) {
                case OFF:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    tintedResId = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    tintedResId = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    tintedResId = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    // The default case tints and returns early, skipping the shared tint below.
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tintedResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity list and the indicator, then stores its
     * name in PREFERENCES_NAME so the next getRepeatMode returns it. commit writes synchronously.
     * A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in inactiveColor; SHUFFLE keeps the current icon and
     * only changes the tint to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int tintedResId = -1;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    tintedResId = inactiveColor;
                    break;
                case SHUFFLE:
                    tintedResId = activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(tintedResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the activity list at once. The service's list is shuffled only when its
     * order differs from the activity list, for example when onServiceConnected made both fields
     * one object, so a second shuffle is skipped. The mode name is then stored for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean equal = ((playlist == null) ? false : serviceList.hasSameOrder(playlist));
                if (!equal) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then reused, so repeated messages update that
     * single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the playlist file. A bare list with this screen's id and stored modes is placed in the
     * manager's static slot first. The receiver's PLAYLIST_EXPANDED branch later adopts the result
     * and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio337648_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337648/playlist_815366_686137_337648";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337648_PlaylistManager.setCurrentPlaylist(builder.build());

        // Playlist
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337648_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337648_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337648_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337648_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337648_playlist.json");
        // The expanded list goes to the same file name that the LOAD request in onCreate reads, so
        // a later launch can reuse it within the one-day limit.
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on first use and afterwards only swaps its list, then scrolls back to
     * the saved index. It returns at once when there is no recycler view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337648));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from
        // PREFERENCES_NAME. The scroll index comes from savePreferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Index 0, the top, when nothing was saved.
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-start check for a fresh launch once a service is connected: track 0 plays when the
        // service is stopped, or when it is paused on a different list. A service paused on this
        // same list keeps its track and position.
        if (initialLoad && playlist != null && audioService != null) {
            // Auto-start the playlist on first load
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && false == samePlaylist)) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * The stored name wins. The playlist, service and OFF fallbacks apply only when
     * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for the shuffle mode, defaulting to SEQUENTIAL when nothing
     * is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row; -1, returned when no row is completely visible, becomes
     * 0. Nothing is written before the layout manager exists, not even the player state.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This means the service holds the same list, whatever its playback state. It is not a check
     * that audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the row current in the activity list. When the adapter has an item there and a service
     * is bound, it hands the list to the service and sends a play intent for that index with
     * auto-play off. Example: position 2 sends TRACK_INDEX 2 and leaves row 2 current.
     */
    private void playTrack(int selectedPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedPosition);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The selection comes from the adapter, which the cast assumes is a PlaylistAdapter.
        AudioItem selection = (adapter != null) ?
                (AudioItem) ((PlaylistAdapter) adapter).getItem(selectedPosition) : null;

        if (selection != null && audioService != null) {
            // Hand the playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", selectedPosition);
            startService(intent);

            // Nulling the cached title view makes the next updateSeekBar fetch the new track's
            // title from the service.
            trackTitleView = null;
            // When serviceBound is false, the same play intent is used to bind again; otherwise
            // the seek bar is refreshed at once.
            if (false == serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Gives the service the given playlist, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service the given list when it holds the same list, keeping the service's
        // current track selected. If the service's list is neither the activity's current list nor
        // the same list as the given one, the method returns without touching the service. The
        // track is found first by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isEquivalentTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service is at index 3 on item X and the new list holds X at
                    // index 5, so index becomes 5 and that row is made current.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // holds any list, even when the index was left alone.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list here even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Retints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the activity's list to the playlist file. The list travels through the manager's
     * static current-playlist slot, not the intent, so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.SAVE",
                null, this, Audio337648_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337648_playlist.json");
        Audio337648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text such as "Rain (Nature, Storms)" from title, artist and album, skipping
     * missing parts. URL items also get their URI. With no title, the URI alone is used. The
     * result goes through the listening_to format, or is empty when there is no text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Example: title Wind with only album Outdoors gives Wind (Outdoors); if the item shares
        // with its URI, a space and the URI follow. The whole text is then formatted with
        // listening_to.
        String text = "";

        if (item != null && item.title != null &&
                item.title.length() > 0) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistPresent = (artist != null && artist.length() > 0);
            boolean albumPresent = (album != null && album.length() > 0);
            boolean yearPresent = (year != null && year.length() > 0);
            if (artistPresent || albumPresent || yearPresent) {
                text += " (";
                if (artistPresent) {
                    text += artist;
                    if (albumPresent) text += ", " + album;
                    if (yearPresent) text += ", " + year;
                } else if (albumPresent) {
                    text += album;
                    if (yearPresent) text += ", " + year;
                } else if (yearPresent) {
                    text += year;
                }
                text += ")";
            }
            if (item.shareWithUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            text = item.uri;
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Service connection callback used to bind to audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the seek bar and blinks the time if the
        // service is paused on this list. It then reconciles the two lists, runs the fresh-launch
        // auto-start and retints the indicators.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
                startBlinking();
            }

            // Update current playlist in the event it has changed
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's list object rather than its own. This keeps the service's current
                    // index and shuffle order, which the adapter then shows.
                    boolean updateServiceTracks = playlist.isSameAs(serviceList);
                    if (updateServiceTracks) {
                        playlist = serviceList;
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // On a fresh start, track 0 is played once the service is connected, under the same
                // conditions as in refreshPlaylistView. initialLoad is then cleared so a later
                // reconnect does not restart playback.
                if (initialLoad) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && false == samePlaylist)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Service connection callback used to bind to cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads this screen's cache index file into the service as soon as it connects.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio337648_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the session; cacheService itself keeps its reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Task to synchronize the cache with playlist contents and selected track
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio337648 activity;

        /**
         * Redraws the list only when the background pass changed some cache entry and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            boolean updatePlaylist = (false == isCancelled() && dirty && activity.recyclerView != null);
            if (updatePlaylist) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles cache entries with the playlist on a background thread. With a player
         * service, each row's cached flag is checked against its file, queued rows download when
         * auto-download is on, and playing or streaming marks follow the service's current item.
         * Without a service only the cached flags are checked. The result reports whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist local = activity.playlist;
            boolean dirty = false;

            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result stays false.
            if (local == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selection;
                    // When the service plays another list, the selection is AudioItem.empty() and
                    // samePlaylist is false, so no row gets a playback state below.
                    if (samePlaylist) {
                        selection = activity.audioService.getCurrentItem();
                    } else {
                        selection = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            boolean selected = item.matches(selection);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // A cached mark survives only when caching is enabled and the
                                    // file exists, so turning caching off clears the mark on each
                                    // listed row during the next pass.
                                    boolean exists = (cacheEnabled && Audio337648.isCached(activity, key));
                                    if (!exists) {
                                        activity.cacheService.setCached(key, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows download only when they are cacheable and not live,
                                // with auto-play off.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && false == item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item on this list becomes STOPPED.
                                    if (!samePlaylist || !selected) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The selected row takes STREAMING or PLAYING from the service while
                            // it plays and PAUSED while it is paused. In any other state the loop
                            // continues without marking a change.
                            if (samePlaylist && selected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the cached flags are checked against the files.
                    int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)
                                    && activity.cacheService.getItem(key).cached
                                    && !(cacheEnabled && Audio337648.isCached(activity, key))) {
                                activity.cacheService.setCached(key, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask result, which onPostExecute casts back.
            return new Boolean(dirty);
        }
    }

    // Check whether the URL differs from the last one that failed
    private boolean isNewBadUrl(String url) {
        // True for a non-null URI that differs from lastBadUrl. A null URI gives false, which
        // sends a live item without a URI straight to the empty-metadata dialog.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Assumes a phone radio when the TelephonyManager service is unavailable; only PHONE_TYPE_NONE
     * counts as having none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M); earlier versions report it as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Stores the request, then asks the user whether to open the system write-settings screen. OK
     * starts that screen for result, so onActivityResult resumes the request; cancel, the back key
     * or any other button clears it.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open permissions settings
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this application.
                                intent.setData(Uri.parse(
                                        "package:com.pelberix.soundeffects"));
                                startActivityForResult(intent,
                                        PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear any pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancel =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Clear any pending permission request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancel);
    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE before setRingtone runs. Without it, a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
     * request under the same code. With it, the sound is set at once and the request is cleared.
     */
    private void setRingtoneWithPermission(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean requreRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is true when the user refused before but can
            // still be asked, so the explanation comes before the system prompt.
            if (requreRationale) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed, so the
                                        // prompt uses whatever request is pending at that moment.
                                        ActivityCompat.requestPermissions(Audio337648.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear any pending permission request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancel =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Clear any pending permission request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // A code other than the three PERMISSION_* values sets nothing but still clears the
            // pending request.
            switch (request) {
                case PERMISSION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear any pending permission request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for the ringtone type only, that the device has a
     * phone radio. The first failing check shows its toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int position, final int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (false == item.type.isLiveStream()) {
                        boolean hasTelephony = true;
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            hasTelephony = hasTelephony();
                        }

                        if (hasTelephony) {
                            final Context context = this;
                            Intent intent = new Intent(
                                    context, SetRingtoneService.class);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // A color of -1 takes the colors from the toolbar theme
    private void applyThemeColors(int swatchForAllChildrenColor) {
        // With -1, the active color comes from the toolbar theme's text color, and it stays
        // unchanged if that theme cannot be resolved. The inactive color is derived from it
        // through the theme, or equals it without one. Mode indicators get the inactive color
        // here, and updateModeIndicators later retints them by mode.
        if (swatchForAllChildrenColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                swatchForAllChildrenColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                activeColor = swatchForAllChildrenColor;
            }
        } else {
            activeColor = swatchForAllChildrenColor;
        }

        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }

        int id = R.id.play;
        ImageView playImage = (ImageView) findViewById(id);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        id = R.id.pause;
        ImageView pauseImage = (ImageView) findViewById(id);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.track_title;
        TextView trackTitle = (TextView) findViewById(id);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        id = R.id.time_current;
        TextView timeCurrent = (TextView) findViewById(id);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        id = R.id.prev;
        ImageView prevImage = (ImageView) findViewById(id);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.next;
        ImageView nextImage = (ImageView) findViewById(id);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.indicator_shuffle;
        ImageView shuffleImage = (ImageView) findViewById(id);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.indicator_repeat;
        ImageView repeatImage = (ImageView) findViewById(id);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.time_total;
        TextView timeTotal = (TextView) findViewById(id);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Names the ringtone type for toasts. Any type other than the three RingtoneManager ones
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    // Without a refresh item yet, remember to start the animation once the menu exists
    private void startRefreshAnimation() {
        // When the menu item exists, its action view is expanded and nothing is left pending.
        // refreshSpinning therefore means a start still owed to the menu, not that the spinner is
        // running.
        boolean spinning;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /**
     * Collapses the action view when the item exists, and clears the pending flag in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Shows pause only while playing and while the service holds this list, and play otherwise.
     * Once both views are found, exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentList = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            int playButtonId = R.id.play;
            playButton = (ImageButton) findViewById(playButtonId);
        }
        if (playButton != null) {
            if (currentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            int pauseButtonId = R.id.pause;
            pauseButton = (ImageButton) findViewById(pauseButtonId);
        }
        if (pauseButton != null) {
            if (currentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. The bar is enabled only
     * when a service holds this list: its range is the track duration, position -1 counts as 0:00,
     * and while playing seekBarUpdater is scheduled one second ahead. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the cached view was
                    // dropped, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // With no track, the bar stays enabled at 0.
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still holds this list, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause follow the service's playing flag each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if it was dropped.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time label is forced visible because the blinker may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of these setters looks its view up lazily and skips silently when the layout has none.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when no title view
     * exists.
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

    // Audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this activity's list, so playback of a
         * different list never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, or valueOf throws. After any state
                // the rows are redrawn so their playback marks follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // zeroes both progress and time.
                    case Preparing:
                        // Update the current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear seek bar progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset current time
                        setCurrentTime("0:00");

                        break;

                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing goes through updateSeekBar, which sets the range and restarts the
                    // one-second updates.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the title is not
                // already no_track, the new text becomes a blank, which keeps the title as the
                // Stopped branch left it. Example: text Rain that arrives after a stop leaves the
                // title blank.
                String title = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                if (title == null ||
                        title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String error = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Cache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Ringtone service broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManager service broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager. A loaded or expanded list is adopted, a missing saved
         * list triggers a rebuild, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update current playlist in the event it has changed
                loadPlaylist(false);
            } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build and save a new one
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update current playlist in the event it has changed
                loadPlaylist(true);

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle error returned by playlist manager
                String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Adopts the manager's current list, reapplies the stored modes, syncs the list into the
         * service and redraws. A loaded list, unlike an expanded one, is saved back, gets its seek
         * bar refreshed and resumes blinking when the service is paused on it.
         */
        private void loadPlaylist(boolean expanded) {
            // This is computed against the list held before the new one is adopted below. It is
            // true when no service is bound, when the service has no list, or when the service's
            // list is the same list as the old one.
            boolean sameTracks = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
            // Modes come from preferences and override whatever the manager's list carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist currentPlaylist = Audio337648_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);

                refreshPlaylistView();

                updateModeIndicators();

                if (!expanded) {
                    savePlaylist();
                }

                // sameTracks is false whenever audioService is null, so this call only runs with a
                // service present. It is true when the service has no list or its list isSameAs
                // the list held before adoption.
                if (sameTracks) {
                    // Update audio service tracks
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                if (!expanded) {
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // Timers //////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the label between visible and invisible; timeVisible holds the state the
        // next tick applies.
        public void run() {
            if (null != currentTimeView) {
                int visibility = timeVisible ?
                        View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        // Refreshes the bar and time from the service, showing -1 as 0:00. It reposts itself one
        // second later only while the service plays, so pausing or stopping ends the loop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the service's
     * cache path for that URI. It is static and takes the activity as argument; CacheSyncTask
     * calls it from its background thread.
     */
    private static boolean isCached(Audio337648 activity, String uri) {
        boolean cacheExists = (activity.cacheService != null &&
                uri != null && uri.length() > 0 &&
                new File(
                        activity.cacheService.getCacheFilePath(uri)).exists());
        return cacheExists;
    }
}
