/*
 * Runs one audio playlist screen: it gets a playlist, lists it in a RecyclerView, sends playback
 * requests to a bound AudioService and mirrors that service's broadcasts in a control bar. An
 * expandable playlist arrives asynchronously from Audio337647_PlaylistManager, whose broadcasts
 * swap it into the adapter and the service; otherwise onCreate builds it from resource arrays.
 * onStart binds the player and cache services and registers the receivers, and onStop undoes each
 * binding and registration. Row context actions set ringtones after permission checks, manage
 * cached downloads, or fetch metadata into a dialog. Shuffle and repeat modes persist in shared
 * preferences.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own adapter click listener, context-menu listener and button click listener,
 * so onItemClick, onCreateItemContextMenu and onClick receive the events from the list rows and
 * from every control-bar button.
 */
public class Audio337647 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
  /**
   * setShuffleMode and setRepeatMode write this preferences file, and getPlaylistMode and
   * getRepeatMode read it. Modes are stored as enum constant names, so renaming a constant makes
   * valueOf throw on a value saved earlier.
   */
  private static final String PREFERENCE_FILE_KEY = "com.pelberix.soundeffects.AudioActivity";
  private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
  
  /**
   * These three keys go to getPreferences, the activity's own private file, not the
   * PREFERENCE_FILE_KEY file. saveListState writes all three on every pause, and
   * setupRecyclerAdapter reads back the list index to restore the scroll position.
   */
  private static final String LIST_INDEX_PREFERENCE = "listIndex";
  private static final String PLAYLIST_STATE_PREFERENCE = "playerState";
  private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
  
  /**
   * Bundle keys for the track-info dialog's contents, so a dialog that is open across a
   * configuration change can be refilled by onPrepareDialog from the restored fields.
   */
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  /**
   * Package-visible, unlike its neighbours. onSaveInstanceState stores under it the item whose
   * metadata is still being fetched, and onCreate treats the presence of that item as a fetch in
   * progress.
   */
  static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Carries refreshInProgress: a refresh progress display that was requested before the options
   * menu existed, which onCreateOptionsMenu then shows by calling setRefreshProgress.
   */
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  
  /**
   * Ids for the showDialog and onCreateDialog mechanism; onCreateDialog builds each dialog and
   * onPrepareDialog refills it every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO_ID = 2;
  private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
  
  /**
   * These request codes are also the pendingType values and the codes passed to
   * requestPermissions, so onRequestPermissionsResult can map a permission result straight back to
   * a ringtone type.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult checks for it and then
   * retries saveWithPermission with the stored pendingType and pendingPosition.
   */
  private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
  
  /**
   * The group id of a context menu item names the action, while its item id carries the playlist
   * index; onContextItemSelected switches on the group.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_QUEUE = 11;
  private static final int MENU_GROUP_CACHE = 12;
  private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
  
  private static boolean enabled = true;
  
  /**
   * Static, so every instance of this activity shares it; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  
  /**
   * Set from the toolbar palette in onToolbarSwatchReady and painted onto the control bar
   * background.
   */
  private int toolbarColor;
  
  /**
   * Last text given to setTrackTitle. It survives recreation through the saved state, and the
   * Stopped handling compares it with no_track to decide whether to blank the title.
   */
  private String statusText;
  
  /**
   * Set when playerConnection connects and cleared in onDestroy. The bind completes asynchronously
   * after onStart, so playback paths check it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  
  /**
   * True from a successful bindService in onStart until onStop or a disconnect; it stops onStart
   * from binding the cache service a second time.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Background pass that reconciles cache records with the files and the playback state; onStop
   * cancels it and clears the field.
   */
  private CacheSyncTask syncTask;

  /**
   * Root of the inflated track-info layout, created in onCreateDialog and read by onPrepareDialog
   * to fill it and by onSaveInstanceState to get the scroll position.
   */
  private View trackInfoView;
  /**
   * Track-info dialog state, filled by showTrackInfo or the file-tag listener, saved and restored
   * through the bundle, and rendered by onPrepareDialog. An empty or null artist, album, year,
   * statistics or description hides that section; an empty title shows track_has_no_title instead.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem is the item whose metadata is being fetched and pendingTask the task fetching it;
   * both are cleared when the result arrives, when the progress dialog is cancelled, and in
   * onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;

  /**
   * Written by the stream metadata error callback with the URL whose page failed, so
   * isNewErrorHtml skips that URL next time; volatile makes the write visible across threads.
   */
  volatile String lastBadHtml;
  
  /**
   * True when the playlist goes through Audio337647_PlaylistManager instead of being built from
   * resources; it decides whether onStop saves the playlist and whether onRestart resumes ads.
   */
  private boolean playlistExpandable;
  
  /**
   * True only after an onCreate without saved state. Whichever of setupRecyclerAdapter or
   * playerConnection first runs with both the playlist and the service ready may auto-play track
   * 0, and then clears it.
   */
  private boolean initialLoad;
  
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * The refresh action from the options menu, or null when needRefreshAction is false; expanding
   * its action view is how refresh progress appears.
   */
  private MenuItem refreshMenuItem;
  /**
   * refreshInProgress means progress was requested while refreshMenuItem did not exist yet;
   * needRefreshAction decides whether the menu keeps the refresh item at all.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog's contents should be shown; its OK button and cancel clear
   * it, and it is saved so the contents come back after recreation.
   */
  boolean showingTrackInfo;
  
  /**
   * The screen's playlist, null until onCreate or a manager broadcast supplies one.
   * playerConnection may replace it with what the service returns for the same playlist, and
   * manager broadcasts replace it with the loaded one.
   */
  private Playlist playlist;
  
  private CacheSession cacheStatusListener;
  
  /**
   * Station used for the fallback share text; -1 means unset, so onCreate takes
   * StationNames.getDefaultId.
   */
  int stationIndex = -1;

  /**
   * Permission flow state: the request type and playlist index waiting for a grant. Both are -1
   * when nothing waits, and the paths that finish or give up reset both.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * One reused toast, so a quick run of mode changes replaces the text instead of queuing a toast
   * per tap.
   */
  private Toast toast = null;
  /**
   * baseColor tints the playback controls and active indicators, accentColor the inactive
   * indicators; applyToolbarColors recomputes both.
   */
  private int baseColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * serviceBound becomes true only when playerConnection connects, while bindRequested marks a
   * bind in flight, so onStart does not bind twice and onStop still unbinds a bind that has not
   * connected yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Play and pause swap visibility in updatePlayPauseButtons, which looks them up again if either
   * field is null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Cached lazily by the text helpers. onStop nulls seekBar and trackTitleView so later calls find
   * the views again, and refreshSeekBar looks the seek bar up on every call.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Flip-flop state for blinkTimer: each tick shows or hides the current time according to it and
   * then inverts it.
   */
  private boolean blinkVisible = false;
  
  /**
   * Created with the activity on the main thread; showTrackInfo and the asset error path post to
   * it so dialog and view work runs on the UI thread.
   */
  private final Handler handler = new Handler();
  
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  
  /**
   * Lowercases "Audio" and appends the suffix, giving "audio_event".
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type constant to its display string for the error toasts; any other
   * value throws IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName = null;
    int ringtoneTypeId = 0;
    
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        ringtoneTypeId = R.string.ringtone;
        
        break;
      }
      
      case RingtoneManager.TYPE_NOTIFICATION: {
        ringtoneTypeId = R.string.notification_sound;
        
        break;
      }
      
      case RingtoneManager.TYPE_ALARM: {
        ringtoneTypeId = R.string.alarm_sound;
        
        break;
      }
      
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    
    ringtoneTypeName = getString(ringtoneTypeId);
    
    return ringtoneTypeName;
  }
  
  /**
   * Builds "title (artist, album, year)" using only the parts that are present, then appends the
   * URL when the item asks for it. For example, "Rain" with artist "A", no album and year "1999"
   * gives "Rain (A, 1999)". An item with no title gives its URL instead. The result is wrapped in the
   * listening_to string, or empty when there is nothing to wrap, as for a null item.
   */
  private String getTrackDescription(AudioItem item) {
    String trackDescription = "";
    
    if (item != null) {      
      String title = item.title;
      
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        
        boolean needParen = hasArtist || hasAlbum || hasYear;
        
        if (needParen) {
          String titleWithDetails = null;
          
          String titlePrefix = title + " (";
          
          if (hasArtist) {
            titleWithDetails = titlePrefix + artist;
            
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            
            if (hasYear) {
              titleWithDetails += ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              titleWithDetails = titlePrefix + album;
              
              if (hasYear) {
                titleWithDetails += ", " + year;
              }
            }
            else {
              if (hasYear) {
                titleWithDetails = titlePrefix + year;
              }
              else {
                titleWithDetails = titlePrefix;
              }
            }
          }
          
          titleWithDetails += ")";
          
          title = titleWithDetails;
        }
        
        if (item.shareWithUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          
          title += item.uri;
        }
        
        trackDescription = title;
      }
      else {
        String url = item.uri;
        
        if ((url != null) && (url.length() > 0)) {
          trackDescription = item.uri;
        }
      }
    }
    
    // Wrapping happens only for non-empty text, so callers test for an empty result to pick their
    // own fallback, as both share actions do with the station name.
    if (trackDescription.length() > 0) {
      trackDescription = getString(R.string.listening_to, trackDescription);
    }
    
    return trackDescription;
  }
  
  /**
   * The type and title strings feed the base class's analytics hooks.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    String type = "Audio";
    
    return type;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    String title = null;
    
    title = getString(R.string.Audio337647_activity_title);
    
    return title;
  }
  
  /**
   * Reads the parent class names from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    String[] array = res.getStringArray(R.array.activity_000_classes);
    
    return array;
  }
  
  @Override
  protected boolean isParentReachable() {
    boolean connected = activityHelper.isReachable(this, "material");
    
    return connected;
  }
  
  /**
   * A palette of -1 means no swatch, so the control bar keeps its background; the text color is
   * applied either way, and applyToolbarColors treats -1 as a request to resolve it from the
   * theme.
   */
  @Override
  protected void onToolbarSwatchReady(int palette, int textColor) {
    if (palette != -1) {      
      toolbarColor = palette;
      
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    
    applyToolbarColors(textColor);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Empty body with no super call, so nothing runs here when the user leaves the screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Inflates the control bar, wires the buttons, restores saved UI state and then gets a playlist
   * in one of three ways: wait for a load the manager is already running, start a LOAD of the
   * saved JSON for an expandable playlist, or build it directly from resource arrays and attach
   * the adapter. The two asynchronous routes finish in PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio337647_activity_title);
    
    // The control bar is a ViewStub replaced by the music_controls layout;
    // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout, which
    // onToolbarSwatchReady looks up.
    ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
    
    if (controlViewStub != null) {
      controlViewStub.setLayoutResource(R.layout.music_controls);
      
      controlViewStub.setInflatedId(View.NO_ID);
      
      View controlInflatedView = controlViewStub.inflate();
      
      if (controlInflatedView == null) {
        controlViewStub.setVisibility(View.GONE);
      }
    }
    
    playButton = (ImageButton) findViewById(R.id.play);
    
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    pauseButton = (ImageButton) findViewById(R.id.pause);
    
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    
    ImageButton next = (ImageButton) findViewById(R.id.next);
    
    if (next != null) {
      next.setOnClickListener(this);
    }
    
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    
    // Unlike the buttons, the recycler view is used without a null check, so the audio_main layout
    // must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);      
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // stationIndex starts at -1 on each new instance, so the default station is looked up on every
    // creation.
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultId(this);
    }
    
    boolean isGettingTrackInfo = false;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      
      if (pendingItem != null) {
        isGettingTrackInfo = true;
      }
      
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      
      // Restoring statusText through setTrackTitle puts the last status text back on screen before
      // the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
    
      refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    
    // initialLoad marks a fresh launch; after a rotation the bundle is non-null, so no track
    // auto-plays.
    boolean justLoaded = (savedInstanceState == null);
    
    initialLoad = justLoaded;
    
    // A load the manager is already running is not restarted. On a fresh launch the expandable
    // flag is computed here, and refresh progress is shown only if the manager is expanding.
    if (Audio337647_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337647_track_types, R.array.Audio337647_track_files);
      }
      
      if (Audio337647_PlaylistManager.isExpanding(this)) {
        setRefreshProgress();
      }
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio337647_track_types, R.array.Audio337647_track_files);
      
      // Expandable playlists are loaded by the manager service from the saved JSON file; the
      // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      if (playlistExpandable) {
        needRefreshAction = true;
        
        // a saved playlist is reused for up to one day
        long maxAgeMillisecs = 86400000L;
        
        if (showingTrackInfo || isGettingTrackInfo) {
          maxAgeMillisecs = 0;
        }
        
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337647.PlaylistManager.action.LOAD", null, this, Audio337647_PlaylistManager.class);
        
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337647_playlist.json");
        
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        
        startService(intent);
      }
      else {
        // Non-expandable playlists are built synchronously from the four resource arrays with the
        // persisted shuffle and repeat modes and shown at once. expandPlaylist uses the same id
        // string.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.id = "Audio337647/playlist_815366_686137_337647";
        
        builder = builder.fromResources(this, R.array.Audio337647_track_files, R.array.Audio337647_track_titles, R.array.Audio337647_track_descriptions, R.array.Audio337647_track_types);
        
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        
        builder.shuffleMode = getPlaylistMode();
        
        builder.repeatMode = getRepeatMode();
        
        builder.activityClassName = getClass().getName();
        
        playlist = builder.build();
        
        setupRecyclerAdapter();
      }
    }
    
    // Hardware volume keys control music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    findViewById(R.id.contentAdLayout);
    
    AdManager.loadAds();
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // -1 makes applyToolbarColors take the text color from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }
  
  /**
   * Sets baseColor to the given color, or to the toolbar theme's text color when -1 is passed,
   * then derives accentColor as the theme's inactive variant, and tints every control. With -1 and
   * no resolvable theme, baseColor keeps its previous value.
   */
  private void applyToolbarColors(int toolbarTextColor) {
    int newToolbarTextColor = toolbarTextColor;
    
    if (newToolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarTheme != 0) {
        newToolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        
        baseColor = newToolbarTextColor;
      }
    }
    else {
      baseColor = newToolbarTextColor;
    }
    
    // accentColor falls back to baseColor when no toolbar theme resolves.
    accentColor = baseColor;
    
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), baseColor);
    }
    
    ImageView playButton = (ImageView) findViewById(R.id.play);
    
    if (playButton != null) {
      playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    
    if (pauseButton != null) {
      pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    
    if (trackTitle != null) {
      trackTitle.setTextColor(baseColor);
    }
    
    TextView trackTimeCurrent = (TextView) findViewById(R.id.time_current);
    
    if (trackTimeCurrent != null) {
      trackTimeCurrent.setTextColor(baseColor);
    }
    
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    
    if (prevButton != null) {
      prevButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    
    if (nextButton != null) {
      nextButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
    
    // Shuffle and repeat start in the accent tint; updateShuffleIndicator and
    // updateRepeatIndicator switch them to baseColor when their mode is active.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
    
    if (trackTimeTotal != null) {
      trackTimeTotal.setTextColor(baseColor);
    }
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    findViewById(R.id.contentAdLayout);
    
    AdManager.loadAds();
  }
  
  /**
   * Binds AudioService and AudioCacheService and registers receivers for player, ringtone and
   * playlist-manager broadcasts. Each step is guarded by a flag or a null field, so nothing is
   * bound or registered twice, and onStop reverses all of them.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // playerConnection sets serviceBound only later, so bindRequested covers the gap and lets
    // onStop unbind a bind that has not connected.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      
      Intent startIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, Audio337647.this, AudioService.class);
      
      startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
      
      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }
    
    // The cache service is bound through cacheConnection, which loads this screen's cache file.
    if (!cacheServiceBound) {
      // The return value of bindService is stored directly, so a failed bind leaves the flag false
      // and onStop skips the unbind.
      cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, Audio337647.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    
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
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      filter.addAction("com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      filter.addAction("com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      filter.addAction("com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Resyncs the seek bar with the service; while the bind has not connected, audioService may be
    // null and the bar is just disabled.
    refreshSeekBar();
  }
  
  /**
   * Teardown mirrors onStart: save an expandable playlist unless a save is already running, cancel
   * the cache sync, unbind both services, unregister the receivers, stop the blink with the time
   * left visible, and drop cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    if (playlistExpandable && !Audio337647_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    if (syncTask != null) {
      syncTask.cancel(true);
      
      syncTask = null;
    }
    
    // Unbinds even when only a bind request is pending, because bindService has already registered
    // the connection.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      
      serviceBound = false;
      
      bindRequested = false;
    }
    
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      
      cacheServiceBound = false;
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
    
    // Forcing the time visible keeps it from staying hidden when the blink stops mid-cycle.
    if (blinkTimer != null) {
      blinkTimer.stop();
      
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    
    trackTitleView = null;
    
    seekBar = null;
    
    // Clears refreshInProgress as well as collapsing the refresh action view.
    hideRefreshProgress();
  }
  
  /**
   * Ads resume on restart only for expandable playlists.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      AdManager.resume();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll position and player state are written on every pause, so setupRecyclerAdapter can
   * restore the scroll position the next time the list is set up.
   */
  @Override
  protected void onPause() {
    super.onPause();
    
    saveListState();
    
    retainingInstance = false;
  }
  
  /**
   * Cancels any metadata fetch, so its results are not delivered to a destroyed activity, and
   * drops the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    if (pendingTask != null) {
      pendingTask.cancel(true);
      
      pendingTask = null;
    }
    
    pendingItem = null;
    
    audioService = null;
  }
  
  /**
   * pendingItem is saved only while a fetch runs, because onCreate reads its presence as a fetch
   * in progress. The scroll position is read from the live ScrollView only while the dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
    }
    
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        
        outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }
    
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshInProgress);
    
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    
    outState.putString(STATUS_TEXT_KEY, statusText);
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
   * example with an empty list, and that is saved as 0. commit writes synchronously on the UI
   * thread.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        
        if (prefsEditor != null) {
          prefsEditor.putInt(LIST_INDEX_PREFERENCE, firstVisiblePosition);
          
          if (playlist != null) {
            prefsEditor.putString(PLAYLIST_STATE_PREFERENCE, playlist.playerState.name());
            
            prefsEditor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
          }
          
          prefsEditor.commit();
        }
      }
    }
  }
  
  /**
   * On return from the write-settings screen with the permission granted and a request pending,
   * the ringtone flow resumes through saveWithPermission, which may still ask for storage
   * permission; without the permission the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1) {
          if (pendingPosition != -1) {
            saveWithPermission(pendingType, pendingPosition);
          }
        }
      }
      else {
        // give up
        pendingType = -1;
        
        pendingPosition = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  // keeps the service's copy of the playlist in step with a newly loaded one
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if ((audioService != null) && (loadedPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null) {
        Playlist.sync();
        
        // When the service's copy is equivalent to the local playlist, the loaded playlist keeps
        // its own current index; only a service copy that has diverged donates its index.
        boolean serviceModified = !servicePlaylist.isEquivalentTo(playlist);
        
        if (serviceModified) {
          boolean isSamePlaylist = servicePlaylist.isSameAs(loadedPlaylist);
          
          // A service holding a different playlist keeps it: the method returns before setPlaylist
          // and before the state is copied.
          if (!isSamePlaylist) {
            return;
          }
          
          int playingTrack = servicePlaylist.getCurrentIndex();
          
          // The service's current index counts only if it points at the item the service is
          // actually playing in the loaded playlist too. Otherwise the item is looked up again in
          // the loaded playlist, first as an item and then by URL. If neither is found the index is
          // -1 and the isValidIndex check leaves the loaded index alone.
          boolean isPlaying = (playingTrack != -1) && AudioItem.areSame(loadedPlaylist.getItem(playingTrack), audioService.getCurrentItem());
          
          // For example, service index 4 where loaded item 4 is not the playing item: indexOf
          // finds the item at 6, so index 6 becomes current in the loaded playlist.
          if (!isPlaying) {
            AudioItem track = audioService.getCurrentItem();
            
            playingTrack = -1;
            
            if (track != null) {
              playingTrack = loadedPlaylist.indexOf(track);
              
              if (playingTrack == -1) {
                playingTrack = loadedPlaylist.indexOfUri(track.uri);
              }
            }
          }
          
          if (loadedPlaylist.isValidIndex(playingTrack)) {
            loadedPlaylist.setCurrentIndex(playingTrack);
          }
        }
        
        // The loaded playlist takes the service's player state, then replaces the service's
        // playlist with startPosition reset to 0. With no service playlist, the loaded one is
        // simply handed over.
        loadedPlaylist.playerState = audioService.getState();
      }
      
      audioService.setPlaylist(loadedPlaylist);
      
      audioService.startPosition = 0;
    }
  }

  /**
   * Handles the manager's results. LOADED and EXPANDED swap in the new playlist, reapply the
   * persisted modes, sync the service and refresh the list; NOT_LOADED starts an expansion from
   * the resource arrays; an ERROR_EXPANDING status ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      boolean playlistLoaded = "com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      
      if (playlistLoaded) {
        // Captured before playlist is replaced: the service counts as up to date if it has no
        // playlist or holds the same one as the old local playlist.
        boolean servicePlaylistUpToDate = false;
        
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          
          servicePlaylistUpToDate = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
        }
        
        RepeatMode repeatMode = getRepeatMode();
        
        ShuffleMode playlistMode = getPlaylistMode();
        
        Playlist loadedPlaylist = Audio337647_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          
          playlist.repeatMode = repeatMode;
          
          playlist.shuffleMode = playlistMode;
          
          syncServicePlaylist(playlist);
          
          setupRecyclerAdapter();
          
          updateShuffleIndicator(getPlaylistMode());
          
          updateRepeatIndicator(getRepeatMode());
          
          // The freshly loaded playlist is written back at once through savePlaylist.
          savePlaylist();
          
          // servicePlaylistUpToDate starts false and is set only when audioService was non-null
          // above, so the service exists whenever this branch runs.
          if (servicePlaylistUpToDate) {
            audioService.setPlaylist(playlist);
            
            audioService.startPosition = 0;
          }
          
          refreshSeekBar();
          
          // the current time blinks while playback is paused
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
        
        return;
      }
      
      boolean playlistNotLoaded = "com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
      
      if (playlistNotLoaded) {
        expandPlaylist();
        
        return;
      }
      
      boolean playlistExpanded = "com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
      
      // Expansion follows the loaded path but neither saves nor resyncs the seek bar, since
      // expandPlaylist asked the manager to save after expanding; the refresh progress ends here.
      if (playlistExpanded) {
        boolean servicePlaylistUpToDate = false;
        
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          
          servicePlaylistUpToDate = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
        }
        
        RepeatMode repeatMode = getRepeatMode();
        
        ShuffleMode playlistMode = getPlaylistMode();
        
        Playlist loadedPlaylist = Audio337647_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          
          playlist.repeatMode = repeatMode;
          
          playlist.shuffleMode = playlistMode;
          
          syncServicePlaylist(playlist);
          
          setupRecyclerAdapter();
          
          updateShuffleIndicator(getPlaylistMode());
          
          updateRepeatIndicator(getRepeatMode());
          
          if (servicePlaylistUpToDate) {
            audioService.setPlaylist(playlist);
            
            audioService.startPosition = 0;
          }
        }
        
        hideRefreshProgress();
        
        return;
      }
      
      boolean playlistSaved = "com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
      
      if (playlistSaved) {
        return;
      }
      
      boolean isError = "com.pelberix.soundeffects.Audio337647.PlaylistManager.broadcast.ERROR".equals(action);
      
      // The status extra is a PlaylistStatus name, and valueOf throws on any other text. Only
      // ERROR_EXPANDING changes the UI, by ending the refresh progress.
      if (isError) {
        String statusStr = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
        
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
            
              break;
            
            case ERROR_LOADING:  
            case ERROR_SAVING: {               
              break;
            }
            
            default: {
              break;
            }
          }
        }
      }
    }
  }  
  
  /**
   * Registered in onStart for the ringtone service's success and error actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean ringtoneSet = "com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action);
      
      if (!ringtoneSet) {
        "com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Mirrors service broadcasts into the control bar, but only while the service holds this
   * screen's playlist; broadcasts for any other playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      boolean active = isPlayingCurrentPlaylist();
      
      if (active) {
        boolean stateChanged = "com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action);
        
        if (stateChanged) {
          String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
          
          intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
          
          // The STATE extra must be a PlaybackState constant name for valueOf to succeed.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          
          switch (state) {
            // While a track prepares, the title takes the now-playing text, the pause button
            // shows, and the bar and time reset to zero.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              
              updatePlayPauseButtons(true);
              
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTimeText("0:00");
              
              break;
            }
            
            case Playing: {
              refreshSeekBar();
              
              updatePlayPauseButtons(true);
              
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              
              break;
            }
            
            // onStop may have nulled the seek bar, so it is looked up again before it resets to
            // zero.
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              String currentTimeStr = "0:00";
              
              setCurrentTimeText(currentTimeStr);
              
              updatePlayPauseButtons(false);
              
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              
              // The title is blanked unless it already shows no_track, so a stopped track's name
              // disappears but the no-track message stays.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              }
              
              break;
            }
            
            // Paused starts the blinking; Preparing, Playing and Stopped stop it with the time
            // visible.
            case Paused: {
              updatePlayPauseButtons(false);
              
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              
              break;
            }
            
            default: {
              break;
            }
          }
          
          // After any state change the adapter rebinds every row.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          
          return;
        }

        boolean positionChanged = "com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action);
        
        if (positionChanged) {
          if (seekBar != null) {
            // The position goes to both the bar and the time label; a missing extra counts as 0.
            int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
            
            seekBar.setProgress(seekPosition);
            
            String currentTimeStr = TimeFormatter.format(seekPosition);
            
            setCurrentTimeText(currentTimeStr);
          }
          
          return;
        }
        
        boolean nowPlayingTextChanged = "com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
        
        if (nowPlayingTextChanged) {
          String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

          // Empty text becomes no_track. Non-empty text while the service is stopped becomes blank
          // unless no_track is showing, matching the Stopped branch.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          }
          else {
            if (audioService != null) {
              if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                if (statusText != null) {
                  if (!statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                  }
                }
              }
            }
          }
          
          setTrackTitle(nowPlayingText);
          
          return;
        }
        
        boolean trackChanged = "com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action);
        
        if (trackChanged) {
          return;
        }
        
        boolean isError = "com.pelberix.soundeffects.broadcast.ERROR".equals(action);
        
        if (isError) {
          String errorText = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
          
          if (errorText != null) {
            setTrackTitle(errorText);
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
   * The request code is the pendingType, so each ringtone type resumes with pendingPosition. A
   * denial or an empty grant array does nothing, and the pending state is cleared after every
   * result, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int currentPosition = pendingPosition;
          
          setAsRingtone(currentPosition, RingtoneManager.TYPE_RINGTONE);
        }
        
        break;
      }
      
      case REQUEST_NOTIFICATION: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int currentPosition = pendingPosition;
          
          setAsRingtone(currentPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        
        break;
      }
      
      case REQUEST_ALARM: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int currentPosition = pendingPosition;
          
          setAsRingtone(currentPosition, RingtoneManager.TYPE_ALARM);
        }
        
        break;
      }
      
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    
    pendingType = -1;
    
    pendingPosition = -1;
  }
  
  /**
   * Stores the pending request and explains it; OK opens the system write-settings page, whose
   * answer arrives in onActivityResult under REQUEST_SYSTEM_WRITE_SETTINGS. Cancel, back or any
   * other button drops the request.
   */
  private void requestWriteSettingsPermission(int requestType, int position) {
    pendingType = requestType;
    
    pendingPosition = position;
    
    String messageStr = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dlg, int buttonSelected) {
        switch (buttonSelected) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            
            // The package URI opens the settings page on this app's own entry.
            intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
            
            startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
            
            break;
          
          case DialogInterface.BUTTON_NEGATIVE:
            // give up
            pendingType = -1;
            
            pendingPosition = -1;
            
            break;
          
          default:
            // give up
            pendingType = -1;
            
            pendingPosition = -1;
        }
      }
    };
    
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // give up
        pendingType = -1;
        
        pendingPosition = -1;
      }
    };
    
    showPermissionDialog(messageStr, onClickListener, onCancelListener);
  }
  
  /**
   * The gate after write-settings: WRITE_EXTERNAL_STORAGE. Without it, this shows a rationale
   * dialog whose OK requests it, or requests it directly, and returns so
   * onRequestPermissionsResult can finish. With it, setAsRingtone runs at once and the pending
   * state is cleared.
   */
  private void saveWithPermission(int requestType, int position) {
    pendingType = requestType;
    
    pendingPosition = position;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String messageStr = getString(R.string.file_save_permission_request);
        
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dlg, int buttonSelected) {
            switch (buttonSelected) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingType is the request code, so the result maps back to the ringtone type.
                ActivityCompat.requestPermissions(Audio337647.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                
                break;
              
              case DialogInterface.BUTTON_NEGATIVE:
                // give up
                pendingType = -1;
                
                pendingPosition = -1;
                
                break;
              
              default:
                // give up
                pendingType = -1;
                
                pendingPosition = -1;
            }
          }
        };
        
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // give up
            pendingType = -1;
            
            pendingPosition = -1;
          }
        };
        
        showPermissionDialog(messageStr, onClickListener, onCancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
      
      return;
    }
    
    // An unknown requestType does nothing here but still clears the pending state below.
    switch (requestType) {
      case REQUEST_ALARM: {
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        
        break;
      }
      
      case REQUEST_NOTIFICATION: {
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        
        break;
      }
      
      case REQUEST_RINGTONE: {        
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        
        break;
      }
    }
    
    pendingType = -1;
    
    pendingPosition = -1;
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant;
   * dismissal with back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    
    builder = builder.setMessage(message);
    
    builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
    
    builder = builder.setNegativeButton(android.R.string.cancel, onClickListener);
    
    builder = builder.setOnCancelListener(onCancelListener);
    
    builder.create().show();
  }
  
  /**
   * Checks in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and for the ringtone type only, a phone radio; each failure shows a toast. The write
   * itself runs in SetRingtoneService.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    String extState = Environment.getExternalStorageState();
    
    boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extState);
    
    if (!externalStorageAvailable) {
      String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
      
      return;
    }
    
    if (playlist != null) {
      AudioItem item = null;
      
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
      
      if (item != null) {
        if (item.type.isLiveStream()) {
          String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
          
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
        else {          
          // Notification and alarm sounds are allowed without telephony; only the ringtone type
          // needs it.
          if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              
              return;
            }
          }
          
          Intent intent = new Intent(this, SetRingtoneService.class);
          
          intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
          
          intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          
          intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          
          startService(intent);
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
   * On connect it stores the service, resyncs the seek bar and blink state, then reconciles
   * playlists: it takes the service's playlist if it holds the same non-empty one, otherwise hands
   * the local one over, with auto-play off. The shuffle and repeat indicators are redrawn last.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      
      audioService = (AudioService) serviceBinder.serviceReference.get();
      
      serviceBound = true;
      
      refreshSeekBar();
      
      // the current time blinks while playback of this playlist is paused
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        // An empty service playlist counts as none, so the local playlist replaces it.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // adopt the service's copy of the same playlist
          if (playlist.isSameAs(servicePlaylist)) {
            // The local field now refers to what getPlaylist returned, and the adapter is pointed
            // at it.
            playlist = servicePlaylist;
            
            audioService.startPosition = 0;
            
            audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          
          audioService.startPosition = 0;
          
          audioService.setAutoPlay(false);
        }
        
        // initialLoad is true only after a fresh onCreate, so track 0 may start once per launch,
        // under the same state check as setupRecyclerAdapter, and not again after rotation or
        // rebinding. setupRecyclerAdapter may already have used and cleared the flag.
        if (initialLoad) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          
          initialLoad = false;
        }
      }
      
      updateShuffleIndicator(getPlaylistMode());
      
      updateRepeatIndicator(getRepeatMode());
    }
    
    // Only clears the flag; audioService keeps its reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };
  
  /**
   * Walks the playlist off the main thread and corrects cache records: a record marked cached
   * whose file is gone, or when caching is off, is unmarked; queued items download when
   * auto-download is on; playing marks move to the service's current item. It returns whether
   * anything changed, and onPostExecute then redraws the list unless cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * doInBackground reads the playlist and both services through this field, so it must be set
     * before execute.
     */
    Audio337647 activity;
    
    @Override
    protected void onCancelled() {
    }
    
    @Override
    protected Object doInBackground(Object[] args) {
      boolean updated = false;
      
      Playlist playlist = activity.playlist;
      
      if (playlist != null) {
        if (activity.audioCacheService != null) {
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          
          boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
          
          if (activity.audioService != null) {
            boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
            
            // For another playlist AudioItem.empty() is compared instead, and the
            // !isCurrentPlaylist test stops every playing mark regardless.
            AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            
            int len = playlist.size();
            
            for (int i = 0; (i < len) && !isCancelled(); i++) {
              AudioItem item = playlist.getItem(i);
              
              if (item != null) {
                String url = item.uri;
                
                boolean isCurrentItem = item.matches(currentItem);
                
                boolean knownToCache = activity.audioCacheService.contains(url);
                
                if (knownToCache) {
                  CacheItem cacheItem = activity.audioCacheService.getItem(url);
                  
                  boolean cached = cacheItem.cached;
                  
                  if (cached) {
                    // With caching disabled cacheFileExists is false, so every cached flag is
                    // cleared; a cached URL whose file was deleted also goes back to uncached.
                    boolean cacheFileExists = (cacheEnabled) && (activity.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(activity.audioCacheService.getCacheFilePath(url)).exists());
                    
                    if (!cacheFileExists) {
                      activity.audioCacheService.setCached(url, false);
                      
                      updated = true;
                    }
                  }
                  
                  CacheItem.CacheState state = cacheItem.state;
                  
                  if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                    if (item.isCacheable()) {
                      if (!item.type.isLiveStream()) {
                        // cache it without playing
                        activity.audioCacheService.download(item.uri, false, false);
                      }
                    }
                  }
                  else {
                    // A PLAYING or STREAMING mark on an item that is not the service's current
                    // item of this playlist is reset to STOPPED.
                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                      if (!isCurrentPlaylist || !isCurrentItem) {
                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                        
                        updated = true;
                      }
                    }
                  }
                }
                
                // The current item's mark is rewritten from the live service state as streaming,
                // playing or paused; a stopped service leaves it as it is through continue.
                if (isCurrentPlaylist) {
                  if (isCurrentItem) {
                    CacheItem.CacheState state;
                    
                    if (activity.audioService.isPlaying()) {
                      if (activity.audioService.isStreaming()) {
                        state = CacheItem.CacheState.STREAMING;
                      }
                      else {
                        state = CacheItem.CacheState.PLAYING;
                      }
                    }
                    else {
                      if (activity.audioService.isPaused()) {
                        state = CacheItem.CacheState.PAUSED;
                      }
                      else {
                        continue;
                      }
                    }
                    
                    activity.audioCacheService.setState(url, state);
                    
                    updated = true;
                  }
                }
              }
            }
          }
          else {
            // Without a player connection only the file-existence check runs and states are left
            // alone.
            int len = playlist.size();
            
            for (int i = 0; (i < len) && !isCancelled(); i++) {
              AudioItem item = playlist.getItem(i);
              
              if (item != null) {
                String url = item.uri;
                
                boolean knownToCache = activity.audioCacheService.contains(url);
                
                if (knownToCache) {
                  CacheItem cacheItem = activity.audioCacheService.getItem(url);
                  
                  boolean cached = cacheItem.cached;
                  
                  if (cached) {
                    boolean cacheFileExists = (cacheEnabled) && (activity.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(activity.audioCacheService.getCacheFilePath(url)).exists());
                    
                    if (!cacheFileExists) {
                      activity.audioCacheService.setCached(url, false);
                      
                      updated = true;
                    }
                  }
                }
              }
            }
          }
        }
        else {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }
      
      boolean result = updated;
      
      return new Boolean(result);
    }
    
    @Override
    protected void onPostExecute(Object result) {
      boolean updated = ((Boolean) result).booleanValue();
      
      // A cancelled task never touches the adapter, and a pass with no change skips the full
      // redraw.
      if (!isCancelled()) {
        if (updated) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
  
  /**
   * Every connection reloads the cache file named for this screen; a disconnect clears the bound
   * flag so the next onStart binds again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder; 
      
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      
      cacheServiceBound = true;
      
      audioCacheService.loadCache("Audio337647_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      
      cacheStatusListener = null;
    }
  };
  
  /**
   * Updates the bar and time once and reschedules itself one second later only while the service
   * is playing, so it stops by itself after a pause or stop. A position of -1 is passed to the bar
   * unchanged but shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {      
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          
          if (pos != -1) {
            seekBar.setProgress(pos);
            String positionString = TimeFormatter.format(pos);
            setCurrentTimeText(positionString);
          }
          else {
            seekBar.setProgress(pos);
            String positionString = "0:00";
            setCurrentTimeText(positionString);
          }

          if (audioService.isPlaying()) {
            // delay is in ms
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  
  /**
   * Each tick toggles the current-time label; the timer starts for Paused, and other states and
   * onStop stop it with the label forced visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {            
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Stores the text in statusText even when the view is missing, so it is still saved and restored
   * with the instance.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null) {
      trackTitleView.setText(title);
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
  
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Hands the playlist over through the manager's static current-playlist slot, then starts a SAVE
   * to the JSON file; the intent carries only the file name, so the slot must be set first.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pelberix.soundeffects.Audio337647.PlaylistManager.action.SAVE", null, Audio337647.this, Audio337647_PlaylistManager.class);
    
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337647_playlist.json");
    
    Audio337647_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  /**
   * Before API 23 there is no write-settings permission to check, so it counts as granted.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean hasPermission = Settings.System.canWrite(this);
      
      result = hasPermission;
    }
    
    return result;
  }
  
  /**
   * Applies the mode to the service and the local playlist, redraws the indicator, persists it for
   * getRepeatMode, and toasts a non-empty message; menu selections pass null for no toast.
   */
  private void setRepeatMode(RepeatMode mode, String message) {    
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    
    updateRepeatIndicator(mode);
    
    SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      
      if (prefsEditor != null) {
        prefsEditor.putString(PREFERENCE_REPEAT_MODE, mode.name());
        
        prefsEditor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and unknown modes show the plain icon in the accent tint, ONE_TRACK the repeat-one icon in
   * baseColor, and ALL_TRACKS the plain icon finished in baseColor.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      Resources res = getResources();
      
      int drawableId = R.drawable.ic_repeat_black_24dp;
      
      switch (mode) {
        case OFF: {
          drawableId = R.drawable.ic_repeat_black_24dp;
          
          Drawable drawable = res.getDrawable(drawableId);
          
          repeatIndicator.setImageDrawable(drawable);
          
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        
        case ONE_TRACK: {
          drawableId = R.drawable.ic_repeat_one_black_24dp;
          
          Drawable drawable = res.getDrawable(drawableId);
          
          repeatIndicator.setImageDrawable(drawable);
          
          repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        
        case ALL_TRACKS: {
          drawableId = R.drawable.ic_repeat_black_24dp;
          
          Drawable drawable = res.getDrawable(drawableId);
          
          repeatIndicator.setImageDrawable(drawable);
          
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          
          repeatIndicator.setColorFilter(color);
          
          repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        
        default: {
          drawableId = R.drawable.ic_repeat_black_24dp;
          
          Drawable drawable = res.getDrawable(drawableId);
          
          repeatIndicator.setImageDrawable(drawable);
          
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
      }
    }
  }
  
  /**
   * Turning shuffle on shuffles the local playlist, then sets the mode on the service's playlist
   * and shuffles that one too only when hasSameOrder reports a different order from the local
   * list. The mode is then shown, persisted and toasted.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    // This local variable shadows the field; this.playlist below means the activity's playlist.
    Playlist playlist = null;
    
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }
    
    if (playlist != null) {
      playlist.shuffleMode = mode;
      
      if (mode == ShuffleMode.SHUFFLE) {
        boolean same = false;
        
        if (this.playlist != null) {
          same = playlist.hasSameOrder(this.playlist);
        }
        
        if (!same) {
          playlist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(mode);
    
    SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      
      if (prefsEditor != null) {
        prefsEditor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
        
        prefsEditor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * SHUFFLE keeps the current icon and only switches to the base tint; SEQUENTIAL and other modes
   * reset the icon and use the accent tint.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      Resources res = getResources();
      
      switch (mode) {
        case SEQUENTIAL: {
          Drawable shuffleOffDrawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
          
          shuffleIndicator.setImageDrawable(shuffleOffDrawable);
          
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        
        case SHUFFLE: {
          shuffleIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        
        default: {
          Drawable shuffleOnDrawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
          
          shuffleIndicator.setImageDrawable(shuffleOnDrawable);
          
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
      }
    }
  }
  
  /**
   * The preferences value wins over the playlist and service values. A missing key gives OFF, and
   * a stored name that is not a RepeatMode constant makes valueOf throw.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    
    SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
    
    if (prefs != null) {
      String repeatModeKey = PREFERENCE_REPEAT_MODE;
      
      String defaultMode = RepeatMode.OFF.name();
      
      String modeName = prefs.getString(repeatModeKey, defaultMode);
      
      RepeatMode prefsRepeatMode = RepeatMode.valueOf(modeName);
      
      repeatMode = prefsRepeatMode;
    }
    
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = RepeatMode.OFF;
      }
    }
    
    return repeatMode;
  }
  
  /**
   * Same rules as getRepeatMode with SEQUENTIAL as the default; onCreate and expandPlaylist build
   * new playlists with this value.
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode playlistMode = null;
    
    SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
    
    if (prefs != null) {
      String playlistModeKey = PREFERENCE_PLAYLIST_MODE;
      
      String defaultMode = ShuffleMode.SEQUENTIAL.name();
      
      String modeName = prefs.getString(playlistModeKey, defaultMode);
      
      ShuffleMode prefsPlaylistMode = ShuffleMode.valueOf(modeName);
      
      playlistMode = prefsPlaylistMode;
    }
    
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      }
      else {
        playlistMode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return playlistMode;
  }
  
  /**
   * Negative indexes such as -1 are ignored; any other index goes to playTrackAt, which resolves
   * it through the adapter.
   */
  @Override
  public final void onItemClick(int itemIndex) {
    if (itemIndex < 0) {
      return;
    }
    
    playTrackAt(itemIndex);
    
    String event = getAudioEventName();
    
    String name = getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row index, so onContextItemSelected can find the item. A missing
   * item gets the generic header and no track-info entry.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    boolean validIndex = (playlist != null) && playlist.isValidIndex(itemIndex);
    
    if (validIndex) {
      AudioItem item = playlist.getItem(itemIndex);
      
      if (item != null) {
        menu.setHeaderTitle(item.title);
        
        menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry appears only on devices with telephony; notification and alarm entries
      // do not need it.
      if (ringtoneEnabled) {
        if (hasTelephony()) {
          menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
      }
      
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    
    boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    
    return result;
  }
  
  /**
   * Context items carry the playlist index as their item id (see onCreateItemContextMenu) and the action
   * as their group id. An id of -1 goes straight to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    
    switch (item.getGroupId()) {
      case MENU_GROUP_RINGTONE: {
        if (ringtoneEnabled) {
          // canWriteSettings decides whether to go straight to the storage-permission step or to
          // ask for write-settings first.
          if (canWriteSettings()) {
            saveWithPermission(REQUEST_RINGTONE, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
          }
        }
        
        break;
      }
    
      case MENU_GROUP_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(REQUEST_NOTIFICATION, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
          }
        }
        
        break;
      }
      
      case MENU_GROUP_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(REQUEST_ALARM, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_ALARM, itemIndex);
          }
        }
        
        break;
      }
      
      // Builds the same kind of text as the toolbar share, but from the long-pressed row's item.
      case MENU_GROUP_SHARE: {
        if (shareEnabled) {
          Intent sendIntent = null;
          
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemIndex);
            
            if (trackItem != null) {
              String description = getTrackDescription(trackItem);
              
              // An empty description, as for an item with neither title nor uri, falls back to the
              // station name.
              if (description.length() == 0) {
                String messageText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                
                description = messageText;
              }
              
              sendIntent = new Intent(Intent.ACTION_SEND);
              
              sendIntent.setType("text/plain");
              
              sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        
        break;
      }
      
      case MENU_GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
        
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            
            pendingItem = audioItem;
            
            // Only the progress dialog is shown here; onPrepareDialog starts the fetch for
            // pendingItem, and its result opens the info dialog.
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        
        break;
      }
      
      case MENU_GROUP_QUEUE: {
        boolean changed = false;
        
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          
          // Live streams and non-cacheable items are not queued. Without a bound cache service the
          // download goes out as an intent with AUTOPLAY true.
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            changed = true;
            
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true);
            }
            else {
              Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
              
              cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
              
              startService(cacheIntent);
            }
          }
        }
        
        if (changed) {
          String event = getAudioEventName();
          
          String name = getActivityTitleForAnalytics();
        }
        
        break;
      }
      
      case MENU_GROUP_CACHE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              // cache without playing
              audioCacheService.download(audioItem.uri, false, false);
            }
            else {
              Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
              
              cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
              
              startService(cacheIntent);
            }
          }
        }
        
        break;
      }
      
      case MENU_GROUP_STOP_DOWNLOAD: {
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        
        break;
      }
      
      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME: {
        playTrackAt(itemIndex);
        
        String event = getAudioEventName();
        
        String name = getActivityTitleForAnalytics();
        
        break;
      }
      
      case MENU_GROUP_PAUSE: {
        if (audioService != null) {
          if (playlist != null) {
            // Pause, stop and rewind act only when the row is the current index of the playlist
            // the service holds; pause and stop ignore other rows.
            boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            
            if (isPlaylistItem) {
              audioService.startPosition = 0;
              
              audioService.setAutoPlay(false);
              
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              
              startService(intent);
            }
          }
        }
        
        break;
      }
      
      case MENU_GROUP_STOP: {
        if (audioService != null) {
          if (playlist != null) {
            boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            
            if (isPlaylistItem) {
              audioService.startPosition = 0;
              
              audioService.setAutoPlay(false);
              
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              
              startService(intent);
            }
          }
        }
        
        break;
      }
      
      case MENU_GROUP_REWIND: {
        boolean changed = false;
        
        if ((audioService != null) && (playlist != null)) {
          boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
          
          if (isPlaylistItem) {
            audioService.startPosition = 0;
            
            audioService.setAutoPlay(false);
            
            audioService.seekTo(0);
            
            if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
            }
            
            changed = true;
          }
          else if (audioCacheService != null) {
            // A row that is not the service's current track only has its stored cache position
            // reset.
            audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
            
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
      
      // Deletion goes to the bound cache service or, when unbound, through a DELETE intent
      // carrying the uri.
      case MENU_GROUP_DELETE_FROM_CACHE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          
          if (audioItem != null) {            
            if (audioCacheService != null) {
              audioCacheService.delete(audioItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
              
              startService(deleteIntent);
            }
          }
        }
        
        break;
      }
      
      default: {
        return super.onContextItemSelected(item);
      }
    }
    
    return true;
  }

  @Override
  public void onBackPressed() {    
    super.onBackPressed();
  }

  /**
   * The argument says whether the service is playing, but the pause button shows only when it also
   * holds this screen's playlist; otherwise the play button shows.
   */
  private void updatePlayPauseButtons(boolean state) {
    boolean playing = state && isPlayingCurrentPlaylist();
    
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
   * True whenever the service holds the same playlist as this screen, whether playing, paused or
   * stopped; the name refers to the playlist, not the playback state.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isPlaying = false;
    
    if (audioService != null) {
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        isPlaying = playlist.isSameAs(servicePlaylist);
      }
    }
    
    return isPlaying;
  }
  
  /**
   * Marks the index current and resolves the row item through the adapter, stopping if it is null;
   * then hands the whole playlist to the service and starts a play intent with TRACK_INDEX.
   * Nothing plays while audioService is null, and a lost connection is rebound with the same
   * intent.
   */
  private void playTrackAt(int trackIndex) {    
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    
    AudioItem item = null;
    
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    
    if (item == null) {
      return;
    }
    
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      
      audioService.startPosition = 0;
      
      audioService.setAutoPlay(false);
      
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      
      playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
      
      startService(playIntent);

      // Clearing the cached title view makes the next refreshSeekBar pull the now-playing text
      // from the service.
      trackTitleView = null;
      
      if (!serviceBound) {
        bindRequested = true;
        
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      }
      else {
        refreshSeekBar();
      }
    }
  }
  
  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if (toast != null) {
        toast.setText(text);
        
        toast.show();
      }
    }
  }
  
  /**
   * Collapsing the refresh action view ends the progress display; the pending flag is cleared even
   * when the menu does not exist yet.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    
    refreshInProgress = false;
  }
  
  // shows the progress now, or once the refresh action exists
  private void setRefreshProgress() {    
    boolean pending = true;
    
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      
      pending = false;
    }
    
    refreshInProgress = pending;
  }
  
  /**
   * Looks the bar up on each call and disables it unless the service holds this playlist. With a
   * track loaded it sets the max from the duration, shows position and total time (-1 shown as
   * 0:00), and starts the one-second updates while playing. The listener seeks only for user
   * drags.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      if ((audioService == null) || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        
        return;
      }
      
      seekBar.setEnabled(true);
      
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int pos = audioService.getCurrentPosition();
        
        String positionString = null;
        
        if (pos != -1) {
          seekBar.setProgress(pos);
          positionString = TimeFormatter.format(pos);
        }
        else {
          seekBar.setProgress(0);
          positionString = "0:00";
        }
        
        setCurrentTimeText(positionString);
        
        int duration = audioService.getDuration();
        
        if (duration != -1) {
          positionString = TimeFormatter.format(duration);
        }
        else {
          positionString = "0:00";
        }
        
        setTotalTimeText(positionString);
        
        boolean playing = audioService.isPlaying();
        
        if (playing) {
          // delay is in ms
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
            if (audioService != null) {              
              // The playlist is checked again at drag time because the service may have switched
              // playlists after the listener was set.
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              
              String positionString = TimeFormatter.format(progress);
              
              setCurrentTimeText(positionString);
            }
          }
        }
      });
      
      // Runs last, so the buttons match the service even when no track is loaded.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
   * index, and on a fresh launch with the service connected auto-plays track 0 if the service is
   * stopped, or paused on another playlist. Without a connected service initialLoad stays set for
   * playerConnection.
   */
  private void setupRecyclerAdapter() {
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337647);
      
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    // The index comes from saveListState and defaults to 0, the top row.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if (prefs != null) {
       int index = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
      
       if (layoutManager != null) {
         layoutManager.scrollToPosition(index);
       }
    }
    
    if (initialLoad) {
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          
          boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
          
          boolean mustCopyPlaylist = !isSamePlaylist;
          
          if (audioService.isStopped() || (audioService.isPaused() && mustCopyPlaylist)) {
            playTrackAt(0);
          }
          
          initialLoad = false;
        }
      }
    }
  }
  
  /**
   * Builds a template playlist with the same id, source, modes and activity name as onCreate,
   * without fromResources, publishes it as the manager's current playlist, and asks the manager to
   * fill it from the four resource arrays and save it. PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status ends the progress shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.pelberix.soundeffects.Audio337647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337647_PlaylistManager.class);
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    
    builder.id = "Audio337647/playlist_815366_686137_337647";
    
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    
    builder.shuffleMode = getPlaylistMode();
    
    builder.repeatMode = getRepeatMode();
    
    builder.activityClassName = getClass().getName();
    
    Playlist playlistTemplate = builder.build();    
    Audio337647_PlaylistManager.setCurrentPlaylist(playlistTemplate);
    
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337647_track_files);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337647_track_titles);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337647_track_descriptions);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337647_track_types);
    
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337647_playlist.json");
    
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    setRefreshProgress();
  }
  
  /**
   * Play hands the local playlist to the service and starts at its current index, or 0 without a
   * playlist. Prev and next use the service's own actions while it holds this playlist; otherwise
   * they only move the local current index and redraw the list without starting playback.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          
          audioService.startPosition = 0;
          
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          
          intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", currentTrack);
          
          intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
          
          startService(intent);
          
          String event = getAudioEventName();
          
          String name = getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service is on another playlist, prev only moves the local selection, so a later
        // Play starts from the chosen row.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else {
          boolean changed = false;
          
          if (playlist != null) {
            playlist.previous();
          
            changed = true;
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else {
          boolean changed = false;
          
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            
            changed = true;
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast each time.
        boolean playlistMode = getPlaylistMode() == ShuffleMode.SEQUENTIAL;
        
        if (playlistMode) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        RepeatMode repeatMode = getRepeatMode();
        
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            
            break;
          }
          
          case ONE_TRACK: {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            
            break;
          }
          
          case ALL_TRACKS: {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            
            break;
          }
          
          default: {
            break;
          }
        }
      }
    }
  }
  
  /**
   * When enabled, share is forced into the toolbar as an icon. The refresh item stays only for
   * expandable playlists, and a refresh that started before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareActionEnabled) {
      MenuItem shareOptionItem = menu.findItem(R.id.share);
      
      if (shareOptionItem != null) {
        shareOptionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (shareOptionItem != null) {
          shareOptionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          
          shareOptionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {      
      menu.removeItem(R.id.share);
    }
    
    // refreshMenuItem is taken from each new menu, so setRefreshProgress acts on the live item.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (refreshInProgress) {
        setRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    
    boolean result = super.onCreateOptionsMenu(inflater, menu, false);
    
    return result;
  }
  
  /**
   * Checks the radio entries that match the persisted modes each time the menu is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {    
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
      
      if (shuffleMenu != null) {
        ShuffleMode mode = getPlaylistMode();
        
        MenuItem selectedItem = null;
        
        int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        selectedItem = shuffleMenu.findItem(itemId);
        
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    
    if (repeatModeMenuItem != null) {
      SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
      
      if (repeatMenu != null) {
        RepeatMode mode = getRepeatMode();
        
        MenuItem selectedItem = null;
        
        int itemId = R.id.repeat_mode_off;
        
        switch (mode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            
            break;
          }
          
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            
            break;
          }
          
          default: {
            break;
          }
        }
        
        selectedItem = repeatMenu.findItem(itemId);
        
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    
    boolean result = super.onPrepareOptionsMenu(menu);
    
    return result;
  }
  
  /**
   * Items not marked handled go on to the base class; the shuffle items change the mode but are
   * still passed on, and the repeat items count as handled only with a playlist present.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    
    boolean handled = false;
    
    switch (itemId) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        
        handled = true;
        
        break;
      }

      // The scroll position is saved first, so the expanded list reopens at the same row when
      // setupRecyclerAdapter restores it.
      case R.id.refresh: {
        saveListState();
        
        expandPlaylist();
        
        String event = getAudioEventName();
        
        String name = getActivityTitleForAnalytics();
        
        handled = true;
        
        break;
      }
      
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        
        break;
      }
      
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        
        break;
      }
      
      case R.id.repeat_mode_off: {
        boolean available = playlist != null;
        
        if (available) {
          setRepeatMode(RepeatMode.OFF, null);
          
          handled = true;
        }
        
        break;
      }
      
      case R.id.repeat_mode_single: {
        boolean available = playlist != null;
        
        if (available) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          
          handled = true;
        }
        
        break;
      }
      
      case R.id.repeat_mode_all: {
        boolean available = playlist != null;
        
        if (available) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          
          handled = true;
        }
        
        break;
      }
      
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        
        handled = true;
        
        break;
      }
      
      // Prefers the service's now-playing text, skipping no_track, plus the uri when the item
      // allows it; without a loaded service track it describes the local current item, and with
      // nothing at all it uses the station name.
      case R.id.share: {
        String description = "";
        
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          
          AudioItem trackItem = audioService.getCurrentItem();
          
          if (trackItem != null) {
            if (trackItem.shareWithUri()) {
              if (description.length() > 0) {
                description += " ";
              }
              
              description += trackItem.uri;
            }
          }
        }
        else {
          if (playlist != null) {
            int trackIndex = playlist.getCurrentIndex();
            
            if (trackIndex != -1) {
              AudioItem trackItem = playlist.getCurrentItem();
              
              description = getTrackDescription(trackItem);
            }
          }
        }
        
        if (description.length() == 0) {
          String messageText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
          
          description = messageText;
        }
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        
        sendIntent.setType("text/plain");
        
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        
        startActivity(sendIntent);
        
        handled = true;
        
        break;
      }
    }
    
    if (!handled) {
      boolean systemResult = super.onOptionsItemSelected(item);
      
      if (systemResult) {
        return true;
      }
      
      return false;
    }

    return true;
  }
  
  /**
   * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and its OK
   * button and cancel clear showingTrackInfo, which onPrepareDialog and onSaveInstanceState read.
   * The progress dialog's cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    
    switch (id) {      
      case DIALOG_TRACK_INFO_ID: {
        LayoutInflater controlInflater = LayoutInflater.from(this);
        
        trackInfoView = controlInflater.inflate(R.layout.audio_track_info, null);
        
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
        
        builder = builder.setView(trackInfoView);
        
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int buttonSelected) {
            showingTrackInfo = false;
          }
        };
        
        builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
        
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        
        builder = builder.setOnCancelListener(onCancelListener);
        
        dialog = builder.create();
        
        break;
      }
      
      case DIALOG_GETTING_TRACK_INFO_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel acts only while a task exists; removeDialog discards the dialog, so the next
            // showDialog builds a new one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        });
        
        dialog = progressDialog;
        
        break;
      }
      
      default: {
        dialog = super.onCreateDialog(id);
        
        break;
      }
    }
    
    return dialog;
  }
  
  /**
   * For the info dialog, fills each section from the trackInfo fields and hides heading, rule and
   * text together when a field is empty. For the progress dialog, it starts the metadata fetch for
   * pendingItem, so each showing of that dialog begins a fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          
          if (titleView != null) {
            String titleStr = trackInfoTitle;
            
            // A missing title shows track_has_no_title instead of hiding the section.
            if ((titleStr == null) || (titleStr.length() <= 0)) {
              titleStr = getString(R.string.track_has_no_title);
            }
            
            titleView.setText(titleStr);
          }
          
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
          }
          else {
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
          
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
          }
          else {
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
          
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
          }
          else {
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
          
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              
              if (scrollView != null) {
                // restore the scroll position once the layout is done
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    int x = 0;
                    
                    scrollView.scrollTo(x, trackInfoScrollY);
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
            
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
      // Picks a metadata source for the pending item: stream metadata for live streams, an asset
      // descriptor for assets, and the file path otherwise. The stream result goes to
      // showTrackInfo, the file tags to metadataListener.
      final AudioItem item = pendingItem;
      
      if (item != null) {
        if (item.type.isLiveStream()) {
          // a stream whose page failed last time is not fetched again
          if (isNewErrorHtml(item.uri)) {
            // Setting pendingItem again keeps the item saved by onSaveInstanceState while the task
            // runs.
            this.pendingItem = item;
            
            MetadataFetchTask streamMetadataTask = new MetadataFetchTask(new MetadataFetchTask.ActionCallback() {
              @Override
              public void onResult(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
              
              @Override
              public void onError(String url, int code) {
                // Codes -3 and -1 (no page, unreadable page) remember the URL in lastBadHtml, so
                // isNewErrorHtml skips the fetch next time.
                if (code == -3 || code == -1) {
                  lastBadHtml = url;
                }
              }
            });
            
            this.pendingTask = streamMetadataTask;
            
            streamMetadataTask.execute(new String[]{item.uri});
          }
          else {
            // A URL that failed last time gets the dialog at once with TrackMetadata.empty() and
            // no fetch.
            showTrackInfo(item, TrackMetadata.empty());
          }
          
          return;
        }
        
        this.pendingItem = item;
        
        TrackInfoListener metadataListener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // Runs on the main thread. The file's tags fill artist, album and year (blank without
            // tags); the rest is set as showTrackInfo sets it.
            pendingTask = null;
            pendingItem = null;
            
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = (info != null) ? info.artist : "";
            trackInfoAlbum = (info != null) ? info.album : "";
            trackInfoYear = (info != null) ? info.year : "";
            trackInfoDescription = item.description;
            
            trackInfoScrollY = 0;
            
            showingTrackInfo = true;
            
            showDialog(DIALOG_TRACK_INFO_ID);
          }
        };
        
        // Asset paths get the playlist folder as a prefix when it is set; for example folder
        // "sounds" and uri "a.mp3" give "sounds/a.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataListener);
          
          this.pendingTask = assetMetadataTask;
          
          try {
            String address = item.uri;
            
            String dataFolder = (playlist != null) ? playlist.folder : null;
            
            boolean hasDataFolder = (dataFolder != null) && !"".equals(dataFolder);
            
            if (hasDataFolder) {
              address = dataFolder + "/" + address;
            }
            
            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(address)});
          }
          catch(IOException e) {
            e.printStackTrace();
            
            // If the asset cannot be opened, the pending state is dropped and the dialog still
            // appears, posted to the handler, with only the item's own fields.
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
        }
        else {
          // Items that are not assets have their uri read by StreamMetadataTask, which reports the
          // tags to metadataListener.
          StreamMetadataTask fileMetadataTask = new StreamMetadataTask(metadataListener);
          
          pendingTask = fileMetadataTask;
          
          fileMetadataTask.execute(new String[]{item.uri});
        }
      }
      else {
        // With no pending item there is nothing to fetch; the removal is posted so it happens
        // after this prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          });
        }
      }
    }
  }
  
  /**
   * True for any non-null URL other than lastBadHtml and false for null; while lastBadHtml is
   * null, every non-null URL counts as new.
   */
  private boolean isNewErrorHtml(String url) {
    boolean isNewErrorHtml = false;
    
    if (url != null) {
      if (!url.equals(lastBadHtml)) {
        isNewErrorHtml = true;
      }
    }
    
    return isNewErrorHtml;
  }
  
  /**
   * Clears the pending fetch, then on the main thread removes the progress dialog and fills the
   * info fields: the item title, with the stream's song title two lines below when present, and a
   * multi-line listener summary from the metadata; artist, album and year are blanked. Metadata is
   * compared with TrackMetadata.empty() by reference.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          
          String lineSeparator = System.getProperty("line.separator");
          
          String shoutcastText = "";
          
          if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
          }
          else {
            // An empty song title leaves just the item title, with no blank lines added.
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            
            // A status of 0 reads as offline and any other value as online.
            String liveText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            
            StringBuilder shoutcastBuilder = new StringBuilder()
                .append(liveText).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            
            shoutcastText = shoutcastBuilder.toString();
          }
          
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          
          showDialog(DIALOG_TRACK_INFO_ID);
          
          boolean isNewErrorHtml = isNewErrorHtml(item.uri);
        }
      });
    }
  }
}
