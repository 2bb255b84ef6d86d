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
import android.os.Parcelable;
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
 * Implements the panel click listener and both PlaylistAdapter callbacks, so the adapter reports
 * row taps and context-menu creation back here with the row position, which is then used directly
 * as a playlist index.
 */
public class Audio337625 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean firstLaunch = true;
	private static ActivityHelper parentChecker = new ActivityHelper();
	
	/**
	 * Used as the playlist id both for the list built from resources in onCreate() and for the
	 * template handed to the manager in expandPlaylist(), so both paths produce playlists that
	 * carry the same id.
	 */
	private static final String EXPANDED_FILE = "Audio337625/playlist_815366_686137_337625";
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog() and filled in onPrepareDialog().
	 * Showing DIALOG_PROGRESS is what starts a track-info lookup, and DIALOG_TRACK_INFO displays
	 * the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	// Context menu groups
	private static final int RINGTONE_CATEGORY = 1;
	/**
	 * Each category is passed as the group id to menu.add(), with the row position as the item id.
	 * onContextItemSelected() therefore switches on getGroupId() and indexes the playlist with
	 * getItemId(). onCreateItemContextMenu() adds only the info, ringtone, notification, alarm and
	 * share groups; the remaining groups are handled in onContextItemSelected() but not added
	 * there.
	 */
	private static final int NOTIFICATION_SOUND_CATEGORY = 2;
	private static final int ALARM_SOUND_CATEGORY = 3;
	private static final int SHARE_CATEGORY = 4;
	private static final int TRACK_INFO_CATEGORY = 6;
	private static final int DOWNLOAD_AUTO_PLAY_CATEGORY = 11;
	private static final int DOWNLOAD_CATEGORY = 12;
	private static final int CANCEL_DOWNLOAD_CATEGORY = 13;
	private static final int PLAY_TRACK_CATEGORY = 14;
	private static final int PLAY_TRACK_ALL_CATEGORY = 15;
	private static final int PAUSE_TRACK_CATEGORY = 16;
	private static final int STOP_TRACK_CATEGORY = 17;
	private static final int REWIND_TRACK_CATEGORY = 18;
	private static final int DELETE_FROM_CACHE_CATEGORY = 19;
	
	// Permission request codes
	private static final int SET_RINGTONE_PERMISSION = 1;
	/**
	 * These codes double as pendingRequestCode values and as the requestCode given to
	 * ActivityCompat.requestPermissions(), so onRequestPermissionsResult() can map each one back
	 * to a RingtoneManager type.
	 */
	private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int SET_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult().
	 * onActivityResult() matches it to resume the pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * onCreate() replaces -1 with StationNames.getDefaultId(). Afterwards the id is used only to
	 * look up the station name that serves as the fallback share text.
	 */
	int sourceId = -1; // * -1 means uninitialized
	/**
	 * Set by onToolbarSwatchReady() and painted as the control panel background.
	 */
	private int toolbarColor;
	
	/**
	 * Mirrors the last text passed to setTrackTitle(). It is saved in the instance state and
	 * compared with the no_track string to decide whether a status or error message should survive
	 * a stop.
	 */
	private String statusText;

	/**
	 * Together with pendingTrackPosition, holds the chosen request and row across the asynchronous
	 * permission and settings dialogs. -1 in either means nothing is pending, and every finishing
	 * path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	
	/**
	 * Assigned only by playerConnection once a bind completes, and cleared in onDestroy(). Because
	 * binding is asynchronous, callers check it for null. It is kept across onStop(), so after a
	 * restart it can refer to the service before the new bind finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Set from bindService()'s return value in onStart() and set again in onServiceConnected(), so
	 * it becomes true as soon as a bind is accepted, before the connection object exists.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * A single Toast is created lazily and reused, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as the same translucent white and are recomputed by applyToolbarColor().
	 * The active color tints the transport buttons and time labels; the inactive one tints shuffle
	 * and repeat when they are off.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * serviceBound becomes true in onServiceConnected(), while bindRequested stays true from the
	 * bind call until onStop(). Checking both keeps onStart() from binding twice during one start
	 * cycle.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false; // * We did bindService() but it is not finished - don't bind again
	
	/**
	 * These gates decide which row context-menu entries are added, and they are checked again
	 * before a selected entry is acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu() whether the toolbar share item is pinned to the bar or
     * removed.
     */
    private boolean shareActionEnabled = true;
	
	/**
	 * Inflated in onCreateDialog() for the track-info dialog. onPrepareDialog() fills it, and
	 * onSaveInstanceState() reads its scroll position from it.
	 */
	private View trackInfoView;
	boolean showingTrackInfo; // * Is a dialog showing the track info?
	int trackInfoScrollY; // * Scroll position of the track info dialog
	String trackInfoTitle; // * Track info loaded into the dialog
	/**
	 * These strings are the dialog's content. They are kept in fields so that
	 * onSaveInstanceState() can store them and onPrepareDialog() can rebuild the dialog after the
	 * activity is recreated.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem; // * Item whose track info is being loaded
	TrackInfoTask pendingTask; // * Track info lookup that is still running
	/**
	 * Holds the last stream URL whose metadata lookup failed with code -1 or -3. isNewBadHtml()
	 * compares against it so the same URL is not fetched again, and it is carried across
	 * recreation in the Bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * The activity's playlist. onServiceConnected() may swap in the service's instance, and
	 * PlaylistManagerReceiver may swap in the manager's, so references taken before a swap go
	 * stale.
	 */
	private Playlist playlist;

	private CacheSession playlistConnection;

	private SeekBar seekBar; // * Seek bar for the currently playing track
	private TextView currentTimeView; // * Position of the currently playing track
	private TextView totalTimeView; // * Duration of the currently playing track
	private TextView trackTitleView; // * Status text or track title
	/**
	 * Looked up by id on first use and kept. Only one of the two buttons is visible at a time, as
	 * chosen by updatePlayPauseButtons().
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean playlistExpandable; // * Does this activity need to expand a playlist template?
    private boolean autoScrollPending; // * Play the first track once the service and playlist are ready
    private boolean retainingInstance;

    /**
     * Assigned in onCreate(). The receivers, playTrack() and onClick() call getAdapter() on it
     * directly, so they rely on onCreate() having run first.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null until onCreateOptionsMenu() finds the refresh item. Until then, startRefreshAnimation()
	 * only records progressActive, and onCreateOptionsMenu() replays that flag once the item
	 * exists.
	 */
	private MenuItem refreshItem;
	private boolean progressActive; // Is progress animated in the action bar?
	private boolean refreshNeeded; // Does action bar need to include Refresh icon?
    
    /**
     * Registered in onStart() for five service actions. Every action is dropped unless the
     * service's playlist isSameAs this activity's, so broadcasts about another list never touch
     * this panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
			// Bail if audio service isn't playing this playlist
			if (!isCurrentPlaylistPlaying()) return;
			
			// valueOf() throws on a missing or unknown STATE extra, so the service has to send the
			// exact name of a PlaybackState constant.
			if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
				intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playerState)) {
					// While a new track prepares, the position resets to 0:00 and the pause button
					// appears, because updatePlayPauseButtons(true) treats preparing as started.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// The blinker is stopped for Preparing, Stopped and Playing, and started
						// only for Paused. The time view is forced visible each time it is
						// stopped.
						if (statusBlinker != null) {
							if (currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop() clears the field.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							if (currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Any title other than the no_track text is blanked after a stop, and
						// setTrackTitle("") also resets statusText to the empty string. A null
						// statusText or the no_track text is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar() reads the duration and position from the service and
						// schedules seekBarUpdater for as long as the service plays.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (statusBlinker != null) {
							if (currentTimeView != null) {
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// Paused always shows the play button, because passing false makes
						// updatePlayPauseButtons() report not playing.
						updatePlayPauseButtons(false);
						if (statusBlinker != null) statusBlinker.start();
						break;
					default:
						break;
				}
				
				// Update the playlist view to show the latest state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value becomes both the seek bar progress and the time label, so it
					// has to share a unit with the seek bar maximum that updateSeekBar() takes
					// from getDuration(). A missing extra shows 0:00.
					final int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes no_track. While the service is stopped, an earlier
				// status in statusText wins: for example, after an ERROR broadcast has put an
				// error message in the title, a later text change received in the stopped state
				// keeps that message on screen.
				String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Keep showing the status or error message
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = statusText;
					}
				}
				
				setTrackTitle(nowPlayingText);
			} else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
	
	// * Use to update the playlist when the manager loads or expands it
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
			// updateService is computed before the playlist field is replaced, so it compares the
			// service's list with the old activity list. It is true when the service has no list
			// or was playing the old one.
			boolean updateService = false;
			if ("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			
				// The modes are read from preferences and copied onto the loaded list, so the
				// user's last shuffle and repeat choice overrides whatever the stored list
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				// The manager passes the list through its static current-playlist slot rather than
				// in the intent. An empty slot leaves the activity's list, the view and the
				// service untouched.
				Playlist loadedPlaylist = Audio337625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
				
					// Writes the loaded list back through the manager, which receives it through
					// the same static slot before saving.
					savePlaylist();
					if (updateService) {
						// The service takes the new list even when it had none, because
						// updateService is also true in that case.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Restarts the blink when the service is paused on the list that has just been
					// installed, since the steps above may have changed which list
					// isCurrentPlaylistPlaying() compares against.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) statusBlinker.start();
						}
					}
				}
			} else if ("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the manager is asked to build one from the
				// resource arrays. Its EXPANDED broadcast then arrives in the branch below.
				expandPlaylist();
			} else if ("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Runs the same steps as LOADED, except that the list is not saved here, because
				// expandPlaylist() already asks the manager to save after expanding. The refresh
				// animation stops whether or not a list came back.
				updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Audio337625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
				
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			} else if ("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf() requires the STATUS extra to name a PlaylistStatus constant. Only an
				// expansion error stops the refresh animation; load and save errors leave the UI
				// as it is.
				String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
            }
        }
	}
	
	// Hands the new playlist to the service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no list this does nothing. Without a service, the list can still
		// reach it later through onServiceConnected().
		if (audioService == null || newPlaylist == null) return;
		
		Playlist currentServicePlaylist = audioService.getPlaylist();
		if (currentServicePlaylist != null) {
			// Carry the service's current track over only when the service holds a list that
			// isSameAs the new one. A list that isEquivalentTo ours keeps the new list's own index.
			Playlist.sync();
			
			if (!currentServicePlaylist.isEquivalentTo(playlist)) {
				// The service is playing some unrelated list: it keeps that list, and the new one
				// is not handed over.
				if (!currentServicePlaylist.isSameAs(newPlaylist)) return;
				
				// The service's index is kept only if the new list holds the same item at that
				// index. Otherwise the service's current item is searched by item and then by URI,
				// where -1 means not found. Example: the service is on index 3 playing item B, and
				// the new list has B at 5; getItem(3) differs, indexOf() returns 5, and the new
				// list's current index becomes 5.
				int index = currentServicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						index = newPlaylist.indexOf(audioItem);
						if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
					} else {
						index = -1;
					}
				}
				// An invalid index, including -1, leaves the new list's own current index as it
				// was.
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// Whenever the method has not returned early, the new list takes over the service's
			// playback state, so its rows render the live state.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	// * For starting/stopping the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// Casting the IBinder to ServiceBinder works because the service is bound inside this
			// process. Its serviceReference field yields the running AudioService.
			ServiceBinder binderBridge = (ServiceBinder) service;
			
			audioService = (AudioService) binderBridge.serviceReference.get();
			serviceBound = true;
			
			// This runs before the playlist hand-over below, so the seek bar reflects whether the
			// service's list matched this activity's list at bind time.
			updateSeekBar();

			// Starts the blinking at once when the activity reconnects to a service paused on this
			// list.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
				if (statusBlinker != null) statusBlinker.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				// A service with no list, or an empty one, adopts this activity's list without
				// auto-playing. If the service already plays the same list, the activity adopts
				// the service's instance instead, so both share one object and the adapter shows
				// the service's current index.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
	    			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(currentPlaylist);
				}
				
				// Both this callback and refreshPlaylistView() may start the first track, under the
				// same rule: only when the service is stopped, or paused on another list. Clearing
				// the flag makes sure only the first of them decides.
				if (autoScrollPending) {
					boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
						playTrack(0);
					}
	                autoScrollPending = false;
	            }
			}

			// The indicators follow the stored preference modes, not the service's own.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
        }
    };
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binderBridge = (ServiceBinder) service;
			
			audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();
			cacheBound = true;
			
			// The cache file is set on every connection, so after a rebind the cache service
			// points at this activity's file again.
			audioCacheService.setCacheFile("Audio337625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			playlistConnection = null;
        }
    };
	
	// Blinks the current time while paused
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time label's visibility, and blinkVisible keeps the phase
			// between ticks.
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
					
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Starts as false, so the first blink tick hides the label.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread and may touch views.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	// Keeps the cache state of the playlist items in line with the player
	final class CacheSyncTask extends AsyncTask<Object, Long, Object> {
		/**
		 * doInBackground() reads the playlist, both services and the file check through this
		 * reference, so it has to be set before execute().
		 */
		Audio337625 activity;
		
        @Override
        protected Object doInBackground(Object... params) {
			// Rules for each row: pinned rows lose their pin when the file is gone or caching is
			// disabled. Queued rows download only when queuing is on. Stale PLAYING or STREAMING
			// marks are reset. The service's current track gets its live state.
			Playlist currentPlaylist = activity.playlist;
			// Reported to onPostExecute(), which redraws the list only when some row's cache state
			// was written.
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				
	            if (activity.audioService != null) {
					boolean syncCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// syncCurrentTrack guards every use of currentTrack below, so rows get live
					// state only when the service plays this list.
					AudioItem audioItem = (syncCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int count = activity.playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++) {
						AudioItem playlistItem = activity.playlist.getItem(n);
						if (playlistItem == null) continue;
						
						String uri = playlistItem.uri;
						boolean currentTrack = playlistItem.matches(audioItem);
						
						if (activity.audioCacheService.contains(uri)) {
							// Unpinning also happens when caching is disabled, not only when the
							// file is missing.
							CacheItem item = activity.audioCacheService.getItem(uri);
							
							// Unpin items that have been deleted
							if (item.cached && !(cacheEnabled && activity.cacheFileExists(uri))) {
								activity.audioCacheService.setCached(uri, false);
								changed = true;
							}
							
							// Download queued items if the queue feature is enabled
							CacheItem.CacheState itemState = item.state;
							// The else-if belongs to the whole first condition, so a QUEUED row
							// with auto-download off falls through to the stale check. That check
							// never matches QUEUED, so the row stays queued.
							if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
									activity.audioCacheService.download(playlistItem.uri, false, false);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!syncCurrentTrack || !currentTrack)) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The live state is written after the stale check, so the current row ends
						// as STREAMING, PLAYING or PAUSED. A stopped or preparing service leaves
						// the row's state as it is.
						if (currentTrack && syncCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the unpin rule runs, and rows keep
					// whatever play state they had.
					int count = activity.playlist.size();
					for (int n = 0; n < count && !isCancelled(); n++) {
						AudioItem playlistItem = activity.playlist.getItem(n);
						if (playlistItem == null) continue;
						
						String uri = playlistItem.uri;
						
						// Unpin items that have been deleted
						if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
								&& !(cacheEnabled && activity.cacheFileExists(uri))) {
							activity.audioCacheService.setCached(uri, false);
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

            // A cancelled task, or a pass that changed nothing, skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
        }

        @Override
        protected void onCancelled() {
        }
    }
	
	/**
	 * Reposts itself on the seek bar every second for as long as the service reports playing, so
	 * it stops by itself once playback pauses or stops. updateSeekBar() is what starts it. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					final String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					if (audioService.isPlaying()) {
						// Call again only while playing
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Returns false when the cache service is not bound or the URI is null or empty. Otherwise it
	 * checks the path that the cache service maps the URI to.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}
	
	/**
	 * This is the test for "the service is playing our list": it needs a bound service, a
	 * playlist, and isSameAs() to hold. Many panel updates are skipped when it is false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * The pause button shows only when the caller reports a started player and the service holds
	 * this list; every other case shows play. Example: when the service is playing another
	 * activity's list, this panel shows play even though audio is running.
	 */
	private void updatePlayPauseButtons(boolean playerStarted) {
		boolean playing = false;
		if (playerStarted && isCurrentPlaylistPlaying()) {
			playing = true;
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
	 * Finds the view on first use. A layout without the id makes the call a silent no-op.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text still goes into the saved
	 * instance state.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	
	/**
	 * Always looks the seek bar up again, then disables it unless the service plays this list.
	 * With a track loaded it sets the maximum to the duration, updates the progress and both time
	 * labels, and starts seekBarUpdater while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					final int maxValue = audioService.getDuration();
					seekBar.setMax(maxValue);
					// The title is taken from the service only when trackTitleView has not been
					// looked up yet, as after onStop() or playTrack() cleared it. The
					// setTrackTitle() call also finds the view.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText()); // Status or error message
					int seekPosition = audioService.getCurrentPosition();
					final String currentTimeText;
					// A position of -1 from the service means there is none, and it is shown as
					// 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					final int totalValue = audioService.getDuration();
					final String totalTimeText;
					if (totalValue != -1) {
						totalTimeText = TimeFormatter.format(totalValue);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call. Only user drags seek the service, and
				// the time label follows the drag even when the service plays another list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (!fromUser) return;
												
						// Pass the track position to the service
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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

				// The button pair is refreshed from the service's own isPlaying().
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only tints it with the active color, while SEQUENTIAL
	 * resets the drawable and tints it inactive. A null mode throws in the switch, but
	 * getPlaylistMode() never returns null.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int newColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = inactiveIconColor;
				break;
			case SHUFFLE:
				newColor = activeIconColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both the activity's list and the service's list, which may be one shared
	 * object or two separate ones.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Only SHUFFLE reorders. Switching back to SEQUENTIAL just assigns the field, so the
			// shuffled order stays until something else reorders the list.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist workingPlaylist;
		if (audioService != null) {
			workingPlaylist = audioService.getPlaylist();
		} else {
			workingPlaylist = null;
		}
		
		if (workingPlaylist != null) {
			workingPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds this same instance, it was already shuffled above.
				// hasSameOrder() then prevents shuffling it a second time.
				if (playlist == null || !workingPlaylist.hasSameOrder(playlist)) {
					workingPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// Save for next run
		final SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int newColor;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newColor = inactiveIconColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newColor = activeIconColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				newColor = activeIconColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service receives the mode through its setter, while the activity's list gets the field
	 * assigned directly.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
				
		updateRepeatIndicator(mode);
		
		// Save for next run
		final SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void showToast(String text) {
		if (text == null || text.length() == 0) return;
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * Returns the fixed string "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
		
	/**
	 * Preferences win. Because getString() is given OFF as its default, restoredMode is null only
	 * when there is no preferences object, and valueOf() either returns a constant or throws. The
	 * playlist, service and OFF fallbacks therefore run only in that case, and a stored name that
	 * is not a RepeatMode constant throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get the last used repeat mode
		final SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		String restoredMode = null;
		if (settings != null) {
			restoredMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		}
		Playlist.RepeatMode mode = null;
		if (restoredMode != null) {
			mode = Playlist.RepeatMode.valueOf(restoredMode);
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
	 * Uses the same lookup order as getRepeatMode(): preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Get the last used shuffle mode
		final SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		String restoredMode = null;
		if (settings != null) {
			restoredMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		}
		Playlist.ShuffleMode mode = null;
		if (restoredMode != null) {
			// Same rule as the repeat mode: the stored name must match a ShuffleMode constant, or
			// valueOf() throws.
			mode = Playlist.ShuffleMode.valueOf(restoredMode);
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
	 * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
	 * getPreferences() file, which is separate from the mode preferences; refreshPlaylistView()
	 * scrolls back to it. The player state and current index are written only when there is a
	 * playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		
		// Save the list position and player state to preferences
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	
	/**
	 * Creates the adapter on the first call, passing this activity as both listeners. Later calls
	 * swap the playlist into the existing adapter, so the list keeps its adapter.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		
		// If there isn't an existing adapter, set it.
		// Otherwise, use that existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337625));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Restore the last list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The row comes from the last savePlaybackState(), and 0 when none has been saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Needs a bound service. If the service is not bound yet, onServiceConnected() makes the
		// same check later and clears the flag itself.
		if (autoScrollPending && playlist != null && audioService != null) {
			boolean servicePlaylistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
				playTrack(0);
			}
            autoScrollPending = false;
		}
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = false;
		
		// From API 23 on, changing system sounds needs a per-app grant made in system settings,
		// which Settings.System.canWrite() reports.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			// No explicit permission required before API 23
			canWrite = true;
		}
		
		return canWrite;
	}
	
	/**
	 * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for ringtones a phone radio. Each failure shows a toast and returns. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the ringtone type.
	 */
	private void setAsSound(int itemPosition, int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			CharSequence toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if (playlist.isValidIndex(itemPosition)) {
			audioItem = playlist.getItem(itemPosition);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			return;
		}
		
		if (audioItem.type.isLiveStream()) {
			CharSequence toastText =
					getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

			return;
		}

		// The phone check applies only to ringtones, so notification and alarm sounds still go
		// through on devices without telephony.
		if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * A missing TelephonyManager counts as cellular; only a reported PHONE_TYPE_NONE makes this
	 * false.
	 */
	private boolean isCellularPhone() {
		boolean cellular = false;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				cellular = true;
			}
		} else {
			cellular = true;
		}

		return cellular;
	}
	
	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
	 * callers pass only those.
	 */
	private String getTypeLabel(int ringtoneType) {
		String friendlyName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				friendlyName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				friendlyName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				friendlyName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return friendlyName;
	}
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are present, then wraps it in the
	 * listening_to string. Example: title Rain, no album, artist A and year 1999 give "Rain (A,
	 * 1999)". With shareWithUri() true the URI is appended after a space.
	 */
	private String getListeningText(AudioItem selectedItem) {
		CharSequence text = "";
		
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.year;
				boolean hasAlbum = (album != null && album.length() > 0 ? true : false);
				boolean hasArtist = (artist != null && artist.length() > 0 ? true : false);
				boolean hasYear = (year != null && year.length() > 0 ? true : false);
				
				if (hasAlbum || hasArtist || hasYear) title += " (";
				if (hasAlbum) {
					title += album;

					if (hasArtist) title += ", " + artist;
					if (hasYear) title += ", " + year;
				} else if (hasArtist) {
					title += artist;
					
					if (hasYear) title += ", " + year;
				} else if (hasYear) {
					title += year;
				}
				if (hasAlbum || hasArtist || hasYear) title += ")";
			
				// Only streams get their URI appended
				if (selectedItem.shareWithUri()) {
					if (title.length() > 0) title += " ";
					title += selectedItem.uri;
				}
				
				text = title;
			} else {
				// Without a title the URI is used. With neither, the text stays empty and is not
				// wrapped, so callers fall back to the station name.
				String uri = selectedItem.uri;
				if (uri != null && uri.length() > 0) {
					text = selectedItem.uri;
				}
			}
		}
		
		if (text.length() > 0) text = getString(R.string.listening_to, text);
		
		return text.toString();
	}
	
	/**
	 * Bundle keys written in onSaveInstanceState() and read in onCreate(); each key has to stay
	 * the same on both sides.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio337625_activity_title);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}
	
	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Builds the control panel and list and restores track-info and status state from the Bundle.
	 * It then obtains the playlist in one of two ways: an expandable list is requested from the
	 * manager as a LOAD of the saved JSON, and any other list is built directly from the resource
	 * arrays and shown. Service binding is left to onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio337625_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout rather
		// than taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1) sourceId = StationNames.getDefaultId(this);

		boolean pendingTrackInfo = false;
		// pendingTrackInfo is true when the track-info dialog was showing or a lookup was saved as
		// pending. It only changes the load max age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			pendingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO);
			if (pendingItem != null) pendingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			boolean startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			progressActive = startProgressWhenActionReady;
			boolean refreshActionIconNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
			refreshNeeded = refreshActionIconNeeded;
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		
		// Only a fresh start plays the first track once the list and service are ready; recreation
		// from saved state does not.
		if (savedInstanceState == null) {
			autoScrollPending = true;
		}
		
		// While the manager is still loading for an earlier instance, no new request is sent, and
		// its broadcast reaches the receiver registered in onStart(). On a fresh start,
		// expandability is recomputed here instead of being read from the Bundle.
		final boolean playlistIsLoading = Audio337625_PlaylistManager.isLoading(this);
		if (!playlistIsLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337625_track_types, R.array.Audio337625_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. A max age of 0 is
				// sent instead when track info was on screen or pending.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || pendingTrackInfo) maxAge = 0;
				
				// The manager broadcasts whether the playlist was loaded
				Intent intent = new Intent("com.pelberix.soundeffects.Audio337625.PlaylistManager.action.LOAD", null, this, Audio337625_PlaylistManager.class);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337625_playlist.json");
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(intent);
			} else {
				Playlist.PlaylistBuilder expander =
						new Playlist.PlaylistBuilder(this);
				expander.id = EXPANDED_FILE;
				Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
						R.array.Audio337625_track_files, R.array.Audio337625_track_titles,
						R.array.Audio337625_track_descriptions, R.array.Audio337625_track_types);
				// The list built from resources gets the same source, modes and activity class
				// name as the template in expandPlaylist().
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio337625_track_types,
						R.array.Audio337625_track_files);
				playlistExpandable = refreshNeeded;
			}
			
			if (Audio337625_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Allows controlling of music stream volume

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 makes applyToolbarColor() take the color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * -1 means the text color of the toolbar theme is used; any other value becomes the active
	 * color directly. The inactive color is derived from the active one through ThemeUtils when
	 * the theme resolves, and otherwise equals it. Transport buttons and time labels get the
	 * active color; shuffle and repeat get the inactive color until their update methods tint them
	 * again.
	 */
	private void applyToolbarColor(int localToolbarColor) {
		if (localToolbarColor == -1) {
			// Take the color from the toolbar theme
			int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				localToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
				activeIconColor = localToolbarColor;
			}
		} else {
			activeIconColor = localToolbarColor;
		}
		
		inactiveIconColor = activeIconColor;
		int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), activeIconColor);
		}
		
		final ImageView playMenuItem = (ImageView) findViewById(R.id.play);
		if (playMenuItem != null) {
			playMenuItem.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView pauseMenuItem = (ImageView) findViewById(R.id.pause);
		if (pauseMenuItem != null) {
			pauseMenuItem.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeIconColor);
		}
	
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeIconColor);
		}
	
		final ImageView prevMenuItem = (ImageView) findViewById(R.id.prev);
		if (prevMenuItem != null) {
			prevMenuItem.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
	
		final ImageView nextMenuItem = (ImageView) findViewById(R.id.next);
		if (nextMenuItem != null) {
			nextMenuItem.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
	
		final ImageView shuffleMenuItem = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleMenuItem != null) {
			shuffleMenuItem.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
	
		final ImageView repeatMenuItem = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMenuItem != null) {
			repeatMenuItem.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
	
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	}
	
	/**
	 * Used with the managed-dialog calls showDialog() and removeDialog(). The track-info dialog is
	 * built here and refilled in onPrepareDialog(), while the progress dialog is removed after
	 * each lookup, so it is rebuilt and the next prepare starts a fresh lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Closing the dialog with OK, or cancelling it, clears
							// showingTrackInfo so the dialog is not marked as showing in the saved
							// state.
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
		    break;
		case DIALOG_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running lookup and removes the dialog; removeDialog()
					// runs only when a task was pending.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			dialog = progressDialog;
		    break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * A local color of -1 leaves the panel background as it is. The swatch color always goes to
	 * applyToolbarColor(), where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int localToolbarColor, int toolbarSwatchColor) {
		// Apply the primary color to the background
		if (localToolbarColor != -1) {
			toolbarColor = localToolbarColor;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(toolbarSwatchColor);
	}
	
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
	protected void onPause() {
		super.onPause();
		
		// Saving the scroll row here stores it before any stop or destroy can follow.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Binds the audio service at most once per start cycle, guarded by both flags because the bind
	 * completes asynchronously. Receivers are created only while their fields are null, and
	 * onStop() nulls them again, so each start registers one of each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound through cacheConnection, which sets this activity's cache
		// file.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }
		
		// On a first start audioService is still null, so the seek bar stays disabled until
		// onServiceConnected() calls updateSeekBar() again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Undoes onStart(): it saves an expandable playlist unless the manager is already saving,
		// cancels the sync task, unbinds both services, unregisters the receivers, drops two
		// cached views, and stops the blink and the refresh animation. The audioService reference
		// itself is kept until onDestroy().
		super.onStop();
		
		if (playlistExpandable) {
			final boolean playlistIsSaving = Audio337625_PlaylistManager.isSaving(this);
			if (!playlistIsSaving) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still in flight is unbound as well, and both flags are cleared, so the next
		// onStart() binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		
		// With these views null they are found again on demand, and a null trackTitleView also
		// makes updateSeekBar() refill the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		// The blinking stops with the screen; onServiceConnected() starts it again after the next
		// onStart() if the service is still paused on this list.
		if (statusBlinker != null) {
			statusBlinker.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen returns, the stored request continues to the
		// storage-permission step only if canWriteSettings() now holds; otherwise the pending pair
		// is cleared. The outcome is read from canWriteSettings() rather than from resultCode.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
						requestFileSavePermission(pendingRequestCode, pendingTrackPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION:
				// pendingTrackPosition holds the playlist position of the chosen row. It must
				// still be set here, because it is cleared below, after setAsSound().
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Every result, granted or refused, and any other request code, clears the pending pair.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

    @Override
	public void onClick(View view) {
		if (view == null) return;
		
		Intent intent = null;
		
		// These buttons send commands to the audio service
		
		final int id = view.getId();
		// Play hands this list to the service and starts it at the list's current index, or 0
		// without a list. Prev and next go to the service only when it plays this list; otherwise
		// they just move this list's current index and redraw, without starting playback.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
				startService(intent);
                
				getEventName();
				getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
            }
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle
			final String toastMessage;
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			// Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
			// SEQUENTIAL.
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				toastMessage = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
			} else {
				toastMessage = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes
			final String toastMessage;
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				toastMessage = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
				break;
			case ONE_TRACK:
				toastMessage = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
				break;
			case OFF:
				toastMessage = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves everything that onCreate() reads back. The scroll offset is taken from the dialog
		// only while it shows; otherwise no offset is written, and onCreate() falls back to 0.
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is saved so that a lookup interrupted by recreation counts as pending
		// in onCreate().
		if (pendingItem != null) {
			final Parcelable parcelable = pendingItem;
			
			savedInstanceState.putParcelable(KEY_PENDING_TRACK_INFO, parcelable);
		}
		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressActive);
		savedInstanceState.putBoolean(KEY_REFRESH_ACTION_NEEDED, this.refreshNeeded);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showDialog(). For track info it fills each section from the fields and
		// hides the heading, divider and text of any empty field. For the progress dialog it
		// starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					CharSequence title;
					// An empty or missing title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutContent != null) {
						shoutContent.setText(trackInfoShoutcast);
						shoutContent.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutContent != null) {
						shoutContent.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved offset is applied by posting to the scroll view, so it runs
						// after the new text has been laid out.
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
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem audioItem = pendingItem;
			// With nothing pending, the dialog is removed in a later main-thread pass rather than
			// from inside this prepare callback.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
				return;
			}
			
			String uri = audioItem.uri;
			
			// Get track info asynchronously
			AudioItem.Type type = audioItem.type;
			// Live streams go to MetadataFetchTask unless their URL is the one that failed last,
			// in which case the empty metadata is shown at once. Other tracks read their tags,
			// from the app's assets through a file descriptor or from the URI.
			boolean live = type.isLiveStream();
			if (live) {
				if (!isNewBadHtml(audioItem.uri)) {
					onTrackInfoLoaded(audioItem, TrackMetadata.empty());

					return;
				}
				
				pendingItem = audioItem;
				MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback() {
					@Override
					public void onResult(final TrackMetadata trackInfo2) {
						onTrackInfoLoaded(audioItem, trackInfo2);
					}

					@Override
					public void onError(final String url, final int code) {
						// Codes -3 and -1 (no page, unreadable page) remember the URL in
						// lastBadHtml, so isNewBadHtml skips the lookup next time.
						if (code == -3 || code == -1) {
							lastBadHtml = url;
						}
					}
				};
				MetadataFetchTask audioLoader = new MetadataFetchTask(listener);
				pendingTask = audioLoader;
				audioLoader.execute(new String[]{uri});
			} else {
				pendingItem = audioItem;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// Runs on the main thread. The file's tags fill artist, album and year
						// (blank without tags); the rest is set as onTrackInfoLoaded sets it.
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
						trackInfoTitle = audioItem.title;
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				
				boolean isAsset = audioItem.isAsset();
				if (isAsset) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try {
						String assetUri = audioItem.uri;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder sfx and URI door.mp3 open sfx/door.mp3.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetUri = folder + "/" + assetUri;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
					
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					} catch (IOException e) {
						// A missing or unopenable asset falls back to the empty metadata, so the
						// dialog still shows the title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onTrackInfoLoaded(audioItem, TrackMetadata.empty());
								}
							});
						}
					}
				} else {
					StreamMetadataTask audioLoader = new StreamMetadataTask(listener);
					pendingTask = audioLoader;
					audioLoader.execute(new String[]{uri});
				}
			}
		}
	}
    
    /**
     * Clears the pending state at once, then builds the dialog text on the main thread. Null
     * metadata, or the TrackMetadata.empty() instance itself (compared by reference), gives only
     * the title and description. Otherwise the stream title is added under the item title, and
     * five status, listener and bitrate lines fill the stream section.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata trackInfo2) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					if (trackInfo2 == null || trackInfo2 == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						
						trackInfoShoutcast = "";
					
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					} else {
						String newLine = System.getProperty("line.separator");
						
						String streamTitle = trackInfo2.getSongTitle();
						// getSongTitle() must not return null. A non-empty title is shown under
						// the item title after a blank line.
						if (streamTitle.length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + streamTitle;
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						int resourceId;
						// A non-zero status reads as online and zero as offline.
						if (trackInfo2.status != 0) {
							resourceId = R.string.metadata_status_online;
						} else {
							resourceId = R.string.metadata_status_offline;
						}
						String trackInfoStatus = getString(resourceId);
						CharSequence trackInfoAudience =
								getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
						CharSequence trackInfoPeak =
								getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
						CharSequence trackInfoMax =
								getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
						CharSequence trackInfoBitrate =
								getString(R.string.metadata_bitrate, trackInfo2.bitrate);
						
						// The five lines are status, current and unique listeners, peak, maximum
						// and bitrate, joined with the platform line separator.
						String shoutcastInfo =
								trackInfoStatus + newLine + trackInfoAudience + newLine + trackInfoPeak +
								newLine + trackInfoMax + newLine + trackInfoBitrate;
						trackInfoShoutcast = shoutcastInfo;
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					}
				
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml, so a null lastBadHtml makes
	 * every non-null URI count as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml) ? true : false);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running lookup and drops the service reference; unbinding has already happened
		// in onStop().
		super.onDestroy();
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
	}
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Sets the list's current index, then has the service play that index of this list. The item
	 * is read through the adapter, so a row the adapter cannot return stops here after the index
	 * has already changed. Without a service nothing plays.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the view makes updateSeekBar() refill the title from the service.
			trackTitleView = null;
			// If the service is not bound, it binds with the play intent and sets bindRequested,
			// so onStop() unbinds it later.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
		
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// Positions outside the list add nothing. The info entry needs a non-null item, and the
		// ringtone entry also needs a phone radio; each entry carries the row position as its item
		// id.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(TRACK_INFO_CATEGORY, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && isCellularPhone()) {
			menu.add(RINGTONE_CATEGORY, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(NOTIFICATION_SOUND_CATEGORY, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(ALARM_SOUND_CATEGORY, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(SHARE_CATEGORY, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries are applied and then still passed to the superclass. The repeat
		// entries are applied only with a playlist, and otherwise go to the superclass untouched.
		boolean handled = true;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaybackState();
				
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text (unless it is no_track) plus
				// the URI for shareable items, then this list's current item, then the station
				// name.
				String shareText = "";
			
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shareWithUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					
					shareText = getListeningText(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
				}
				
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored modes each time the menu is prepared, so
		// changes made with the panel buttons appear here too.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shows progress by expanding the refresh item's action view.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			// Start once the refresh item exists
			progressActive = true;
		}
	}
	
	/**
	 * Always clears progressActive, so a start recorded before the menu existed is dropped as
	 * well.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Has to come after menuInflater.inflate()
		if (shareActionEnabled) {
			final MenuItem sharedItem = menu.findItem(R.id.share);
			if (sharedItem != null) {
				sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				sharedItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists, and a progress start recorded
		// earlier is replayed once the item is found.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no row position and goes to the superclass. Each recognized
		// group returns true even when nothing was done, for example when there is no playlist.
		if (itemId == -1) return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		case TRACK_INFO_CATEGORY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					// Storing the item and then showing DIALOG_PROGRESS starts the lookup in
					// onPrepareDialog().
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		case RINGTONE_CATEGORY:
			// Setting a sound needs two grants in order: write-settings first, then storage. When
			// write-settings is missing, the flow goes through the settings screen and resumes in
			// onActivityResult().
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestFileSavePermission(SET_RINGTONE_PERMISSION, itemId);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, itemId);
				}
			}
			return true;
		case NOTIFICATION_SOUND_CATEGORY:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestFileSavePermission(SET_NOTIFICATION_SOUND_PERMISSION, itemId);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, itemId);
				}
			}
			return true;
		case ALARM_SOUND_CATEGORY:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestFileSavePermission(SET_ALARM_SOUND_PERMISSION, itemId);
				} else {
					requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, itemId);
				}
			}
			return true;
		case SHARE_CATEGORY:
			if (shareAllowed) {
				Intent sendIntent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null) {
						String shareText = getListeningText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
						}
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (sendIntent != null) startActivity(sendIntent);
			}
			return true;
		case DOWNLOAD_AUTO_PLAY_CATEGORY:
			// Downloads go straight to the bound cache service, or as a DOWNLOAD intent when it is
			// not bound, and only cacheable non-live items qualify. The two download groups differ
			// only in playAfterDownload.
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(itemId);
				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
					boolean playAfterDownload = true;
					
					if (audioCacheService != null) {
						audioCacheService.download(playlistItem.uri, false, playAfterDownload);
					} else {
						Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", playlistItem.uri);
						downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", playAfterDownload);
						startService(downloadIntent);
					}
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case DOWNLOAD_CATEGORY:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(itemId);
				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
					boolean playAfterDownload = false;
					
					if (audioCacheService != null) {
						audioCacheService.download(playlistItem.uri, false, playAfterDownload);
					} else {
						Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", playlistItem.uri);
						downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", playAfterDownload);
						startService(downloadIntent);
					}
				}
			}
			return true;
		case CANCEL_DOWNLOAD_CATEGORY:
			if (playlist != null && audioCacheService != null) {
				AudioItem playlistItem = playlist.getItem(itemId);
				if (playlistItem != null) {
					audioCacheService.cancelDownload(playlistItem.uri);
				}
			}
			return true;
		case PLAY_TRACK_CATEGORY:
		case PLAY_TRACK_ALL_CATEGORY:
			playTrack(itemId);
			
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case PAUSE_TRACK_CATEGORY:
			// Pause, stop and rewind act on the service only for the row that is the current track
			// of the list the service is playing.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case STOP_TRACK_CATEGORY:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case REWIND_TRACK_CATEGORY:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Rewind seeks the playing track to 0 and resets its stored position. For any
				// other row only the cache position is reset, and only when the cache service is
				// bound.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case DELETE_FROM_CACHE_CATEGORY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String uri = audioItem.uri;

					// Deletion goes directly to the bound cache service, or as a DELETE intent
					// when it is not bound.
					if (audioCacheService != null) {
						audioCacheService.delete(uri);
					} else {
						Intent cacheIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", uri);
						startService(cacheIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	private void requestFileSavePermission(int requestCode, int trackPosition) {
		// trackPosition is the row position. It is kept in fields because it has to survive the
		// system permission dialog.
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;
		
		// There are three outcomes. If the permission is already granted, the sound is set at once
		// and the pair is cleared. If a rationale is due, a confirm dialog asks first. Otherwise
		// the system dialog is shown and onRequestPermissionsResult() finishes the request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first
				String title = getString(R.string.file_save_permission_request);

				showConfirmDialog(title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio337625.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				// The result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_RINGTONE_PERMISSION:
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION:
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION:
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}
    
    /**
     * One listener serves both buttons, so the handler tells them apart by its which argument; a
     * back-key cancel goes to cancelHandler instead.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener handler,
			final DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}
	
	/**
	 * After the user confirms, opens the system write-settings screen for this package. Its result
	 * comes back to onActivityResult() with PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The list reaches the manager through its static slot, which is filled before startService()
	 * so that the SAVE request finds it.
	 */
	private void savePlaylist() {
		final Intent serviceIntent =
				new Intent("com.pelberix.soundeffects.Audio337625.PlaylistManager.action.SAVE", null, this,
				Audio337625_PlaylistManager.class);
		serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				"Audio337625_playlist.json");
		Audio337625_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}

	/**
	 * Builds a template with the fixed id, source AUTOMATIC and the stored modes, places it in the
	 * manager's static slot, and sends the four resource array ids for the manager to fill it
	 * from. The manager's EXPANDED broadcast then replaces this activity's list, and
	 * SAVE_AFTER_EXPANDING asks the manager to store the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337625.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio337625_PlaylistManager.class);
		Playlist.PlaylistBuilder expander =
				new Playlist.PlaylistBuilder(this);
		expander.id = EXPANDED_FILE;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio337625_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio337625_track_files);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio337625_track_titles);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio337625_track_descriptions);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio337625_track_types);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				"Audio337625_playlist.json");
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	
		startRefreshAnimation();
	}
	
}
