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

public class Audio337636 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	// listening for changes from the music service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Every broadcast is dropped while the service plays another playlist, errors and
			// title changes included. This screen's controls only ever reflect its own playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
				// get the player state change details
				final String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
				intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
				// The sender must always supply a STATE extra naming a PlaybackState constant.
				// valueOf throws for a missing or unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// act on the player state change
				switch (state) {
				case Preparing:
					// starting to change tracks
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Stopping the blinker can leave the time hidden mid-blink, so it is forced
					// visible again.
					if (textBlinker != null && currentTimeView != null) {
						textBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackControls();
					updatePlayPauseButtons(true);
					if (textBlinker != null && currentTimeView != null) {
						textBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// blink the current time while paused
					if (textBlinker != null) {
						textBlinker.start();
					}
					break;
				case Stopped:
					// make sure the seek bar and time readout are accurately displayed
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (textBlinker != null && currentTimeView != null) {
						textBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// if the title isn't a status message then clear it
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// update the list so the currently-playing track is properly updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
				// update the track position
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				
			} else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
				// if it's not set, use the default text
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// A new title that arrives while the service is stopped is blanked, unless the
					// placeholder is currently shown. This keeps a stale title from appearing on a
					// stopped player.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
				
			} else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do for a track change
				
			} else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
				// update the title
				String msg = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// we don't need to do anything here
			} else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
				// we don't need to do anything here
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service is still using this playlist
				final boolean listeningToThis = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// remember the preferences so we can set them after we reload
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// retrieve the playlist from the playlist manager
				Playlist loaded = Audio337636_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// restore the repeat and shuffle settings
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// match the service's current track on the new playlist
					syncServicePlaylist(playlist);
					// refresh the UI with the new track index
					refreshPlaylistView();
					// update the shuffle/repeat icons
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// rewrite the playlist file
					savePlaylistFile();
					// if we're still playing this playlist
					if (listeningToThis) {
						// finish telling the service about the loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// update the play buttons and track info
					updatePlaybackControls();
					// if we're paused on this playlist
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// keep the current time blinking
						if (textBlinker != null) {
							textBlinker.start();
						}
					}
				}
			} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no stored playlist, so expand it
				expandPlaylist();
			} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// whether the service is still using this playlist
				final boolean listeningToThis = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// remember the preferences so we can set them after we reload
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// retrieve the playlist from the playlist manager
				Playlist loaded = Audio337636_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// restore the repeat and shuffle settings
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// match the service's current track on the new playlist
					syncServicePlaylist(playlist);
					// refresh the UI with the new track index
					refreshPlaylistView();
					// update the shuffle/repeat icons
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// if we're still playing this playlist
					if (listeningToThis) {
						// finish telling the service about the loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// we have finished expanding the playlist
				hideRefreshProgress();
			} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// we don't need to do anything here
				
			} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.ERROR".equals(action)) {
				// get the status of the failed operation
				String statusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the manager sends a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// check the code
					switch (status) {
					case ERROR_EXPANDING:
						// stop showing the refresh progress
						hideRefreshProgress();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles every playlist item's cache entry with the files on disk and
	 * with what the service is playing. It returns a Boolean saying whether any entry changed. The
	 * activity field must be set before execute(), because doInBackground dereferences it without
	 * a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio337636 activity;

		@Override
        protected final Object doInBackground(Object... params) {
			Playlist currentList = activity.playlist;
			boolean cacheChanged = false;
			
			if (currentList != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// if we have an audio service
				if (activity.audioService != null) {
					// Off the current list, the condition further down that stops PLAYING or
					// STREAMING entries is always true. Every such entry is reset, and none is
					// marked as playing.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// get the current item (if any)
					AudioItem playingItem = (isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					// sync the playlist with the cache
					final int len = activity.playlist.size();
					// Cancellation from onStop is checked per item so a long list stops early. len
					// is read once, so items added during the pass are not visited.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemPlaying = item.matches(playingItem);
							// if the item has a cache entry
							if (activity.cacheService.contains(uri)) {
								// get the cache item
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// if it should have a file but the file can't be used
								if (cacheItem.cached && !(cacheEnabled && activity.hasCachedFile(uri))) {
									activity.cacheService.setCached(uri, false);
									cacheChanged = true;
								}
								// get the state of the item, for display
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									// start the download if caching is supported
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !itemPlaying)) {
									// it's no longer playing, so set its state to stopped
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// if this is the playing item
							if (isCurrentList && itemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// change to streaming
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										// change to playing
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									// change to paused
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// only check the cached files
					final int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
									&& !(cacheEnabled && activity.hasCachedFile(uri))) {
								activity.cacheService.setCached(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			
			// The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return (new Boolean(cacheChanged));
        }
		
		@Override
		protected final void onCancelled () {
		}

		@Override
        protected final void onPostExecute (Object result) {
			boolean cacheChanged = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (cacheChanged) {
					// refresh the playlist view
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

	private static boolean staticFlag = true;
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private CacheSyncTask cacheSyncTask;
	// the track info dialog's content view
	protected View trackInfoView;
	// save these so we can dismiss and restore the dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastTrackInfoHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch with no saved state. The first of refreshPlaylistView or
	 * onServiceConnected that has both a playlist and a service consumes it once.
	 */
	private boolean pendingPlaylistRefresh;
	private String statusText;
	private boolean configChanging;
	/**
	 * Records a refresh spinner that was requested before the refresh menu item existed.
	 * onCreateOptionsMenu shows it later, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean progressActive;
	// the track list
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	// whether the track info dialog is showing
	boolean showingTrackInfo;
	// name used in share messages when there is nothing else to share
	int fallbackNameId = -1;
	// the ringtone action waiting for a permission
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	// player type from the podcast preferences
	private PlayerType playerType = PlayerType.STREAM;
	// reused for status messages
	private Toast toast = null;
	// cached color values
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	// the references to the music service
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	// music cache
	private AudioCacheService cacheService;
	private boolean cacheBound;
	// listening for changes from the music service
	private AudioServiceReceiver audioServiceReceiver;
	// which context menu and share options are available
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	// for catching ringtone-setter messages
	private SetRingtoneReceiver ringtoneReceiver;
	// for catching playlist load/save operations
	private PlaylistManagerReceiver playlistReceiver;
	// view for updating the track control buttons on the UI thread
	private ImageButton playButton;
	private ImageButton pauseButton;
	// the tracks shown in the list
	private Playlist playlist;
	// current status of caching for a track
	private CacheSession cacheStatus;
	// controls the playback position
	private SeekBar seekBar;
	// for blinking the current-track time
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	// for showing the current track position
	private TextView currentTimeView;
	private TextView totalTimeView;
	// for showing the description or the audio service status
	private TextView trackTitleView;

	/**
	 * Each tick flips blinkOn, so the current time alternates between visible and invisible while
	 * paused.
	 */
	private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
	        if (currentTimeView != null) {
				// toggle the visibility of the current time
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// invert the state
				blinkOn = !blinkOn;
			}
		}
	});
	
	// name of the analytics event for this activity type
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	//----------------------------------------------------------------------------
	// Start shared methods
	//----------------------------------------------------------------------------
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		// try to restore from shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// if we have no stored value
		if (mode == null) {
			// get it from the current playlist if possible
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			// otherwise get it from the audio service
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			// otherwise default to off
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return (mode);
	}

	/**
	 * The stored preference is what getRepeatMode reads back, so the write below is what makes the
	 * choice persist. mode must not be null, because mode.name() is called.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// if there is an audio service
		if (audioService != null) {
			// update it
			audioService.setRepeatMode(mode);
		}
		// if there is a playlist
		if (playlist != null) {
			// update it
			playlist.repeatMode = mode;
		}
		// update the icon
		updateRepeatIcon(mode);
		// update the preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// show a message
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// try to restore from shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		// if we have no stored value
		if (mode == null) {
			// get it from the current playlist if possible
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			// otherwise get it from the audio service
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			// otherwise default to in order
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// update the current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// if it's a shuffle order
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// if we have an audio service
		if (audioService != null) {
			// get its playlist
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// update it
				serviceList.shuffleMode = mode;
				// if it's a shuffle order
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// only shuffle it if it's not the same as ours
					boolean isSame = false;
					if (playlist != null) {
						isSame = serviceList.hasSameOrder(playlist);
					}
					if (!isSame) {
						serviceList.shuffle();
					}
				}
			}
		}
		// update the icon
		updateShuffleIcon(mode);
		// update the preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// show a message
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One Toast is reused. Setting its text replaces the message at once instead of queueing a
	 * second toast behind it.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			// force display of the message, don't wait for currently-visible message to expire
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// retrieve the current-time text view
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		// set the value in the view
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		// retrieve the total-time text view
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		// set the value in the view
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// set the appropriate icon in the view
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// set the appropriate icon in the view
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color = 0;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			// The drawable is left as it is for SHUFFLE. Only the color changes.
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Creates the adapter on the first call, with this activity as both listeners. Later calls
	 * only swap the playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337636));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore the last position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the scroll position written by savePlaybackPrefs. It defaults to the top.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-plays track 0 only when the service is stopped, or paused on another playlist. The
		// flag is cleared even when nothing plays, but only once both a playlist and a service
		// exist. Until then, onServiceConnected handles it.
		if (pendingPlaylistRefresh && playlist != null && audioService != null) {
			boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
			final boolean playOnLoad = audioService.isStopped() || (audioService.isPaused() && !playingThis);
			if (playOnLoad) {
				playTrackAt(0);
			}
			pendingPlaylistRefresh = false;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return (themeHelper.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Writes to the activity's own preferences file, not the shared AudioActivity file used for
	 * the shuffle and repeat modes.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			// get the first visible position in the view
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// if no item in the list is visible
			if (listIndex == RecyclerView.NO_POSITION) {
				// set it to the top as a reasonable default
				listIndex = 0;
			}
			// get the shared preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// update them
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					// if there is a playlist
					if (playlist != null) {
						// save its state and current track
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		return (playingThisPlaylist);
	}

	/**
	 * WRITE_SETTINGS needs a user grant only from API 23 (M). Older devices are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		// default to true on older devices
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return (canWriteSettings);
	}

	// whether the cache service has a file on disk for the given URI
	private boolean hasCachedFile(String uri) {
		return (cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getCacheFilePath(uri)).exists());
	}

	// hand the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				// if this is a different playlist now
				if (!serviceList.isEquivalentTo(playlist)) {
					// make sure it has the same tracks
					if (!serviceList.isSameAs(loaded)) {
						return;
					}
					// if this index is good
					int curIndex = serviceList.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(loaded.getItem(curIndex), audioService.getCurrentItem())) {
						// try to find the current item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							curIndex = loaded.indexOf(item);
							// if we didn't find the item itself
							if (curIndex == -1) {
								// look by URI instead
								curIndex = loaded.indexOfUri(item.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// set the index on the new playlist
					if (loaded.isValidIndex(curIndex)) {
						loaded.setCurrentIndex(curIndex);
					}
				}
				// Copy the service's playback state so the list rows show the same state the
				// service is in.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	//----------------------------------------------------------------------------
	// Shared handler methods
	//----------------------------------------------------------------------------

    private boolean hasTelephony() {
		boolean canUseTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				canUseTelephony = false;
			}
		}
		return (canUseTelephony);
	}

	/**
	 * The type and index are stored first because the permission flow finishes asynchronously,
	 * either in onRequestPermissionsResult or in the dialog listeners. They are cleared as soon as
	 * the action runs or is declined.
	 */
	private void checkPermissionThenSetRingtone(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio337636.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// we do not have permission to write the file
			// if we should explain
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// request the permission from the user
								ActivityCompat.requestPermissions(Audio337636.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// clear the pending actions and return to the main view
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								// clear the pending actions and return to the main view
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// clear the pending actions and return to the main view
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// request the permission from the user
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// we have permission to write the file
			switch (type) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pending type, 1 to 3. The pending values are cleared for every
		// code, including codes passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows msg with the given listeners. The listeners are responsible for clearing the pending
	 * action on any choice except the one that continues it.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * First of two permission steps. Request code 50 returns to onActivityResult. That handler
	 * re-checks the setting and then runs the storage-permission step.
	 */
	private void requestWriteSettingsAndSetRingtone(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// show the settings page
						Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page.
						manageIntent.setData(Uri.parse("package:com.pelberix.soundeffects"));
						startActivityForResult(manageIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// clear the pending actions and return to the main view
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						// clear the pending actions and return to the main view
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// clear the pending actions and return to the main view
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		// if this is the playing track
		final boolean playing = (showPause && isPlayingThisPlaylist());
		// retrieve the play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// if it's in the layout
		if (playButton != null) {
			// update it
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// retrieve the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		// if it's in the layout
		if (pauseButton != null) {
			// update it
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means no color was supplied, and the toolbar theme's text color is used instead. If
	 * neither is available, activeColor keeps its previous value. The inactive color is derived
	 * from the active one.
	 */
	private void applyColorTheme(int accentColor) {
		// set the active color first
		if (accentColor != -1) {
			activeColor = accentColor;
		} else {
			final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// if the toolbar_theme attribute is defined
			if (toolbarThemeResId != 0) {
				// take the color from the toolbar theme
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				activeColor = accentColor;
			}
		}
		// the inactive color defaults to the active color
		inactiveColor = activeColor;
		// override it if appropriate
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// if the toolbar_theme attribute is defined
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		// recolor the icons in the control bar
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color here. updateShuffleIcon and
		// updateRepeatIcon recolor them by mode.
		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. type must be a RingtoneManager TYPE_ constant, because
	 * getSoundTypeName throws for anything else. SetRingtoneService does the work and reports
	 * through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type) {
		// make sure we have SD card access
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// make sure the index is valid
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				
				if (audioItem != null) {
					// don't allow live streams
					if (audioItem.type.isLiveStream()) {
						String txt = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
						Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
						toast.show();
					} else {
						// don't allow ringtones on devices without telephony
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							String txt = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
							toast.show();
						} else {
							// pass the track off to the service
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
					
				} else {
					String txt = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String txt = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String txt = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(final int type) {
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
		return (getString(resId));
	}

    /**
     * statusText is saved in onSaveInstanceState and compared against the "no track" text
     * elsewhere.
     */
    private void setTrackTitle(String text) {
		// save the value so we can restore it on rotation
		statusText = text;
		// make sure the view reference has been retrieved
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		// set the track title text in the view
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//----------------------------------------------------------------------------
	// Start service dialogs
	//----------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Dialog 2 shows the track info. Dialog 3 is the progress dialog shown while the info is
		// being fetched.
		switch (id) {
		case 2:
			LayoutInflater trackInfoFactory = LayoutInflater.from(this);
			trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			trackInfoBuilder = trackInfoBuilder.setCancelable(true);
			trackInfoBuilder = trackInfoBuilder.setView(trackInfoView);
			trackInfoBuilder = trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			trackInfoBuilder = trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = trackInfoBuilder.create();
			break;
		
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Removing the dialog discards it, so the next showDialog(3) builds a fresh
					// one and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// fill in the track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearSeparatorView != null) {
						yearSeparatorView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearSeparatorView != null) {
						yearSeparatorView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// set the scroll position
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// set the position when the view has loaded the text
							final ScrollView scrollView2 = scrollView;
							// Posted so the saved offset is applied after the text has been laid
							// out. Scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		
		case 3:
			// A fetch starts every time the progress dialog is prepared. trackInfoTask holds it so
			// a cancel or onDestroy can stop it.
			final AudioItem ai = trackInfoItem;
			if (ai != null) {
				// if this is a live stream
				if (ai.type.isLiveStream()) {
					if (isNewErrorHtml(ai.uri)) {
						trackInfoItem = ai;
						// get the metadata from the stream; Audio337636MetadataResultListener displays it, and keeps
						// the URL in lastTrackInfoHtml on codes -3 and -1 (no page, unreadable
						// page), so isNewErrorHtml skips the fetch next time.
						MetadataFetchTask task = new MetadataFetchTask(new Audio337636MetadataResultListener(this, ai));
						trackInfoTask = task;
						task.execute(ai.uri);
					} else {
						showTrackInfoDialog(ai, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = ai;
					// Runs on the main thread. The file's tags fill artist, album and year (blank
					// without tags); the rest is set as showTrackInfoDialog sets it.
					TrackInfoListener callback = new Audio337636TrackInfoLoadedListener(this, ai);
					if (ai.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetId = ai.uri;
							// Asset ids are relative to the playlist folder. Folder "sfx" and uri
							// "a.mp3" give "sfx/a.mp3". A null or empty folder leaves the uri as
							// it is.
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetId = folder + "/" + assetId;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetId);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if  (handler != null) {
								// Posted so the removal runs after showDialog has finished showing
								// the progress dialog. The info dialog still opens, with the
								// item's own fields only.
								handler.post(new Audio337636ShowTrackInfoRunnable(this, ai));
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(ai.uri);
					}
				}
			} else {
				// nothing to get info for: the progress dialog closes with a toast
				if  (handler != null) {
					handler.post(new Audio337636TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * The markers are cleared first so onSaveInstanceState no longer stores a pending request and
	 * the progress dialog's cancel listener does nothing. The dialog changes are posted to the
	 * main handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		// remove the pending task marker
		trackInfoTask = null;
		trackInfoItem = null;
		// hide the progress dialog and show the track info dialog
		if  (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// remove any progress dialog
					removeDialog(3);
					// set the track info entries
					String shoutcastText;
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// if the stream has a title
						if (metadata.getSongTitle().length() > 0) {
							// The stream title goes under the item title after a blank line.
							// "Station" and "Song" give "Station", a blank line, then "Song".
							trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// add the metadata fields
						shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied so those sections are hidden in dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					Audio337636.this.showingTrackInfo = true;
					Audio337636.this.showDialog(2);
					isNewErrorHtml(item.uri);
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
		trackInfoItem = null;
	}

	/**
	 * A null uri is never new. Any other uri is new unless it equals lastTrackInfoHtml.
	 */
	private boolean isNewErrorHtml(String uri) {
		boolean isNewError = (uri != null && !uri.equals(lastTrackInfoHtml));
		return (isNewError);
	}

	//----------------------------------------------------------------------------
	// Options menu
    //----------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuId;
				switch (getPlaylistMode()) {
				case SEQUENTIAL:
					menuId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
				// Any mode other than SEQUENTIAL checks "shuffle on". Any repeat mode not listed
				// checks "off".
				default:
					menuId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem shuffleItem = submenu.findItem(menuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuId;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = submenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// get the menu item
		int id = item.getItemId();
		boolean handled = false;
		
		switch (id) {
		// if user chose to go to the current track
		case R.id.goto_current_track:
			Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// if user chose to force a refresh
		case R.id.refresh:
			savePlaybackPrefs();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// if user turned shuffle on
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// if user turned shuffle off
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// if user turned repeat off
		case R.id.repeat_mode_off:
			// if we have a playlist
			if (playlist != null) {
				// update its repeat mode
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			// if we have a playlist
			if (playlist != null) {
				// update its repeat mode
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			// if we have a playlist
			if (playlist != null) {
				// update its repeat mode
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		
		// if the currently-playing track is to be shared
		case R.id.share:
			String txt = "";
			// Share text priority: the service's now-playing title plus the remote URI, then the
			// list's current item, then the station name.
			if (audioService != null && audioService.hasTrack()) {
				// get the title
				String title = audioService.getNowPlayingText();
				// if it's the track name
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					txt = getString(R.string.listening_to, title);
				}
				// if there is a current item
				if (audioService != null) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// if it has a remote address
						if (currentItem.shareWithUri()) {
							// add the URI to the text
							if (txt.length() > 0) {
								txt += " ";
							}
							txt += currentItem.uri;
						}
					}
				}
			} else {
				// if there is a current item
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					txt = buildListeningText(currentItem);
				}
			}
			// use a general message instead if appropriate
			if (txt.length() == 0) {
				txt = getString(R.string.listening_to,
					StationNames.getName(this, fallbackNameId));
			}
			// share the text
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		
		// if we haven't handled it
		if (handled) {
			return (true);
		}
		// return the parent class method result
		return (super.onOptionsItemSelected(item));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// if we support sharing
		if (showShareAction) {
			// make the share option show in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// give it an icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the option
			menu.removeItem(R.id.share);
		}
		// if we are allowed to refresh
		if (needRefreshAction) {
			// set the progress item animating
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			// there is no such item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return (result);
    }

	//----------------------------------------------------------------------------
	// Context menu
	//----------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id selects the action, both as set in
		// onCreateItemContextMenu.
		int index = item.getItemId();
		
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				// if the Make Ringtone option is enabled
				if (ringtoneEnabled) {
					// if we can set device settings
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(1, index);
					} else {
						requestWriteSettingsAndSetRingtone(1, index);
					}
				}
				break;
			case 2:
				// if the Make Notification option is enabled
				if (notificationEnabled) {
					// if we can set device settings
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(2, index);
					} else {
						requestWriteSettingsAndSetRingtone(2, index);
					}
				}
				break;
			case 3:
				// if the Make Alarm sound option is enabled
				if (alarmEnabled) {
					// if we can set device settings
					if (canWriteSettings()) {
						checkPermissionThenSetRingtone(3, index);
					} else {
						requestWriteSettingsAndSetRingtone(3, index);
					}
				}
				break;
			case 4:
				// share the selected track
				if (shareEnabled) {
					Intent shareIntent = null;
					String msg = null;
					AudioItem shareItem = null;
					if (playlist != null) {
						shareItem = playlist.getItem(index);
						if (shareItem != null) {
							msg = buildListeningText(shareItem);
							if (msg.length() == 0) {
								// use the default name instead
								msg = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							msg = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						msg = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
					}
					// start the intent
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// retrieve and show details
				if (playlist != null) {
					AudioItem details = playlist.getItem(index);
					// if there are details
					if (details != null) {
						details.type.isLiveStream();
						// show the track info dialogs
						trackInfoItem = details;
						showDialog(3);
					}
				}
				break;
			case 11:
				// add selected track to caching queue and play it
				if (playlist != null) {
					final AudioItem caching = playlist.getItem(index);
					if (caching != null) {
						final boolean mayCache = (caching.isCacheable() && !caching.type.isLiveStream());
						if (mayCache) {
							// if the service is bound
							if (cacheService != null) {
								// queue the track for caching
								cacheService.download(caching.uri, false, true);
							} else {
								// start the cache download through the service
								Intent downloadIntent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", caching.uri);
								// Same as case 12 except that playback starts once the track is
								// cached.
								downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				// add selected track to caching queue
				if (playlist != null) {
					final AudioItem caching = playlist.getItem(index);
					if (caching != null) {
						final boolean mayCache = (caching.isCacheable() && !caching.type.isLiveStream());
						if (mayCache) {
							// if the service is bound
							if (cacheService != null) {
								// queue the track for caching
								cacheService.download(caching.uri, false, false);
							} else {
								// start the cache download through the service
								Intent downloadIntent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", caching.uri);
								downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				// remove selected track from caching queue
				if (playlist != null && cacheService != null) {
					final AudioItem unqueue = playlist.getItem(index);
					if (unqueue != null) {
						cacheService.cancelDownload(unqueue.uri);
					}
				}
				break;
			case 15:
			case 14:
				// play the selected track
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause the selected track if it's the playing one
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean playingPlaylist = false;
					if (playlist != null) {
						playingPlaylist = playlist.isSameAs(serviceList);
					}
					// Acts only when the index is the current track of this playlist in the
					// service. Autoplay is turned off before pausing or stopping.
					boolean playingTrack = (playingPlaylist && playlist.isCurrentIndex(index));
					// if it is
					if (playingTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// ping the service
						Intent i = new Intent(audioService.getPauseAction(), null, Audio337636.this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17:
				// stop the selected track if it's the playing one
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean playingPlaylist = false;
					if (playlist != null) {
						playingPlaylist = playlist.isSameAs(serviceList);
					}
					boolean playingTrack = (playingPlaylist && playlist.isCurrentIndex(index));
					// if it is
					if (playingTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// ping the service
						Intent i = new Intent(audioService.getStopAction(), null, Audio337636.this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 18:
				// rewind the selected track to the start
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					boolean playingTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					// if it is the playing track
					if (playingTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						updateList = true;
					} else {
						// update the cache state
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
							updateList = true;
						}
					}
					// refresh the list view to show the updated track
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// remove selected item from cache
				if (playlist != null) {
					final AudioItem removing = playlist.getItem(index);
					if (removing != null) {
						// if the service is bound
						if (cacheService != null) {
							cacheService.delete(removing.uri);
						} else {
							// delete the cached file through the service
							Intent deleteIntent = new Intent(
								"com.pelberix.soundeffects.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", removing.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return (true);
		}
		
		// return the parent class method result
		return (super.onContextItemSelected(item));
    }

	//----------------------------------------------------------------------------
	// Start the activity callbacks
	//----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the superclass
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio337636_activity_title);

		// inflate the music controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it with a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// get the corresponding UI references
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// retrieve the recycler view and use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// retrieve the default name
		if (fallbackNameId == -1) {
			fallbackNameId = StationNames.getDefaultId(this);
		}
		
		// restore the saved state
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			// if there was a pending track info request
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// get the previous status message
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// get the previous refresh progress state
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// if the refresh menu option was shown or hidden
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// if the playlist can be expanded
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// check whether a track needs playing once the playlist is ready
		pendingPlaylistRefresh = (savedInstanceState == null);
		// if the playlist manager isn't already loading it
		if (!Audio337636_PlaylistManager.isLoading(this)) {
			// check whether the playlist can be expanded
			playlistExpandable =
				Playlist.isExpandable(this, 
						  R.array.Audio337636_track_types,
						  R.array.Audio337636_track_files);
			// if it's possible to expand the playlist
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				// Recreating with the info dialog shown or a request pending sends a max age of 0
				// instead of one day (24 × 60 × 60 × 1000 ms).
				boolean restoringTrackInfo =
						(showingTrackInfo ||
						 trackInfoPending);
				if (!restoringTrackInfo) {
					// accept a stored playlist up to one day old
					maxAge = 86400000L;
				}
				// load the stored playlist
				Intent i = new Intent("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.LOAD", null,
					this, Audio337636_PlaylistManager.class);
				i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337636_playlist.json");
				i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with the stored shuffle and repeat modes.
				Playlist.PlaylistBuilder playlistBuilder = 
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio337636/playlist_815366_686137_337636";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						   R.array.Audio337636_track_files,
						   R.array.Audio337636_track_titles,
						   R.array.Audio337636_track_descriptions,
						   R.array.Audio337636_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// update and show the static playlist
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// remember whether the playlist can be expanded
				playlistExpandable =
					Playlist.isExpandable(this,
							   R.array.Audio337636_track_types,
							   R.array.Audio337636_track_files);
				needRefreshAction = playlistExpandable;
			}
			// restore the previous progress state
			if (Audio337636_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// let the Volume button have control over the correct volume stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// update the UI using a default color
		int colorValue = -1;
		// -1 makes applyColorTheme take the colors from the toolbar theme.
		applyColorTheme(colorValue);
	}

	@Override
    protected boolean isToolbarEnabled() {
		boolean hasToolbar = true;
		return (hasToolbar);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false); 
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio337636_activity_title));
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 leaves the control bar background unchanged. A fg of -1 falls back to the theme
		// color.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			// update the media control bar background
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears the reference. The
	 * controls are enabled only while the service is on this playlist.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int pos = audioService.getCurrentPosition();
					// A position or duration of -1 shows as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					// if the track is playing
					if (audioService.isPlaying()) {
						// Polling runs once a second while playing. progressUpdater stops
						// rescheduling itself once playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// add the handler to update the seekbar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the service's.
						// Programmatic progress updates pass fromUser false.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// update the buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// disable the seekbar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService != null && audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v != null) {
			String txt;
			switch (v.getId()) {
			case R.id.prev:
				// check whether the playlist is expected to be playing
				if (isPlayingThisPlaylist()) {
					// tell the service to go to the previous track
					Intent i = new Intent(audioService.getPreviousAction(), null,
						Audio337636.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						txt = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				// check whether the playlist is expected to be playing
				if (isPlayingThisPlaylist()) {
					// tell the service to go to the next track
					Intent i = new Intent(audioService.getNextAction(), null,
						Audio337636.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						txt = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.play:
				// tell the audio service to play the current station/track
				if (audioService != null) {
					// Our playlist replaces whatever the service had. TRACK_INDEX is the current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// start the service
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						Audio337636.this, audioService.getClass());
					// save the track position and type
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				// tell the audio service to pause the current station/track
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Audio337636.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case R.id.stop:
				// tell the audio service to stop the current station/track
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio337636.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case R.id.indicator_shuffle:
				switch (getPlaylistMode()) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
					break;
				case SHUFFLE:
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
					break;
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// ignore invalid indices
		if (index < 0) {
			return;
		}
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int touchIndex) {
		// make sure there are items to work with
		if (playlist == null || !playlist.isValidIndex(touchIndex)) {
			return;
		}
		
		AudioItem trackItem = playlist.getItem(touchIndex);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, touchIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, touchIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, touchIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, touchIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, touchIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The index is set before the playlist is handed over, so the service starts at it. Without an
	 * adapter item or a service, only the index changes.
	 */
	private void playTrackAt(int index) {
		// set the new position in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// retrieve the item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		// if there is an item and a service to play it
		if (item != null && audioService != null) {
			// hand the playlist to the service first
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
			startService(playIntent);
			// our pointers will be invalid
			trackTitleView = null;
			// make sure we get updates for the new track
			if (!serviceBound) {
				// bind it and create the local reference from its return value
				bindingPending = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				// update the UI with the new controls
				updatePlaybackControls();
			}
		}
	}

	/**
	 * Title "Rain", artist "A" and year "1999" give "Rain (A, 1999)". A remote item appends " "
	 * and its URI. With no title, the URI alone is used. The result is wrapped in
	 * listening_to, or empty when the item part is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String itemPart = "";
		if (item != null) {
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				itemPart = itemTitle;
				
				final String itemArtist = item.artist;
				final String itemAlbum = item.album;
				final String itemYear = item.year;
				final boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				final boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				final boolean hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemPart += " (";
					if (hasArtist) {
						itemPart += itemArtist;
						if (hasAlbum) {
							itemPart += ", " + itemAlbum;
						}
						if (hasYear) {
							itemPart += ", " + itemYear;
						}
					} else {
						if (hasAlbum) {
							itemPart += itemAlbum;
							if (hasYear) {
								itemPart += ", " + itemYear;
							}
						} else if (hasYear) {
							itemPart += itemYear;
						}
					}
					itemPart += ")";
				}
				
				if (item.shareWithUri()) {
					if (itemPart.length() > 0) {
						itemPart += " ";
					}
					itemPart += item.uri;
				}
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					itemPart = item.uri;
				}
			}
		}
		String listeningTo = itemPart.length() > 0 ? getString(R.string.listening_to, itemPart) : "";
		return (listeningTo);
	}

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
    	super.onRestoreInstanceState(bundle);
    }

    /**
     * Keys must match the ones read in onCreate. The dialog's scroll offset is taken live from the
     * view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// store any pending track info request
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		// save the currently-showing dialog, so we can restore it after rotations
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				final int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// save the refresh progress state
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		// whether the refresh menu option is needed
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// whether the playlist can be expanded
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// save the current status
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// indicate that we are doing this
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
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
		// call the superclass
		super.onPause();
		// save the playback and list position
		savePlaybackPrefs();
		
		configChanging = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel any pending track info request
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Drops the service reference. The binding itself was already released in onStop.
		audioService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result of the write-settings page. The pending action continues only if the grant was
		// given, and is dropped otherwise.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSetRingtone(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Without the menu item, the request is remembered in progressActive until onCreateOptionsMenu
	 * runs.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// no need for a progress placeholder
			progressActive = false;
		} else {
			// show it once the menu item exists
			progressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	@Override
	protected void onStart() {
    	super.onStart();
		
		// Receivers are registered here and removed in onStop, so broadcasts sent while stopped
		// are not seen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// create the music service, then bind to it
		if (!serviceBound && !bindingPending) {
			// use an explicit intent within the application
			bindingPending = true;
			Intent bindingIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null,
				this, AudioService.class);
			// Player type 0, the same value the play button sends.
			bindingIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			// bind it and create the local reference from its return value
			bindService(bindingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// the cache service is bound through cacheConnection, which opens this screen's index
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// listen for messages from the service
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver and register it
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			// listen for ringtone messages from SetRingtoneService
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver and register it
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			// listen for messages from the playlist manager
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver and register it
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackControls();
	}

	@Override
	protected void onStop() {
    	super.onStop();
		// make sure the playlist gets written out
		if (playlistExpandable && !Audio337636_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		// no more cache updates
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true); // request it to stop
			cacheSyncTask = null;		// release it
		}
		// unbind from the music service
		if (serviceBound || bindingPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindingPending = false;
		}
		// unbind from the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// stop listening for messages from the service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// stop listening for ringtone status messages
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// stop listening for playlist messages
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// stop blinking the current time
		if (textBlinker != null) {
			textBlinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// clear references to the UI items so they get retrieved again
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * The manager starts from an empty playlist with this id and the stored modes. The result
	 * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		// ask the playlist manager to expand the playlist
		Intent i = new Intent("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio337636_PlaylistManager.class);
		// set the default playlist values
		Playlist.PlaylistBuilder playlistBuilder = 
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio337636/playlist_815366_686137_337636";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio337636_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		// set the playlist info
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337636_track_files);
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337636_track_titles);
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337636_track_descriptions);
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337636_track_types);
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337636_playlist.json");
		// set the save options
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// show the refresh progress
		showRefreshProgress();
	}

	/**
	 * The playlist is handed over through the manager's static setter. The intent carries only the
	 * file name.
	 */
	private void savePlaylistFile() {
		// ask the playlist manager to save the playlist
		Intent i = new Intent("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.SAVE", null,
			this, Audio337636_PlaylistManager.class);
		i.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337636_playlist.json");
		Audio337636_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	ServiceBinder binder = (ServiceBinder)service;
        	audioService = (AudioService)binder.serviceReference.get();
        	serviceBound = true;
        	
			updatePlaybackControls();
			// if we're paused on this playlist
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				// keep the current time blinking
				if (textBlinker != null) {
					textBlinker.start();
				}
			}
        	
			// if we have a playlist
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list with the same tracks, its instance
				// is adopted so the list and the service share state. Otherwise ours is handed to
				// the service.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// if they're the same
					if (playlist.isSameAs(serviceList)) {
						// use the service's playlist
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// set ours as the new one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// if we're waiting to play the first track
				if (pendingPlaylistRefresh) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrackAt(0);
					}
					pendingPlaylistRefresh = false;
				}
			}
			
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// load the cache state
			cacheService.loadCache("Audio337636_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
		}
	};

}
