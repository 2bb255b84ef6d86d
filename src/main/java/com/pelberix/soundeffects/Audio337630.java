/*
 * Screen that lists a fixed set of sound tracks and controls their playback through a bound audio
 * service, with a cache service, a playlist manager service and a ringtone service alongside.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager to load or
 * expand it; the result arrives by broadcast at PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field is shared with the audio service once it connects, and isPlaylistPlaying decides
 * whether service broadcasts and control buttons act on this screen.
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
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor,
 * matching the three interfaces implemented here. Row clicks arrive in onItemClick and row menus
 * in onCreateItemContextMenu.
 */
public class Audio337630
	extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Background pass that reconciles the cache service's entries for this playlist with the files
   * on disk and with the audio service's playback state. It returns true when any entry changed,
   * so onPostExecute can redraw the rows. Its activity field is dereferenced without a check, so
   * it has to be set before execute; onStop cancels the task.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    Audio337630 activity;
    
    @Override
    protected final Boolean doInBackground(Object... params)
    {
      // Set to true after each setCached and setState call below (starting a download does not set
      // it). It is the only signal onPostExecute uses to decide whether to redraw.
      boolean result = false;
      // Either service may still be unbound when the task runs; without the cache service nothing
      // is reconciled and false is returned.
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // playlistPlaying is true when the service holds this same list. If the service holds
          // another list, an empty item is compared instead of the service's current item.
          boolean playlistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem playingItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          // isCancelled is checked on each step, so cancel(true) in onStop ends the pass at the
          // next item.
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingItem = item.matches(playingItem);
              // Only uris already known to the cache service are checked against disk and state;
              // an unknown uri still reaches the playing-state step further down.
              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  // A finished download is kept only while caching is enabled and its file is
                  // still on disk. Otherwise its cached flag is cleared.
                  boolean keepInCache = cacheEnabled;
                  // Example: with caching turned off, a cached entry is cleared here even when its
                  // file is still present.
                  if ((keepInCache) && (this.activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.activity.cacheService.getCacheFilePath(uri)).exists())) {
                    keepInCache = true;
                  } else {
                    keepInCache = false;
                  }
                  if (!keepInCache)
                  {
                    this.activity.cacheService.setCached(uri, false);
                    result = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a queued entry starts downloading when the item allows
                // caching and is not a live stream; a queued entry that does not qualify stays
                // queued.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistPlaying) || (!isPlayingItem)))
                {
                  // An entry marked PLAYING or STREAMING that is not the service's current item in
                  // this list is set to STOPPED, so a row that is no longer playing stops showing
                  // as active.
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The service's current item in this list then takes its state from the service:
              // STREAMING or PLAYING while playing, PAUSED when paused, and unchanged otherwise.
              if ((playlistPlaying) && (isPlayingItem))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the cached-flag check against disk is done; playback
          // states are left as they are.
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  boolean keepInCache = cacheEnabled;
                  if ((keepInCache) && (this.activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.activity.cacheService.getCacheFilePath(uri)).exists())) {
                    keepInCache = true;
                  } else {
                    keepInCache = false;
                  }
                  if (!keepInCache)
                  {
                    this.activity.cacheService.setCached(uri, false);
                    result = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.cacheService;
      }
      return new Boolean(result);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // The redraw is skipped when the task was cancelled, when nothing changed, or when the list
      // view is gone; changed is doInBackground's result.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Receives the audio service broadcasts registered in onStart and mirrors them on this screen's
   * controls, title and rows.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this screen's list. isPlaylistPlaying is
      // also false while audioService is null, so nothing here runs before the service connects.
      if (!Audio337630.this.isPlaylistPlaying()) {
        return;
      }
      if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
        intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for an unknown state name and
        // NullPointerException when the extra is missing, so the sender has to supply a valid
        // PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Paused: the play button is shown and the current-time label starts blinking.
        case Paused: 
          Audio337630.this.updatePlayPauseButtons(false);
          if (Audio337630.this.blinker != null) {
            Audio337630.this.blinker.start();
          }
          break;
        // Playing: refreshSeekBar re-reads the duration and starts the once-a-second updater. The
        // blinker is stopped and the label set to View.VISIBLE (0), because a stopped blink may
        // have left it hidden.
        case Playing: 
          Audio337630.this.refreshSeekBar();
          Audio337630.this.updatePlayPauseButtons(true);
          if ((Audio337630.this.blinker != null) && (Audio337630.this.currentTimeView != null))
          {
            Audio337630.this.blinker.stop();
            Audio337630.this.currentTimeView.setVisibility(0);
          }
          break;
        // Preparing: a new track is loading, so the title comes from the service, the pause button
        // is shown and progress is reset to 0:00.
        case Preparing: 
          if (Audio337630.this.audioService != null) {
            Audio337630.this.setTrackTitle(Audio337630.this.audioService.getNowPlayingText());
          }
          Audio337630.this.updatePlayPauseButtons(true);
          if ((Audio337630.this.blinker != null) && (Audio337630.this.currentTimeView != null))
          {
            Audio337630.this.blinker.stop();
            Audio337630.this.currentTimeView.setVisibility(0);
          }
          if (Audio337630.this.seekBar != null) {
            Audio337630.this.seekBar.setProgress(0);
          }
          Audio337630.this.setCurrentTimeText("0:00");
          break;
        // Stopped: seekBar is cleared in onStop, so it is looked up again before being reset.
        case Stopped: 
          if (Audio337630.this.seekBar == null) {
            Audio337630.this.seekBar = ((SeekBar)Audio337630.this.findViewById(R.id.seekbar));
          }
          if (Audio337630.this.seekBar != null) {
            Audio337630.this.seekBar.setProgress(0);
          }
          Audio337630.this.setCurrentTimeText("0:00");
          Audio337630.this.updatePlayPauseButtons(false);
          if ((Audio337630.this.blinker != null) && (Audio337630.this.currentTimeView != null))
          {
            Audio337630.this.blinker.stop();
            Audio337630.this.currentTimeView.setVisibility(0);
          }
          // After a stop the title is blanked unless it already reads the no_track text.
          // statusText holds the last title passed to setTrackTitle.
          if ((Audio337630.this.statusText != null) && (!Audio337630.this.statusText.equals(Audio337630.this.getString(R.string.no_track)))) {
            Audio337630.this.setTrackTitle("");
          }
          break;
        default: 
          break;
        }
        // Every state change redraws the rows. recyclerView is set in onCreate and used here
        // without a check.
        RecyclerView.Adapter adapter = Audio337630.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio337630.this.seekBar != null)
        {
          // The position uses the same units as getDuration, which refreshSeekBar sets as the
          // bar's maximum; the label shows it through TimeFormatter.
          int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
          Audio337630.this.seekBar.setProgress(seekPosition);
          Audio337630.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track. Otherwise, when the service is stopped and the
        // title is not no_track, an empty title replaces the new text; for example, a text
        // arriving after a stop leaves the title blank.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = Audio337630.this.getString(R.string.no_track);
        }
        else if ((Audio337630.this.audioService != null) && (Audio337630.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio337630.this.statusText != null) && (!Audio337630.this.statusText.equals(Audio337630.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        Audio337630.this.setTrackTitle(nowPlayingText);
      }
      else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
      {
        // A missing message leaves the current title as it is.
        String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio337630.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Receives the playlist manager's load, expand and error broadcasts, and installs the resulting
   * list on this screen and in the audio service.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean autoStartFirstTrack = true;
        // The list is handed to the service below only when the service is bound and holds either
        // no list or this same list. A service holding another list keeps it.
        if ((Audio337630.this.audioService == null) || ((Audio337630.this.audioService.getPlaylist() != null) && (!Audio337630.this.audioService.getPlaylist().isSameAs(Audio337630.this.playlist)))) {
          autoStartFirstTrack = false;
        }
        // Modes are read from preferences before the loaded list is installed, so the user's saved
        // shuffle and repeat choices override whatever the loaded file carried.
        Playlist.RepeatMode mode = Audio337630.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio337630.this.getPlaylistMode();
        // The loaded list comes through the manager's static current-playlist slot, not through
        // the intent; a null slot leaves the screen unchanged.
        Playlist loaded = Audio337630_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Audio337630.this.playlist = loaded;
          Audio337630.this.playlist.repeatMode = mode;
          Audio337630.this.playlist.shuffleMode = shuffleMode;
          // syncServiceToPlaylist runs after this.playlist is replaced, because it compares the
          // service's list with that field.
          Audio337630.this.syncServiceToPlaylist(Audio337630.this.playlist);
          Audio337630.this.refreshPlaylistView();
          Audio337630.this.updateShuffleIcon(Audio337630.this.getPlaylistMode());
          Audio337630.this.updateRepeatIcon(Audio337630.this.getRepeatMode());
          // Only this branch saves here. The expand branch relies on the SAVE_AFTER_EXPANDING
          // extra that expandPlaylist sends.
          Audio337630.this.savePlaylist();
          if (autoStartFirstTrack) {
            Audio337630.this.audioService.setPlaylist(Audio337630.this.playlist);
            Audio337630.this.audioService.startPosition = 0;
          }
          Audio337630.this.refreshSeekBar();
          if ((Audio337630.this.audioService != null) && (Audio337630.this.isPlaylistPlaying()) && (Audio337630.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (Audio337630.this.blinker != null) {
              Audio337630.this.blinker.start();
            }
          }
        }
      }
      else if ("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored list could be loaded, so it is built again from the resource arrays.
        Audio337630.this.expandPlaylist();
      }
      else if ("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean autoStartFirstTrack = true;
        if ((Audio337630.this.audioService == null) || ((Audio337630.this.audioService.getPlaylist() != null) && (!Audio337630.this.audioService.getPlaylist().isSameAs(Audio337630.this.playlist)))) {
          autoStartFirstTrack = false;
        }
        Playlist.RepeatMode mode = Audio337630.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio337630.this.getPlaylistMode();
        Playlist loaded = Audio337630_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Audio337630.this.playlist = loaded;
          Audio337630.this.playlist.repeatMode = mode;
          Audio337630.this.playlist.shuffleMode = shuffleMode;
          Audio337630.this.syncServiceToPlaylist(Audio337630.this.playlist);
          Audio337630.this.refreshPlaylistView();
          Audio337630.this.updateShuffleIcon(Audio337630.this.getPlaylistMode());
          Audio337630.this.updateRepeatIcon(Audio337630.this.getRepeatMode());
          if (autoStartFirstTrack) {
            Audio337630.this.audioService.setPlaylist(Audio337630.this.playlist);
            Audio337630.this.audioService.startPosition = 0;
          }
        }
        // The refresh indicator started by expandPlaylist is stopped even when the manager's slot
        // is empty.
        Audio337630.this.stopRefreshing();
      }
      else if ("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws for an unknown status name; a missing extra skips the switch entirely.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          // Save and load errors are ignored here; only an expand error stops the refresh
          // indicator.
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio337630.this.stopRefreshing();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  /**
   * Builds the share text for an item. Example: title "Rain", album "Nature", no artist, year
   * "2010" gives "Rain (Nature, 2010)". A remote item then gets a space and its uri appended.
   * Without a title, only the uri is used. A non-empty result goes through the listening_to format
   * string; otherwise "" is returned.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    StringBuilder sb = new StringBuilder();
    if (item != null)
    {
      if ((item.title != null) && (item.title.length() > 0))
      {
        sb.append(item.title);
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          sb.append(" (");
          if (hasAlbum)
          {
            sb.append(album);
            if (hasArtist) {
              sb.append(", ").append(artist);
            }
            if (hasYear) {
              sb.append(", ").append(year);
            }
          }
          else if (hasArtist)
          {
            sb.append(artist);
            if (hasYear) {
              sb.append(", ").append(year);
            }
          }
          else if (hasYear)
          {
            sb.append(year);
          }
          sb.append(")");
        }
        if (item.shareWithUri())
        {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          sb.append(item.uri);
        }
      }
    }
    return (sb.length() > 0) ? getString(R.string.listening_to, sb.toString()) : "";
  }
  
  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  private static boolean firstLaunch = true;
  /**
   * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
   * about the "material" key.
   */
  private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
  /**
   * -1 means no station chosen. onCreate replaces it with StationNames' default, and both share
   * actions fall back to that station's name when no track text exists.
   */
  int stationId = -1;
  /**
   * Set in onServiceConnected from the binder and cleared only in onDestroy, so after
   * onServiceDisconnected it can still point at the disconnected service. Many callers check it
   * for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService cacheService;
  /**
   * Set from bindService's return in onStart and again on connect; onStop unbinds only when it is
   * true.
   */
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
   * StatusText and compared with the no_track string by the receivers.
   */
  private String statusText;
  /**
   * Inflated once by onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState reads
   * its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info text, restored by onPrepareDialog after layout and saved
   * across recreation; 0 starts at the top.
   */
  int trackInfoScrollY;
  /**
   * Contents of dialog 2. showTrackInfo or the track-info helpers set them before showDialog(2),
   * and they are saved and restored so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as GettingTrackInfo so a recreated screen knows
   * a lookup was under way.
   */
  AudioItem trackInfoItem;
  /**
   * Lookup started in onPrepareDialog(3); cancelled when the progress dialog is cancelled or the
   * screen is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A uri compared by isNewBadHtml: a live stream with this exact uri gets no metadata fetch in
   * onPrepareDialog and opens with empty metadata instead. Volatile, so a write from another
   * thread is seen here; it is saved across recreation.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources have to be expanded by the playlist manager. It selects loading
   * versus building directly in onCreate, the save in onStop and the ad resume in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only when onCreate had no saved state. refreshPlaylistView or onServiceConnected,
   * whichever first finds both the playlist and the service, consumes it and may start track 0.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  /**
   * Refresh action from the options menu; null before the menu exists or when needRefreshAction
   * removed it.
   */
  private MenuItem refreshItem;
  /**
   * Set when a refresh starts before refreshItem exists, so onCreateOptionsMenu can start the
   * indicator later; saved across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;
  /**
   * Tints for controls and indicators; applyColorTheme replaces both from the toolbar theme or the
   * swatch color.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound means connected; serviceBinding means a bind was requested. onStop unbinds when
   * either is set, so a bind that is still pending is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These switch row context-menu entries and the share action on; onContextItemSelected checks
   * the row flags again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  boolean showingTrackInfo;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession pendingListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Holds a ringtone request across permission dialogs and the system settings screen; -1 in both
   * means nothing is pending. The code is 1, 2 or 3 and maps to ringtone types 1, 2 and 4.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Whether the next blink tick shows the time label.
   */
  private boolean blinkVisible = false;
  
  /**
   * Bind callbacks for the audio service. On connect, the screen and the service agree on which
   * Playlist object both use.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries a reference to the service object; its get() result is cast to
      // AudioService.
      Audio337630.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      Audio337630.this.serviceBound = true;
      Audio337630.this.refreshSeekBar();
      // A service already paused on this list resumes the blinking time label.
      if ((Audio337630.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Audio337630.this.isPlaylistPlaying())) {
        if (Audio337630.this.blinker != null) {
          Audio337630.this.blinker.start();
        }
      }
      if ((Audio337630.this.playlist != null) && (Audio337630.this.audioService != null))
      {
        Playlist oldAudioPlaylist = Audio337630.this.audioService.getPlaylist();
        // If the service holds a non-empty list, this screen adopts the service's object when it
        // is the same list, and the service keeps its own when it is another list. With no list or
        // an empty one, the service is given this screen's list.
        if ((oldAudioPlaylist != null) && (oldAudioPlaylist.size() != 0))
        {
          if (Audio337630.this.playlist.isSameAs(oldAudioPlaylist))
          {
            // Sharing one instance keeps the current index and player state seen by the rows in
            // step with the service.
            Audio337630.this.playlist = oldAudioPlaylist;
            Audio337630.this.audioService.startPosition = 0;
            Audio337630.this.audioService.setAutoPlay(false);

            // The adapter can still be null if refreshPlaylistView has not run; the cast assumes
            // the PlaylistAdapter set there.
            PlaylistAdapter adapter = (PlaylistAdapter)Audio337630.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldAudioPlaylist);
            }
          }
        }
        else
        {
          Audio337630.this.audioService.setPlaylist(Audio337630.this.playlist);
          Audio337630.this.audioService.startPosition = 0;
          Audio337630.this.audioService.setAutoPlay(false);
        }
        // Pending first-launch playback follows the same rule as refreshPlaylistView: track 0
        // starts only when the service is stopped or paused on another list, and the flag is
        // cleared either way.
        if (Audio337630.this.startPlaybackPending) {
          boolean sameAsService = Audio337630.this.playlist.isSameAs(Audio337630.this.audioService.getPlaylist());
          if ((Audio337630.this.audioService.isStopped()) || ((Audio337630.this.audioService.isPaused()) && (!sameAsService))) {
            Audio337630.this.playTrack(0);
          }
          Audio337630.this.startPlaybackPending = false;
        }
      }
      // Icons are updated from preferences even when no playlist exists yet.
      Audio337630.this.updateShuffleIcon(Audio337630.this.getPlaylistMode());
      Audio337630.this.updateRepeatIcon(Audio337630.this.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // audioService is left as it was; only the bound flag is cleared.
      Audio337630.this.serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      Audio337630.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio337630.this.cacheBound = true;
      // On connect the cache service loads the cache index file named for this screen.
      Audio337630.this.cacheService.loadCache("Audio337630_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio337630.this.cacheBound = false;
      Audio337630.this.pendingListener = null;
    }
  };
  // Toggles the current-time label on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio337630.this.currentTimeView == null) {
        return;
      }
      // Alternates between View.VISIBLE (0) and View.INVISIBLE (4); INVISIBLE keeps the label's
      // space, so the controls do not shift while blinking.
      if (Audio337630.this.blinkVisible) {
        Audio337630.this.currentTimeView.setVisibility(0);
      } else {
        Audio337630.this.currentTimeView.setVisibility(4);
      }
      Audio337630.this.blinkVisible = (!Audio337630.this.blinkVisible);
    }
  });
  /**
   * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
   * error paths run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 means it was not read.
   */
  private int displayRotation = -1;
  /**
   * Polls the service once a second while it plays. The bar and label follow getCurrentPosition,
   * and the runnable reposts itself through seekBar only while isPlaying is true, so a pause or
   * stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio337630.this.audioService == null) {
        return;
      }
      if (Audio337630.this.seekBar != null)
      {
        int position = Audio337630.this.audioService.getCurrentPosition();
        // A position of -1 is passed to the bar as it is, and the label shows 0:00 instead of a
        // formatted time.
        if (position != -1)
        {
          Audio337630.this.seekBar.setProgress(position);
          Audio337630.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio337630.this.seekBar.setProgress(position);
          Audio337630.this.setCurrentTimeText("0:00");
        }
        if (Audio337630.this.audioService.isPlaying()) {
          Audio337630.this.seekBar.postDelayed(Audio337630.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Continues a ringtone request once write-settings access is settled, for type code 1, 2 or 3
   * and a row. Without storage permission it asks for it, first through a rationale dialog when
   * Android wants one, and the answer reaches onRequestPermissionsResult under the same code. With
   * permission it calls setRingtone at once.
   */
  private void setRingtoneWithPermission(int ringtoneType, int position)
  {
    // Stored first, so onActivityResult and onRequestPermissionsResult can finish the request
    // later.
    pendingRequestCode = ringtoneType;
    pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Anything other than the positive button drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // The request code is the stored type code, which onRequestPermissionsResult maps
              // back to a ringtone type.
              ActivityCompat.requestPermissions(Audio337630.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio337630.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio337630.this.pendingRequestCode = -1;
              Audio337630.this.pendingItemIndex = -1;
              break;
            default: 
              Audio337630.this.pendingRequestCode = -1;
              Audio337630.this.pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio337630.this.pendingRequestCode = -1;
            Audio337630.this.pendingItemIndex = -1;
          }
        });
      }
      else
      {
        // Same request without the rationale dialog; ringtoneType doubles as the request code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      }
    }
    else
    {
      // Code 3 becomes type 4, as in getRingtoneTypeName; for example, the alarm entry (group 3)
      // ends in setRingtone(position, 4). Any other code does nothing, and the pending pair is
      // cleared in every case.
      switch (ringtoneType)
      {
      case 1: 
        setRingtone(position, 1);
        break;
      case 2: 
        setRingtone(position, 2);
        break;
      case 3: 
        setRingtone(position, 4);
        break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  
  /**
   * Fills dialog 2's fields from an item and optional stream metadata, then shows it. The work is
   * posted to handler, so a background callback can call this. The lookup fields are cleared
   * first, so the progress dialog's cancel listener finds no task to cancel.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 is the progress dialog; removing it closes it and makes onCreateDialog build
          // a new one next time.
          Audio337630.this.removeDialog(3);
          String shoutcastText = "";
          // Metadata counts as present only when it is non-null and not the object
          // TrackMetadata.empty() returns; the comparison is by reference.
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // The song title follows the item title after two line separators; for title "Radio"
              // and song "Tune", the text is "Radio", a blank line, then "Tune".
              Audio337630.this.trackInfoTitle = (item.title + lineSep + lineSep + metadata.getSongTitle());
            } else {
              Audio337630.this.trackInfoTitle = item.title;
            }
            // A non-zero status reads as online.
            String status = Audio337630.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // from its format string.
            shoutcastText = status + lineSep + Audio337630.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineSep + Audio337630.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + lineSep + Audio337630.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + lineSep + Audio337630.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
          }
          else
          {
            Audio337630.this.trackInfoTitle = item.title;
          }
          Audio337630.this.trackInfoShoutcast = shoutcastText;
          // Artist, album and year are cleared, so onPrepareDialog hides those sections on this
          // path.
          Audio337630.this.trackInfoArtist = "";
          Audio337630.this.trackInfoAlbum = "";
          Audio337630.this.trackInfoYear = "";
          Audio337630.this.trackInfoDescription = item.description;
          Audio337630.this.trackInfoScrollY = 0;
          Audio337630.this.showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so they have
          // to be in place first.
          Audio337630.this.showDialog(2);
          Audio337630.this.isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Called by the track-info helpers before they fill the dialog: the lookup is over, so it is
   * no longer kept for cancelling.
   */
  void clearTrackInfoTask()
  {
    trackInfoTask = null;
  }

  /**
   * Called by the track-info helpers before dialog 2 opens: new info starts scrolled to the top.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Called by the track-info helpers: no item waits for info any more, so a recreated screen
   * does not fetch again.
   */
  void clearPendingTrackInfoItem()
  {
    trackInfoItem = null;
  }
  
  /**
   * Applies the mode to this screen's list, then to the service's list, updates the icon, stores
   * the mode and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      // SHUFFLE reorders the list now; SEQUENTIAL only changes the mode field here.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled separately only when its order differs from ours, so a
        // shared or equal list is not shuffled a second time.
        if ((playlist == null) || (!audioPlaylist.hasSameOrder(playlist))) {
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // Same preferences file and key that getPlaylistMode reads, so the next read returns this
    // mode; commit writes synchronously.
    SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes get the plain shuffle drawable with the inactive tint. SHUFFLE
   * keeps the current drawable and gets the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    int color;
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      default: 
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the service and to this screen's list, updates the icon, and stores the
   * mode under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one drawable
   * and ALL_TRACKS the repeat drawable, both with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    int color;
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode)
      {
      case OFF: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by which; dismissing the dialog without
   * a button goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Playing is shown only when the service holds this list; otherwise the play button is visible
   * whatever the argument. The two buttons swap between visible and GONE (8), and each is looked
   * up when not yet cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if ((isPlaying) && (isPlaylistPlaying())) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, any non-null uri
   * counts as new.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Asks for system-settings write access, which onContextItemSelected checks before a ringtone
   * request. OK opens the system screen for this package with request code 50, and
   * onActivityResult then continues the stored request. Cancel or dismiss drops it.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int position)
  {
    pendingRequestCode = ringtoneType;
    pendingItemIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
          Audio337630.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio337630.this.pendingRequestCode = -1;
          Audio337630.this.pendingItemIndex = -1;
          break;
        default: 
          Audio337630.this.pendingRequestCode = -1;
          Audio337630.this.pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio337630.this.pendingRequestCode = -1;
        Audio337630.this.pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * Null or empty messages are ignored. A single Toast is made lazily and reused, with its text
   * replaced on each call.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means no color was supplied: the toolbar theme's text color becomes active, and if no
   * toolbar theme resolves, activeColor keeps its previous value. The inactive tint is derived
   * from the active one through the theme. Controls get the active tint; shuffle and repeat get
   * the inactive tint until updateShuffleIcon and updateRepeatIcon set their mode's tint.
   */
  private void applyColorTheme(int serviceColor)
  {
    if (serviceColor == -1)
    {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        serviceColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        activeColor = serviceColor;
      }
    }
    else
    {
      activeColor = serviceColor;
    }
    inactiveColor = activeColor;
    int inactiveTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (inactiveTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveTheme), activeColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }
  
  /**
   * Checks each precondition in turn and shows a long toast (duration 1) for the first that fails:
   * external storage mounted, a playlist, a valid row, not a live stream, and a phone for type 1.
   * Otherwise SetRingtoneService is started with the item, the list's folder and the type;
   * SetRingtoneReceiver is registered for its result broadcasts.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (!"mounted".equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), 1).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem currentItem = null;
    if (playlist.isValidIndex(itemIndex)) {
      currentItem = playlist.getItem(itemIndex);
    }
    if (currentItem != null)
    {
      // Live streams are refused for every ringtone type.
      if (currentItem.type.isLiveStream())
      {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), 1).show();
        return;
      }
      boolean hasPhoneService = hasPhoneService();
      // Without a phone (PHONE_TYPE_NONE), only ringtone type 1 is refused; notification and alarm
      // sounds still go ahead.
      if ((!hasPhoneService) && (ringtoneType == 1))
      {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
        return;
      }
      Intent setIntent = new Intent(this, SetRingtoneService.class);
      setIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", currentItem);
      setIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      setIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(setIntent);
    }
    else
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Moves the list's current index. Then, when the service is known and the adapter has an item at
   * pos, it hands the list to the service and sends the play action with the track index. If the
   * service is not bound yet, the same intent is used to bind; otherwise the seek bar is refreshed
   * at once.
   */
  private void playTrack(int pos)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    // The item comes from the adapter, which has to be a PlaylistAdapter; recyclerView is set in
    // onCreate.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)((PlaylistAdapter)adapter).getItem(pos);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", pos);
      startService(intent);
      // Clearing the cached title view makes the next refreshSeekBar copy the service's
      // now-playing text into the title.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Maps ringtone types 1, 2 and 4 to display names. Any other value throws
   * IllegalArgumentException, so callers pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameId = 0;
    switch (ringtoneType)
    {
    case 1: 
      nameId = R.string.ringtone;
      break;
    case 2: 
      nameId = R.string.notification_sound;
      break;
    case 4: 
      nameId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameId);
  }
  
  /**
   * The view is looked up once and cached; onStop clears it so it is found again later.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Asks the playlist manager to expand the tracks from resource arrays. The base list is put in
   * the manager's static slot before the intent is sent. The reply arrives as PLAYLIST_EXPANDED or
   * ERROR in PlaylistManagerReceiver, and the refresh indicator runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.pelberix.soundeffects.Audio337630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337630_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same id as the list onCreate builds directly from the resource arrays.
    builder.id = "Audio337630/playlist_815366_686137_337630";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Playlist basePlaylist = builder.build();
    Audio337630_PlaylistManager.setCurrentPlaylist(basePlaylist);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337630_track_files);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337630_track_titles);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337630_track_descriptions);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337630_track_types);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337630_playlist.json");
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }
  
  /**
   * Creates the adapter on the first call and afterwards swaps its list, restores the scroll row
   * saved by savePreferences, then starts pending first-launch playback. The scroll row comes from
   * this activity's own preferences (getPreferences), not from the shared mode file.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337630));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if ((startPlaybackPending) && (playlist != null) && (audioService != null))
    {
      boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
      // A first-launch start plays track 0 only when the service is stopped, or paused on a
      // different list. If the service is paused on this list, it stays paused. The flag is
      // cleared either way.
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
        playTrack(0);
      }
      startPlaybackPending = false;
    }
  }
  
  /**
   * Enum.valueOf never returns null, so the fallbacks to the list, the service and OFF run only
   * when getSharedPreferences returns null. A stored name that matches no mode throws.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same rule as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Saves the first completely visible row, or 0 when none is (-1), plus the list's player state
   * and current index. Nothing is saved while layoutManager is null.
   */
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemIndex == -1) {
        firstVisibleItemIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItemIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True when the service holds this screen's list, whether it is playing, paused or stopped.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 there is no runtime check for system settings, so true is returned.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager counts
   * as a phone.
   */
  private boolean hasPhoneService()
  {
    boolean hasService = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      hasService = false;
    }
    return hasService;
  }
  
  /**
   * With the menu item present, expanding its action view shows the indicator.
   */
  private void startRefreshing()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshInProgress = false;
    } else {
      // The menu is not ready yet; start once it is created.
      refreshInProgress = true;
    }
  }
  
  /**
   * Collapses the indicator and clears the pending flag, so a later menu build does not restart
   * it.
   */
  private void stopRefreshing()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }
  
  /**
   * Looks the bar up again on each call, since onStop clears it. The bar is disabled unless the
   * service holds this list. Otherwise it takes the duration as its maximum, shows position and
   * total (0:00 for -1), starts the updater while playing, installs the drag listener and syncs
   * the play and pause buttons.
   */
  private void refreshSeekBar()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService == null) || (!isPlaylistPlaying()))
      {
        seekBar.setEnabled(false);
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is filled only when no title view is cached, which playTrack and onStop
          // arrange by clearing it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String currentTime;
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);
          // Duration is read again for the total label; -1 shows 0:00.
          duration = audioService.getDuration();
          String totalTime;
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // setProgress from code also calls this listener with fromUser false; only user drags
            // seek.
            if (!fromUser) {
              return;
            }
            if (Audio337630.this.audioService != null)
            {
              // The seek is sent only while the service holds this list, but the label follows the
              // thumb either way.
              if (Audio337630.this.isPlaylistPlaying()) {
                Audio337630.this.audioService.seekTo(progress);
              }
              Audio337630.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  
  /**
   * The intent carries only the file name; the list reaches the manager through its static slot,
   * which is set just before the service is started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.pelberix.soundeffects.Audio337630.PlaylistManager.action.SAVE", null, this, Audio337630_PlaylistManager.class);
    intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337630_playlist.json");
    Audio337630_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  // Hands the new playlist to the audio service, keeping the service's current track selected when possible.
  private void syncServiceToPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // With no list in the service, the new list is handed over directly.
      Playlist oldAudioPlaylist = audioService.getPlaylist();
      if (oldAudioPlaylist != null)
      {
        Playlist.sync();
        // isEquivalentTo is checked against the playlist field, which callers set to newPlaylist
        // just before. When the two are not equivalent and not the same list, the method returns
        // and the service keeps its list.
        if (!oldAudioPlaylist.isEquivalentTo(playlist))
        {
          if (!oldAudioPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's index is kept if the new list has the same item there; otherwise
          // the service's current item is searched by item, then by uri. For example, with the
          // service at index 3 on an item now at row 5, indexOf returns 5 and row 5 becomes
          // current.
          int newPlaylistIndex = oldAudioPlaylist.getCurrentIndex();
          if ((newPlaylistIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newPlaylistIndex = newPlaylist.indexOf(currentItem);
              if (newPlaylistIndex == -1) {
                newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newPlaylistIndex = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(newPlaylistIndex)) {
            newPlaylist.setCurrentIndex(newPlaylistIndex);
          }
        }
        // Player state is copied from the service in every case that reaches this line.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Negative positions are ignored; others play that row through playTrack.
   */
  @Override
  public final void onItemClick(int pos)
  {
    if (pos < 0) {
      return;
    }
    playTrack(pos);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Adds entries by group id, with the row index as item id: 6 track info, 1 ringtone (only with a
   * phone), 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. An invalid
   * row gets no header and no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(itemIndex))
      {
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null)
        {
          // A row without an item gets a generic header and no track-info entry.
          menu.setHeaderTitle(item.title);
          menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled)
        {
          boolean hasPhoneService = hasPhoneService();
          if (hasPhoneService) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio337630_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared helper whether the parent screen is reachable under the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission. If
   * access was granted, the stored request continues through setRingtoneWithPermission, which may
   * still ask for storage permission; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        // Both values must be set; -1 in either means nothing is pending.
        if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
          setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    Intent intent;
    if (viewId == R.id.play) {
      if (audioService != null)
      {
        // Play hands this list to the service and plays its current index, or index 0 when there
        // is no list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null)
      {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // With this list in the service, the service moves to the previous track. Otherwise only the
      // local list's index moves and the rows redraw, without starting playback.
      if (isPlaylistPlaying())
      {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else if (viewId == R.id.next) {
      // Same as previous, using a MANUAL advance on the local list.
      if (isPlaylistPlaying())
      {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
      Playlist.ShuffleMode currentMode = getPlaylistMode();
      Playlist.ShuffleMode newMode;
      String message;
      if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        newMode = Playlist.ShuffleMode.SHUFFLE;
        message = getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
        message = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(newMode, message);
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
      Playlist.RepeatMode currentMode = getRepeatMode();
      switch (currentMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }
  
  /**
   * The menu item's id is the row index and its group is the action. Entries whose feature flag is
   * off break out and end at the final return true; groups not listed go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent = null;
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    case 1: 
      if (!ringtoneEnabled) {
        break;
      }
      // Write-settings access is settled first; storage permission follows in
      // setRingtoneWithPermission. The group number is passed on as the type code.
      if (canWriteSettings()) {
        setRingtoneWithPermission(1, itemId);
      } else {
        requestWriteSettingsPermission(1, itemId);
      }
      return true;
    case 2: 
      if (!notificationEnabled) {
        break;
      }
      if (canWriteSettings()) {
        setRingtoneWithPermission(2, itemId);
      } else {
        requestWriteSettingsPermission(2, itemId);
      }
      return true;
    case 3: 
      if (!alarmEnabled) {
        break;
      }
      if (canWriteSettings()) {
        setRingtoneWithPermission(3, itemId);
      } else {
        requestWriteSettingsPermission(3, itemId);
      }
      return true;
    case 4: 
      if (shareEnabled) {
        if (playlist != null)
        {
          AudioItem selItem = playlist.getItem(itemId);
          if (selItem != null) {
            // An empty share text, as for a row with neither title nor uri, falls back to the
            // station name.
            String text = buildNowPlayingText(selItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, new Object[] { StationNames.getName(this, stationId) });
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        // The send intent exists only when an item was found; otherwise a toast was shown and the
        // case breaks.
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    case 6: 
    {
      if (playlist != null)
      {
        AudioItem selItem = playlist.getItem(itemId);
        if (selItem != null)
        {
          selItem.type.isLiveStream();
          // The item is stored and dialog 3 shown; onPrepareDialog(3) then starts the lookup for
          // it.
          trackInfoItem = selItem;
          showDialog(3);
        }
      }
      return true;
    }
    case 11: 
    {
      if (playlist != null)
      {
        AudioItem selItem = playlist.getItem(itemId);
        // Downloads cacheable, non-live items with autoplay: through the bound cache service when
        // present, otherwise by a DOWNLOAD intent.
        if ((selItem != null) && (selItem.isCacheable()) && (!selItem.type.isLiveStream()))
        {
          if (cacheService != null)
          {
            cacheService.download(selItem.uri, false, true);
          }
          else
          {
            intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selItem.uri);
            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
            startService(intent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    }
    case 12: 
    {
      if (playlist != null)
      {
        AudioItem selItem = playlist.getItem(itemId);
        if ((selItem != null) && (selItem.isCacheable()) && (!selItem.type.isLiveStream()))
        {
          // Download without autoplay, through the bound service or by a DOWNLOAD intent with
          // AUTOPLAY false.
          if (cacheService != null)
          {
            cacheService.download(selItem.uri, false, false);
            return true;
          }
          intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selItem.uri);
          intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
          startService(intent);
        }
      }
      return true;
    }
    case 13: 
    {
      // Cancelling needs the bound cache service; without it nothing happens.
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem selItem = playlist.getItem(itemId);
        if (selItem != null) {
          cacheService.cancelDownload(selItem.uri);
        }
      }
      return true;
    }
    case 14: 
    case 15: 
      // Plays from this row, as a row click does.
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop apply only when the service holds this list and the row is its current one.
    case 16: 
      if ((audioService != null) && (playlist != null))
      {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if ((sameAsService) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      return true;
    case 17: 
      if ((audioService != null) && (playlist != null))
      {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if ((sameAsService) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      return true;
    // Restart seeks to 0 when this list is playing and sets the entry's cache position to 0.
    // The list is redrawn if anything was done.
    case 18: 
    {
      if ((audioService != null) && (playlist != null))
      {
        boolean listNeedsRefresh = false;
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if ((sameAsService) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setPosition(playlist.getUri(itemId), 0);
          }
          listNeedsRefresh = true;
        }
        else if (cacheService != null)
        {
          cacheService.setPosition(playlist.getUri(itemId), 0);
          listNeedsRefresh = true;
        }
        if (listNeedsRefresh)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    }
    case 19: 
    {
      if (playlist != null)
      {
        AudioItem selItem = playlist.getItem(itemId);
        if (selItem != null)
        {
          // Deletes the cached file through the bound service, or with a DELETE intent when
          // unbound.
          if (cacheService != null)
          {
            cacheService.delete(selItem.uri);
            return true;
          }
          intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selItem.uri);
          startService(intent);
        }
      }
      return true;
    }
    default: 
      return super.onContextItemSelected(item);
    }
    // Reached by the breaks of disabled or failed entries.
    return true;
  }
  
  /**
   * Builds the controls and the list, restores saved dialog and refresh state, then either starts
   * the playlist manager's load, builds the list directly from resource arrays, or, while the
   * manager is already loading, waits for its broadcast. Services and receivers are bound later,
   * in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio337630_activity_title);
    // Only a fresh start (no saved state) plays track 0 once the list and the service are both
    // ready.
    startPlaybackPending = (savedInstanceState == null);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own root id instead of replacing it.
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(8);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The layout must contain the recycler view; it is used without a check here and elsewhere.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationId == -1) {
      stationId = StationNames.getDefaultId(this);
    }
    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved lookup item means a fetch was running, which counts as showing track info for the
      // max-age choice below.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        wasShowingTrackInfo = true;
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
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // While the manager is loading, no new load is started; the outcome arrives by broadcast.
    if (!Audio337630_PlaylistManager.isLoading(this))
    {
      boolean needsExpansion = Playlist.isExpandable(this, R.array.Audio337630_track_types, R.array.Audio337630_track_files);
      playlistExpandable = needsExpansion;
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is passed instead when track info was showing or being
        // fetched before recreation.
        long maxAgeMillisecs = 86400000L;
        if ((showingTrackInfo) || (wasShowingTrackInfo)) {
          maxAgeMillisecs = 0L;
        }
        Intent loadIntent = new Intent("com.pelberix.soundeffects.Audio337630.PlaylistManager.action.LOAD", null, this, Audio337630_PlaylistManager.class);
        loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337630_playlist.json");
        loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337630/playlist_815366_686137_337630";
        // Not expandable: the list is built straight from the four resource arrays with the stored
        // modes, and shown at once.
        Playlist.PlaylistBuilder trackBuilder = builder
          .fromResources(this, R.array.Audio337630_track_files, R.array.Audio337630_track_titles, R.array.Audio337630_track_descriptions, R.array.Audio337630_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.activityClassName = getClass().getName();
        playlist = trackBuilder.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start while loading, expandability is computed here because no saved value
      // exists; otherwise the restored values are kept.
      if (savedInstanceState == null) {
        needRefreshAction = (playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio337630_track_types, R.array.Audio337630_track_files));
      }
      // A running expansion shows the refresh indicator again.
      if (Audio337630_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch color.
    applyColorTheme(-1);
  }
  
  /**
   * Managed dialogs: this runs once per id, and onPrepareDialog runs before each showing. Dialog 2
   * shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the indeterminate
   * progress shown during a lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
      
      return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels a running lookup and removes the dialog so it
          // is rebuilt next time; with no task it just closes.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * The share item is pinned to the bar (setShowAsAction 2 is SHOW_AS_ACTION_ALWAYS) or removed
   * when disabled. The refresh item is kept only when needRefreshAction is set, and a refresh
   * requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshing();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
  }
  
  /**
   * A running lookup is cancelled, and the lookup item and service reference are cleared.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }
  
  /**
   * Share takes the service's now-playing text, excluding the no_track string, plus the current
   * item's uri when shareWithUri allows. With no service track it uses the list's current item,
   * and empty text falls back to the station name. Shuffle items leave done false, so the
   * superclass also receives them; repeat items are handled only when a list exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean done = false;
    switch (item.getItemId())
    {
    case R.id.share: 
    {
      String message = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String text = audioService.getNowPlayingText();
        if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, new Object[] { text });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.shareWithUri()))
        {
          if (message.length() > 0) {
            message = message + " ";
          }
          message = message + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        message = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (message.length() == 0) {
        message = getString(R.string.listening_to, new Object[] { StationNames.getName(this, stationId) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", message);
      startActivity(intent);
      done = true;
      break;
    }
    case R.id.refresh: 
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      done = true;
      break;
    case R.id.goto_current_track: 
      // This entry only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, 1).show();
      done = true;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      done = true;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        done = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        done = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        done = true;
      }
      break;
    }
    if (!done) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * The scroll row and playback index are saved on each pause, so refreshPlaylistView can restore
   * them.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2: each section's heading, divider and text show the stored value, or are hidden (GONE,
   * 8) when it is empty. Dialog 3: starts the lookup for trackInfoItem, or posts an error runnable
   * when there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    TextView titleView; View heading; View dividerLine; TextView textView;
    if (id == 2)
    {
      // Nothing is filled unless track info is meant to be showing and the view exists.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      heading = trackInfoView.findViewById(R.id.artist_heading);
      dividerLine = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoArtist);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      dividerLine = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      dividerLine = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoYear);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(0);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      dividerLine = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(0);
        }
        if (textView != null)
        {
          textView.setText(trackInfoDescription);
          textView.setVisibility(0);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after layout, once the text has its height; it restores
            // trackInfoScrollY.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio337630.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (dividerLine != null) {
          dividerLine.setVisibility(8);
        }
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
    }
    else if (id == 3)
    {
      AudioItem item = trackInfoItem;
      if (item != null)
      {
        // Live streams get a metadata fetch unless their uri equals lastBadHtml, in which case the
        // dialog opens with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            trackInfoItem = item;
            Audio337630MetadataResultListener listener = new Audio337630MetadataResultListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        trackInfoItem = item;
        Audio337630TrackInfoLoadedListener listener = new Audio337630TrackInfoLoadedListener(this, item);
        // Assets are opened from the list's folder; other items go to StreamMetadataTask with
        // their uri.
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;
          try
          {
            String source = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For folder "sfx" and uri "a.mp3" the path is "sfx/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + source : source;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the lookup state is cleared and
            // Audio337630ShowTrackInfoRunnable is posted for the item.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Audio337630ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        StreamMetadataTask task = new StreamMetadataTask(listener);
        trackInfoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Audio337630TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        item = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case OFF: 
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
        }
        item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 come from setRingtoneWithPermission; other codes go to the superclass.
   * The pending pair is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // An empty grantResults (an interrupted request) counts as denied.
      // Request code 3 maps to ringtone type 4.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Ads are resumed only for expandable playlists.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Raised when the framework keeps a non-configuration instance; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the dialog and refresh state under the same keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the key is
    // absent and onCreate restores 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the audio service unless it is bound or binding, binds the cache service, registers each
   * of the three receivers once, then refreshes the seek bar. onStop undoes each step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      // Set before bindService, so a second onStart before the connection arrives does not bind
      // twice.
      serviceBinding = true;
      
      Intent startIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound through cacheConnection, which opens this screen's index.
    if (!cacheBound) {
      // bindService's return value is kept, so a failed bind leaves cacheBound false and onStop
      // skips the unbind.
      cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
      filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Before the audio service connects, the bar stays disabled; onServiceConnected refreshes it
    // again.
    refreshSeekBar();
  }
  
  /**
   * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
   * cache sync, unbinds both services, unregisters the receivers, drops cached views, and stops
   * the blinking and the refresh indicator.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio337630_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped, so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    if (blinker != null)
    {
      // The time label is left visible once blinking stops.
      blinker.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(0);
      }
    }
    stopRefreshing();
  }
  
  /**
   * A background of -1 leaves the controls' color alone. The title color is always passed to
   * applyColorTheme, where -1 means using the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int titleColor)
  {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(titleColor);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  protected void setContentView()
  {
    // Sets the audio_main layout that onCreate's view lookups run against.
    setContentView(R.layout.audio_main);
  }
}
