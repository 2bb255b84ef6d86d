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
import android.media.AudioManager;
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
 * The main audio activity.
 */
@SuppressWarnings("deprecation")
public class Audio337628 extends AndromoActivity
				   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Application status.<br/>
	 * Set to false if we need to disable the application for any reason.
	 */
	private static boolean sEnabled = true;

	/** Index of the station named in share texts; -1 until onCreate sets it. */
	int stationIndex = -1;

	/**
	 * Last text shown as the track title. It is saved under StatusText so it survives recreation,
	 * and the Stopped and now-playing handlers compare it with the no_track string to tell whether
	 * a real title is showing.
	 */
	private String statusText;

	/** The background color to use for the media controls. */
	private int toolbarColor;

	/** Request code used with intent used to get the write system settings trigger. */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/** The pending request code indicating how the service should set the item. */
	private int pendingRequestCode = -1;

	/** The pending track index if we're trying to set a ringtone/notification/alarm
	 * and permission to do so is granted. */
	private int pendingTrackIndex = -1;

	/**
	 * The playlist this screen shows. onServiceConnected may swap in the service's matching
	 * instance, and the playlist manager's broadcasts replace it, so code re-reads this field
	 * rather than keeping its own reference. It is null until built or loaded.
	 */
	private Playlist playlist;

	/**
	 * Static, so one helper serves every instance of this screen when isParentReachable asks it.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/** The player type from the preferences. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast reused to show mode change messages. */
	private Toast toast = null;

	/** The default color to paint the media controls various buttons. */
	private int activeTint = 0xdfffffff;

	/** The color for inactive controls. */
	private int inactiveTint =  0xdfffffff;

	/** Value indicating the AudioService is in the process of binding. */
	private boolean serviceBinding = false;

	/** Our media playback service. */
	private AudioService audioService;

	/** Indicates whether the service is bound. */
	private boolean serviceBound;

	/** The optional AudioCacheService is used to download files of this playlist. */
	private AudioCacheService cacheService;

	/** Indicates whether the cache service is bound. */
	private boolean cacheBound;

	/** Our session with the cache. */
	private CacheSession cacheBinding;

	/** The broadcast receiver used to receive status messages from the service. */
	private AudioServiceReceiver audioServiceReceiver;

	/** The broadcast receiver used to receive messages from the set ringtone service. */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The broadcast receiver used to receive messages from the playlist manager service.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Task synchronizing the cache states with the player. */
	private CacheSyncTask cacheSyncTask;

	/** Save current track info so we don't need to fetch it again when the user
	 * rotates the phone */
	int trackInfoScrollY;
	/**
	 * Track info dialog contents. The tag or metadata callbacks fill them, onPrepareDialog writes
	 * them into dialog 2, and onSaveInstanceState saves them so a recreated screen shows the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set from the context menu, cleared when the result
	 * is shown or the fetch is cancelled, and saved as GettingTrackInfo so onPrepareDialog can
	 * start the fetch again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the live stream whose status page last failed with code -3 or -1; hasNewBadHtml
	 * compares against it so that stream is not queried again. Volatile, so a write from another
	 * thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/** Indicates the playlist may be expandable. */
	private boolean playlistExpandable;

	/** Indicates whether the playlist view should start playback once it's ready. */
	private boolean refreshPending;

	/** Indicates whether this instance is being retained. */
	private boolean retainingInstance;

	/**
	 * The {@link RecyclerView} that displays the playlist.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The playlist layout manager.
	 */
	protected LinearLayoutManager layoutManager;

	/** Our refresh action menu item */
	private MenuItem refreshMenuItem;

	/** Whether to animate the refresh action menu item */
	private boolean startProgressWhenReady;

	/** Indicates whether we need the refresh action item. */
	private boolean needRefreshAction;

	/** Indicates we should show track info */
	boolean showingTrackInfo;

	/** View holding our track info */
	private View trackInfoView;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper;
	 * showTrackInfo and onPrepareDialog use it to run dialog work there even when called from a
	 * task callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cached views, each found by id on first use. onStop resets seekBar and trackTitleView to
	 * null so the next start looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/** Tracking blink state of the current time text when paused. */
	private boolean blinkVisible = false;

	/** Player type sent to the audio service. */
	private static final int STREAM = 0;

	/** Ringtone types passed to the set ringtone service. */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * The types 1, 2 and 4 differ from the permission request codes 1, 2 and 3.
	 * setRingtoneWithPermission and onRequestPermissionsResult map each code to its type, and
	 * getSetTypeLabel accepts only these three values.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	/** ServiceConnection used to bind to the service for audio/streaming media operations. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service instance from the binder's reference, refreshes the seek bar and, when
		// the service is paused on this playlist, starts the paused blink before reconciling
		// playlists.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if(audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				startBlinking();
			}
			// When the service already has a non-empty playlist that isSameAs ours, its instance
			// replaces ours, so both sides share one current index and state. A different
			// non-empty service playlist is left alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every playlist hand-over in this class is followed by the same reset:
						// start position 0 and autoplay off.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							// The list adapter is pointed at the service's instance too, so the
							// rows show the service's current index and state.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// On a fresh launch the first track starts once the service connects, if the service
				// is stopped, or paused on a different playlist, as in refreshPlaylistView. The flag
				// is cleared so this happens only once.
				if(refreshPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
			// Both modes are read from preferences, so the indicators show the stored modes
			// whichever playlist instance was kept.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBinding is not reset here; onStop clears both flags when it unbinds.
			serviceBound = false;
		}
	};

	/** ServiceConnection used to bind to the service for cache operations. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the cache service from the binder and opens the cache index named for this
			// screen. cacheBound was already set from bindService's return value in onStart.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio337628_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/** Used to hide/show the current time text to indicate paused state. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each run applies the current flag and then flips it, so successive runs of the timer
		// alternate the time text between visible and invisible.
		@Override public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Saved playlist related values */
	private void loadListIndex() {
		// Restore last-used index, if we have one
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// A missing listIndex gives 0, which scrolls to the top. Only the scroll position is read
		// back here.
		if(settings != null) {
			int restoredIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(restoredIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row as listIndex, plus the playlist's player state name and
	 * current index, to this activity's private preferences. Called from onPause and before a
	 * refresh; does nothing until the layout manager exists.
	 */
	private void savePlaybackPosition() {

		if(layoutManager != null) {

			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example while no row is fully visible, is stored as 0.
			if(currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			// Save current list view position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if(playlist != null) {
						// Save player state
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit preferences
					editor.commit();
				}
			}
		}
	}


	/**
	 * Binds the playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards, then restores the saved scroll. On a fresh launch it also starts track
	 * 0 once both playlist and service exist; whichever of this method and onServiceConnected
	 * first sees both does it and clears refreshPending.
	 */
	private void refreshPlaylistView() {

		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio337628));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set the list index to the saved value
		loadListIndex();

		if(refreshPending && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Track 0 starts only if the service is stopped or paused on another playlist; a
			// service that is playing, or paused on this playlist, keeps its track.
			if(audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * True only when the service and playlist both exist and the service's playlist isSameAs ours.
	 * The seek bar, buttons, prev and next, and the service receiver use it to ignore playback of
	 * other playlists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the playlist's current index, then asks the service to play that row with a play
	 * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at index or the
	 * service is not connected yet, though the index change on the playlist has already happened.
	 */
	private void playTrackAt(int index) {

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if(item != null && audioService != null) {

			// Start at the beginning
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setAutoPlay(false);

			Intent audioIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			audioIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing the cached title view makes the next updateSeekBar fetch and show the
			// service's now-playing text.
			trackTitleView = null;
			// When not bound yet, the bind made here leads to onServiceConnected, which refreshes
			// the seek bar instead.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Example: with lastBadHtml equal to a stream's uri, asking again for that uri gives false and
	 * the info dialog shows without a fetch. A null uri also gives false.
	 */
	private boolean hasNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Looks the view up on first use; a layout without time_total makes the call do nothing.
	 */
	private void setTotalTimeText(String text) {

		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTotalTimeText, for time_current; blinking and applyThemeColor act on
	 * the same view.
	 */
	private void setCurrentTimeText(String text) {

		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Re-finds the seek bar on every call and syncs it with the service: enabled, with max,
	 * position, time texts and title, while the service plays this playlist, otherwise disabled.
	 * While playing it schedules progressUpdater one second out. Called on start, on connection,
	 * on a Playing broadcast, after a load and from playTrackAt.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null) {

			// Enable the seekbar if we have something to play, otherwise leave it disabled.
			if(audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);

				// Without a track the bar stays enabled at 0 and the time texts keep their old
				// values.
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Set the track title text
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					String text;
					// A position of -1 means the service has no position yet; the bar and text
					// then show zero.
					if(pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else {
						// Indicate no pos info
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only user drags act: the service seeks only
				// when it plays this playlist, while the time text follows the drag whenever the
				// service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {

							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The playing flag is filtered again by isPlayingCurrentPlaylist inside
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Trigger delayed event to make the seekbar track player progress. */
	private Runnable progressUpdater = new Runnable() {
		// Runs one second after each post and reposts itself only while the service is playing, so
		// the loop ends on pause or stop and restarts from updateSeekBar. A null seekBar, as after
		// onStop, also ends it.
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					// Get the current pos and set the time text and seekbar progress accordingly
					int pos = audioService.getCurrentPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service plays
	 * this playlist. Example: a true argument while the service plays another list still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Hide play button while playing
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show pause button while playing
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Starts blinking the current time text. */
	private void startBlinking() {
		// Started when the service is paused on this playlist; stopBlinking and onStop end it.
		if(blinkTask != null) {
			blinkTask.start();
		}
	}

	/** Stops blinking and shows the current time text. */
	private void stopBlinking() {
		// The view is made visible so the blink cannot end on its hidden phase.
		if(blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Resets the seekbar and the current time text. */
	private void resetProgress() {
		// Used on a Stopped broadcast; unlike updateSeekBar it leaves the bar's enabled state and
		// max as they are.
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Maps a ringtone type to the label used in error toasts. A value other than 1, 2 or 4 throws
	 * IllegalArgumentException, so callers pass only the RINGTONE_TYPE constants.
	 */
	private String getSetTypeLabel(int type) {
		int labelId = 0;
		switch(type) {
			case RINGTONE_TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				labelId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM_SOUND:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it still survives
	 * recreation.
	 */
	private void setTrackTitle(String value) {

		statusText = value;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(value);
		}
	};

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text instead of stacking
	 * messages; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the icon and uses the
	 * active tint, so the tint alone shows the mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int tint;
			switch(shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the button,
	 * stores the name under PLAYLIST_MODE and toasts the message. Menu choices pass null to skip
	 * the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when there is no local playlist or hasSameOrder
			// reports an order different from ours; a list whose order already matches ours is
			// left as is.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// This named preferences file is shared with setRepeatMode, getShuffleMode and
		// getRepeatMode; it is separate from the activity-private preferences that hold listIndex.
		SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ by inactive versus active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			int tint;
			switch(repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			// This filter applies to every branch that breaks out of the switch and replaces any
			// filter set inside it.
			view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, the local playlist, the button and the stored REPEAT_MODE;
	 * getRepeatMode reads that stored value, so it is what the rest of the screen sees.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored REPEAT_MODE name wins, and OFF is used when none is stored; the playlist and
	 * service values are consulted only when preferences are unavailable. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if(settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if(repeatMode == null) {
			if(playlist != null) {
				return playlist.repeatMode;
			}
			if(audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL when none is stored,
	 * and the playlist or service only without preferences. An unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode;
		if(settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads both modes from preferences and refreshes both buttons; used after connecting and
	 * after a playlist arrives.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Hands the given playlist to the service, keeping the service's current track. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers pass the playlist field itself, so isEquivalentTo compares the service's list
		// with the new one. When they differ but isSameAs matches, the service's current track is
		// carried over: its index is reused if the new list has the same item there, otherwise the
		// item is searched by identity and then by uri.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.sync();
				if(!servicePlaylist.isEquivalentTo(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						// A service holding a different playlist is left alone: nothing is handed
						// over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3 playing item X. If the new list also has
					// X at 3, the index stays 3; if X moved to 5, indexOf finds 5; if only X's uri
					// matches, indexOfUri finds it; with no match the index is -1 and the new list
					// keeps its own index.
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whether or not an index was
				// carried over.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist at all, the new one is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry encodes the action in its group id and the row position in its item id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position; a row with a null
	 * item still gets the sound and share entries under a generic title.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(0x06, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony.
			if(ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(0x01, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(0x02, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(0x03, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(0x04, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Reads the row position from the item id and dispatches on the group id. An item id of -1 or
	 * an unknown group goes to the superclass; every handled group returns true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem selectedItem;
		switch(groupId) {
			case 0x01:
				if(ringtoneMenuEnabled) {
					// Each sound-setting group first needs write-settings access. Without it,
					// requestWriteSettingsPermission stores the request and onActivityResult
					// resumes it.
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSIONS_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_RINGTONE, position);
					}
				}
				break;
			case 0x02:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 0x03:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND, position);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						pendingTrackItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			case 0x04:
				if(shareMenuEnabled) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem playItem = playlist.getItem(position);
						if(playItem != null) {
							// An empty label, as for an item with neither title nor uri, falls
							// back to the station name.
							String label = buildTrackLabel(playItem);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
									: label;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 0x0B:
				// Download the file and play it when done
				if(playlist != null) {
					selectedItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
					// starts the service.
					if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						} else {
							// Send intent to service to download the file
							Intent cacheIntent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
									selectedItem.uri);
							cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 0x0C:
				// Download the file but don't play it
				if(playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						} else {
							// Send intent to service to download the file
							Intent cacheIntent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
									selectedItem.uri);
							cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 0x0D:
				// Cancelling needs the bound cache service; this group has no intent path.
				if(playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(position);
					if(cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 0x0E:
			case 0x0F:
				// Play the file
				playTrackAt(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 0x10:
				if(audioService != null && playlist != null) {
					// Only act if the service's playlist matches ours and the item is the current one.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					if(isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if(isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case 0x11:
				if(audioService != null && playlist != null) {
					// Only act if the service's playlist matches ours and the item is the current one.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					if(isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if(isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case 0x12:
				// Reset the saved position of the item
				if(audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					if(isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					boolean doNotify = false;
					if(isCurrentTrack) {
						// Restart the file at the beginning and stay paused
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						doNotify = true;
					} else if(cacheService != null) {
						// The requested item isn't the one for the service, so just set 0
						cacheService.setPosition(playlist.getUri(position), 0);
						doNotify = true;
					}
					if(doNotify) {
						// Rows are redrawn so the reset position shows.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 0x13:
				// Delete the cached file
				if(playlist != null) {
					selectedItem = playlist.getItem(position);
					if(selectedItem != null) {
						if (cacheService != null) {
							cacheService.delete(selectedItem.uri);
						} else {
							// Send intent to service to delete the file
							Intent cacheIntent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
									selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks if can use write settings.
	 *
	 * @return true, if successful
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions have no runtime check
		// here, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/** Indicate phone capability */
	private boolean isPhoneCapable() {
		// PHONE_TYPE_NONE, as on a device without a cellular radio, gives false. The result hides
		// the ringtone entry and refuses setting a ringtone.
		TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) {
			int phoneType = mgr.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		// Assume true if we can't return a specific answer
		return true;
	}

	/** Flag indicating whether we should show the ringtone menu item. */
	private boolean ringtoneMenuEnabled = true;

	/** Flag indicating whether we should show the notification sound menu item. */
	private boolean notificationMenuEnabled = true;

	/** Flag indicating whether we should show the alarm sound menu item. */
	private boolean alarmMenuEnabled = true;

	/** Flag indicating whether we should show the share menu item. */
	private boolean shareMenuEnabled = true;

	/** Flag indicating whether we should include the share icon on the toolbar. */
	private boolean shareAsAction = true;

	/** Asks the user to allow writing the system settings. */
	private void requestWriteSettingsPermission(int requestCode, int index) {

		// The pending pair is kept so onActivityResult can resume this request after the user
		// returns from the system screen; declining or cancelling clears it so a later result does
		// nothing.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		final String packageName = "com.pelberix.soundeffects";
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go directly to the write setting page
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings page for this app
                                // only.
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
			            pendingRequestCode = -1;
			            pendingTrackIndex = -1;
                    }
                }
        );
	}

	/** Set the ringtone for the selected item.
	 *
	 * @param type the type of sound to set.
	 */
	private void startSetRingtoneService(int index, int type) {

        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and telephony for the ringtone type. Each failure shows its own toast and
        // stops; on success the item, the playlist folder and the type go to SetRingtoneService,
        // whose broadcasts reach SetRingtoneReceiver.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null) {
			AudioItem audioItem = null;
			boolean trackFound = playlist.isValidIndex(index);
			if(trackFound) {
				audioItem = playlist.getItem(index);
			}
			if(audioItem != null) {
				// A live stream can't be used as a sound.
				boolean isLiveStream = audioItem.type.isLiveStream();
				if(isLiveStream) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if(!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}


	/**
	 * Lowercasing Audio and appending _event gives audio_event on every call.
	 */
	private static String getAnalyticsEvent() {
		//noinspection ConstantConditions
		return "Audio".toLowerCase() + "_event";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio337628_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves scroll and playback state on every pause and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * Ads resume on restart only for an expandable playlist.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.resume();
		}
	}

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	@SuppressWarnings("deprecation")
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.pelberix.soundeffects.Audio337628.PlaylistManager.action.SAVE", null,
				this, Audio337628_PlaylistManager.class);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				"Audio337628_playlist.json");
		Audio337628_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, modes and class name,
	 * then asks it to expand the resource arrays into tracks and save the result to the same JSON
	 * file that LOAD reads. PLAYLIST_EXPANDED brings the result back; the refresh animation runs
	 * until then or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.pelberix.soundeffects.Audio337628.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio337628_PlaylistManager.class);

		Playlist tempPlaylist;
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio337628/playlist_815366_686137_337628";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		tempPlaylist = playlistBuilder.build();
		Audio337628_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio337628_track_files);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio337628_track_titles);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio337628_track_descriptions);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio337628_track_types);

		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				"Audio337628_playlist.json");

		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Animate the refresh action
		startRefreshAnimation();
	}

	/**
	 * Starts the action view animation.
	 */
	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu has stored the refresh item, the request is kept in
		// startProgressWhenReady and replayed there; the flag is also saved across recreation.
		boolean actionReady = false;
		if(refreshMenuItem != null) {
			actionReady = true;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = !actionReady;
	}

	/**
	 * Stops the action view animation.
	 */
	private void stopRefreshAnimation() {
		// Also clears the deferred request so a later menu creation does not start the animation.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The display rotation when the activity was created. */
	private int screenRotation = -1;

	/**
	 * Inflates the controls, wires every button to onClick, sets up the list, restores saved UI
	 * state and then obtains the playlist: at once from resources, or through the playlist manager
	 * when it is expandable. Binding the services is left to onStart.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the toolbar title
		setToolbarTitle(R.string.Audio337628_activity_title);

		// controls
		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		if(stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			stubView.setInflatedId(-1);
			View tempView = stubView.inflate();
			if(tempView == null) {
				stubView.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the station index as unset.
		if(stationIndex == -1) {
			stationIndex = StationNames.getDefaultId(this);
		}

		boolean trackInfoPending = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				trackInfoPending = true;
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
		// Only a fresh launch autostarts the first track; a recreated activity leaves playback as
		// it was.
		refreshPending = savedInstanceState == null;

		// When a load is already running, for example one started by an earlier instance, no
		// second request is sent; its broadcast delivers the playlist.
		boolean loadInProgress = Audio337628_PlaylistManager.isLoading(this);
		if(!loadInProgress) {
			
			// Expandable means the playlist manager service has to build the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337628_track_types, R.array.Audio337628_track_files);
			if(playlistExpandable) {
				
				needRefreshAction = true;
			    
			    boolean showingAnything = showingTrackInfo || trackInfoPending;
			    // 86,400,000 ms is 24 hours, the age a saved copy may reach before it counts as
			    // expired; 0 makes any saved copy count as expired.
			    long maxAgeNew = showingAnything ? 0 : 86400000; // Expire immediately if we need to update metadata
	
			    // Load the saved playlist, or expand it if no usable copy exists.
				Intent audioIntent = new Intent(
						"com.pelberix.soundeffects.Audio337628.PlaylistManager.action.LOAD", null,
						this, Audio337628_PlaylistManager.class);
				audioIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						"Audio337628_playlist.json");

				audioIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeNew);
				startService(audioIntent);
			} else {

				// Create playlist from static res
				Playlist.PlaylistBuilder playlistBuilder;
				Playlist tempPlaylist;
				playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio337628/playlist_815366_686137_337628";
				playlistBuilder = playlistBuilder.fromResources(
						this, R.array.Audio337628_track_files,
						R.array.Audio337628_track_titles,
						R.array.Audio337628_track_descriptions,
						R.array.Audio337628_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				tempPlaylist = playlistBuilder.build();
				// The playlist exists before any service connects, so either this refresh or
				// onServiceConnected can autostart it.
				playlist = tempPlaylist;

				// Fill in the views with the contents of the list
				refreshPlaylistView();
			}
		} else {
			// Check the default playlist to see if it's supposed to be expandable
			if(savedInstanceState == null) {
				// The chained assignment gives both flags the same value on a fresh start; a
				// recreated activity already restored them from the saved state.
				playlistExpandable =
						needRefreshAction = Playlist.isExpandable(this, R.array.Audio337628_track_types, R.array.Audio337628_track_files);
			}

			if(Audio337628_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		// Get the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			screenRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the toolbar theme's text color.
		applyThemeColor(-1);
	}
	
	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * -1 means the color comes from the toolbar_theme attribute. If that is unresolved, activeTint
	 * keeps its current value.
	 */
	@SuppressWarnings("ConstantConditions")
	private void applyThemeColor(int themeColor) {

		if(themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				//noinspection ResourceType
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeTint = themeColor;
			}
		} else {
			activeTint = themeColor;
		}
		// inactiveTint starts equal to activeTint and is dimmed from it only when a toolbar theme
		// resolves. Play, pause, prev, next and the texts get the active tint; shuffle and repeat
		// start inactive until their indicator updates.
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			//noinspection ResourceType
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if(view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if(view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}

		view = (ImageView)findViewById(R.id.prev);
		if(view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if(view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	// Permissions
	private static final int REQUEST_PERMISSIONS_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSIONS_SET_ALARM_SOUND = 3;

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
										 DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Explains why the permission is needed and requests it if the user agrees.
	 */
	private void requestManifestPermission(final String permission) {

		// Runs after setRingtoneWithPermission has stored the pending pair; OK requests the
		// permission with pendingRequestCode, so onRequestPermissionsResult receives the same code
		// and reads the stored index.
		showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio337628.this,
										new String[]{permission},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/** Sets the ringtone, notification or alarm sound once storage permission is granted. */
	private void setRingtoneWithPermission(int requestCode, int index) {

		// Stores the request first so a permission prompt can resume it. Without storage
		// permission it prompts and returns with the pair still set; with it, the request code is
		// mapped to a ringtone type, the service is started and the pair cleared. Example: request
		// code 3 becomes type 4, the alarm sound.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Write external storage permission check.
		int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasPermission != PackageManager.PERMISSION_GRANTED) {
			// Explain what the permission is for if needed, otherwise request it directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestManifestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// We have permission! Continue with setting the ringtones.
		switch(requestCode) {
			case REQUEST_PERMISSIONS_SET_RINGTONE:
				startSetRingtoneService(index, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND:
				startSetRingtoneService(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case REQUEST_PERMISSIONS_SET_ALARM_SOUND:
				startSetRingtoneService(index, RINGTONE_TYPE_ALARM_SOUND);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the stored request if access is now
		// granted, otherwise drops it. The result code is not read; access is checked again with
		// canWriteSettings.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Routes control-bar taps by view id. Play hands our playlist to the service and starts its
	 * current index; prev and next go to the service only when it plays this playlist, otherwise
	 * they just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {

		if(view != null) {
			int id = view.getId();
			//noinspection SimplifiableIfStatement
			if(id == R.id.play) {
				if(audioService != null) {
					// Start at the beginning
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Without a playlist, index 0 is requested.
					audioIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE",
							STREAM);
					startService(audioIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if(id == R.id.pause) {
				if(audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
				return;
			}
			if(id == R.id.stop) {
				if(audioService != null) {
					Intent audioIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
				return;
			}
			if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						//noinspection ConstantConditions
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						//noinspection ConstantConditions
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String targetLabel;
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch(repeatMode) {
					case OFF:
						targetLabel = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, targetLabel);
						break;
					case ONE_TRACK:
						targetLabel = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, targetLabel);
						break;
					case ALL_TRACKS:
						targetLabel = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, targetLabel);
						break;
					default:
						break;
				}
				return;
			}
			return;
		}
	}

	/**
	 * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A remote
	 * item appends a space and its location. Without a title the location is used. The result is
	 * wrapped in the listening_to text, or empty when the label is empty.
	 */
	private String buildTrackLabel(AudioItem audioItem) {

		String label = "";
		if(audioItem != null) {
			String title = audioItem.title;
			//noinspection ConstantConditions
			if(title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album and year is present.
				// Example: title Song with only album B gives Song (B); with only year 2001 it
				// gives Song (2001).
				if(hasArtist || hasAlbum || hasYear) {
					StringBuilder labelBuilder = new StringBuilder();
					labelBuilder.append(title);
					labelBuilder.append(" (");
					if(hasArtist) {
						labelBuilder.append(artist);
						if(hasAlbum) {
							labelBuilder.append(", ");
							labelBuilder.append(album);
						}
						if(hasYear) {
							labelBuilder.append(", ");
							labelBuilder.append(year);
						}
					} else if(hasAlbum) {
						labelBuilder.append(album);
						if(hasYear) {
							labelBuilder.append(", ");
							labelBuilder.append(year);
						}
					} else {
						labelBuilder.append(year);
					}
					labelBuilder.append(")");
					title = labelBuilder.toString();
				}
				if(audioItem.shareWithUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				label = title;
			} else {
				String location = audioItem.uri;
				//noinspection ConstantConditions
				if(location != null && location.length() > 0) {
					label = audioItem.uri;
				}
			}
		}

		// Example: the label Song (A, 1999) is inserted into the listening_to text; an empty label
		// returns an empty string so callers can fall back.
		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is the progress dialog shown during a fetch. Closing dialog 2
	 * by OK or by cancel clears showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes the dialog so the next request
						// builds a fresh one; with no task running the dialog just closes.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/** Shows or hides a heading, divider and text of the track info dialog. */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Nothing is filled unless showingTrackInfo is set, which showTrackInfo and the tag
			// listener do just before showDialog(2).
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll runs after the dialog lays out the text;
							// ScrollView clamps scrollTo to the current content height, so
							// scrolling now could land short.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if(id == 3) {
			// Chooses how to fetch info: a live stream queries its status metadata unless it
			// failed before, a packaged asset has tags read from the asset file, and anything else
			// has tags read from its uri. Each path ends in showTrackInfo or the tag listener,
			// which replace dialog 3 with dialog 2.
			final AudioItem audioItem = pendingTrackItem;
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					if(hasNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						MetadataFetchTask.ActionCallback metadataListener = new MetadataFetchTask.ActionCallback() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -3 and -1 (no page, unreadable page) remember the stream
								// so its status page isn't requested again. onResult follows with
								// empty metadata.
								if(code == -3 || code == -1) {
									lastBadHtml = audioItem.uri;
								}
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}
					// A stream remembered as failing shows the dialog with empty metadata at once.
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = audioItem;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// Null means the file has no tags or could not be read.
						if(trackInfo == null) {
							showTrackInfo(audioItem, TrackMetadata.empty());
							return;
						}
						removeDialog(3);
						trackInfoTask = null;
						pendingTrackItem = null;
						// A track without a tag title keeps its playlist title; the empty status
						// text keeps that section hidden for files.
						trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
						trackInfoArtist = trackInfo.artist;
						trackInfoAlbum = trackInfo.album;
						trackInfoYear = trackInfo.year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if(audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String location = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder sounds and uri a.mp3 open sounds/a.mp3; a null or empty
						// folder opens a.mp3 directly.
						String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						// An unreadable asset still shows the dialog, with the playlist title and
						// description only.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask remoteTask = new StreamMetadataTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, as after a cancelled fetch, the progress dialog is removed on
			// a later pass of the main loop instead of staying open.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set, storing it so the animation
	 * methods can expand and collapse its action view; a deferred animation request starts here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share item as an action, or remove it
		if(shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; the switch's
	 * default shares the OFF case, so an unexpected repeat mode checks off.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {

	    // Check the selected shuffle mode
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Check the selected repeat mode
		parentItem = menu.findItem(R.id.repeat_mode);
		if(parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch(repeatMode) {
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here, or handled with handled set to false, go to the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {

	    boolean handled = true;

	    switch (item.getItemId()) {

		    case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				// The repeat choices need a playlist; without one the item passes to the
				// superclass.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.share:
				// Create the share action
				String shareText = "";
					// Share text prefers the service's now-playing text, skipping the no_track
					// placeholder, plus the item's uri when it shares its uri. Without a service
					// track it uses the current playlist item's label, and the station name is the
					// last fallback.
					if(audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if(trackTitle != null && trackTitle.length() > 0
								&& !trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null && currentItem.shareWithUri()) {
							if(shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					} else if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildTrackLabel(playlist.getCurrentItem());
					}

					if(shareText.length() == 0) {
						String name = StationNames.getName(this, stationIndex);
						shareText = getString(R.string.listening_to, name);
					}

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
					break;

			case R.id.stop:
				if(audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			case R.id.refresh:

				// The scroll is saved first so the refreshed list restores it in
				// refreshPlaylistView.
				savePlaybackPosition();

				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

		    default:
		    	handled = false;
			    break;
	    }

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Cancels a running info fetch so its result does not arrive for a destroyed screen, and drops
	 * the service reference; unbinding already happened in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back, including the title text and the refresh and expandable
	 * flags.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while info is showing;
		// otherwise TrackInfoScrollY is not written and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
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

	/**
	 * Reads the player type, binds the audio service unless bound or binding, binds the cache
	 * service, registers the three receivers once and syncs the seek bar. serviceBinding blocks a
	 * second bind while the first is pending.
	 */
	@Override protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", STREAM);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound through cacheServiceConnection, which opens this activity's
		// own cache index file.
		if(!cacheBound) {
			// cacheBound becomes true as soon as bindService succeeds, before the connection
			// callback sets cacheService.
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so each start gets exactly one registration.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
	 * sync, stops blinking with the time visible, unbinds, unregisters and drops cached views so
	 * the next start looks them up again.
	 */
	@Override protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio337628_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(blinkTask != null) {
			blinkTask.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if(serviceBound || serviceBinding) {
			// Unbinding also covers a bind still pending, which is why serviceBinding is checked
			// too.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no color was picked, so the controls keep theirs; the foreground
	 * color always reaches applyThemeColor, where -1 selects the theme color.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * Receives the set-ringtone service's result and error broadcasts, registered in onStart;
	 * neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the sound has been set.
			} else if("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored.
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces ours, takes
	 * the stored modes, is synced to the service and shown; a failed load triggers an expand, and
	 * an expand error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean updateService = true;

			if("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service is updated only when it exists
				// and has no playlist or one that isSameAs the old one. Example: a service playing
				// another screen's list keeps it.
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio337628_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved copy, the playlist is built from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}
			if("com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio337628_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
				return;
			}
			if(!"com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelberix.soundeffects.Audio337628.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name it does not define; ERROR_SAVING and
				// ERROR_LOADING fall out of the switch with no action.
				String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the service's broadcasts into the controls and list, but only while the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing our playlist
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
				// A missing or unknown state name makes valueOf throw.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows pause and resets the time to zero before
						// playback begins.
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped track clears the title unless it already shows the no_track
						// text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update the seekbar enabled state and other player controls
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Refresh the list when we get a state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					//noinspection ConstantConditions
					adapter.notifyDataSetChanged();
				}
				return;
			}				

			if("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text arriving while stopped is
				// blanked if a title other than no_track is showing.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null) {
					if(audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if(!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast reaches here; TRACK_CHANGED needs no action. The message
				// replaces the title.
				String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts are ignored.
		}
	}

	/**
	 * Resumes the stored sound request with pendingTrackIndex when the first result is granted; a
	 * denial does nothing more, and unknown codes go to the superclass. The pending pair is
	 * cleared afterwards in every case.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{

		switch(requestCode) {
			case REQUEST_PERMISSIONS_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case REQUEST_PERMISSIONS_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/** Synchronizes the cache states of the playlist items with the player. */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute reach the playlist, both
		 * services and the list through it.
		 */
		Audio337628 activity;

		/**
		 * Walks the playlist on a background thread, stopping early when cancelled. Cached flags
		 * are cleared for items whose file is gone or when caching is off; with the player present
		 * it also starts auto-downloads, stops rows that are not the current source, and marks the
		 * source as playing, streaming or paused. Returns whether anything changed.
		 */
		@Override protected Object doInBackground(Object[] params) {

			boolean updated = false;
			if(activity.playlist != null && activity.cacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {

					// The player is active. Stop the items that should not be playing
					// and mark the current item as playing, streaming or paused.

					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and activePlaylist being false keeps every row from being marked as the
					// source.
					AudioItem currentItem = activePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.uri;

							boolean isTheSource = audioItem.matches(currentItem);

							if (activity.cacheService.contains(trackLocation)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackLocation);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (activity.cacheService != null && trackLocation != null && trackLocation.length() > 0) {
										File cacheFile = new File(activity.cacheService.getCacheFilePath(trackLocation));
										fileExists = cacheFile.exists();
									}
									// The cached flag is cleared when caching is off or the
									// cached file is missing.
									if (!cacheEnabled || !fileExists) {
										activity.cacheService.setCached(trackLocation, false);
										updated = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// An auto-download starts only for a QUEUED item that is cacheable
								// and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// If we're not the current item stop playing it
									if (!activePlaylist || !isTheSource) {
										activity.cacheService.setState(trackLocation, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}

							}

							// A source that is neither playing nor paused keeps whatever cache
							// state it had.
							if (activePlaylist && isTheSource) {
								// See if we should be playing or paused
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(trackLocation, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(trackLocation, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(trackLocation, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {

					// The player is not active, only check the cached files
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.uri;

							if (activity.cacheService.contains(trackLocation)) {

								CacheItem cacheItem = activity.cacheService.getItem(trackLocation);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (activity.cacheService != null && trackLocation != null && trackLocation.length() > 0) {
										File cacheFile = new File(activity.cacheService.getCacheFilePath(trackLocation));
										fileExists = cacheFile.exists();
									}
									if (!cacheEnabled || !fileExists) {
										activity.cacheService.setCached(trackLocation, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the background pass changed something and the task was not
		 * cancelled.
		 */
		@Override protected void onPostExecute(Object result) {

			Boolean updated = (Boolean)result;

			if(!isCancelled()) {
				if(updated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						//noinspection ConstantConditions
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/** Fills in the track info and shows the track info dialog. */
	@SuppressWarnings("AutoBoxing")
	private void showTrackInfo(
			final AudioItem audioItem,
			final TrackMetadata metadata)
	{
		// Clears the fetch fields at once, then posts the dialog swap to the handler so it runs on
		// the main thread even when called from a task callback. Metadata that is neither null nor
		// the object TrackMetadata.empty() returns fills the status section; otherwise only title
		// and description remain.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(3);
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						// Example: item title Radio with song title Tune gives Radio, a blank
						// line, then Tune.
						if(metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						// A nonzero status reads as online, zero as offline.
						String statusPrefix = getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						StringBuilder shoutcastStringBuilder = new StringBuilder();
						shoutcastStringBuilder.append(statusPrefix);
						shoutcastStringBuilder.append(lineSeparator);
						shoutcastStringBuilder.append(currentListeners);
						shoutcastStringBuilder.append(lineSeparator);
						shoutcastStringBuilder.append(peakListeners);
						shoutcastStringBuilder.append(lineSeparator);
						shoutcastStringBuilder.append(maxListeners);
						shoutcastStringBuilder.append(lineSeparator);
						shoutcastStringBuilder.append(bitrate);
						trackInfoShoutcast = shoutcastStringBuilder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come only from file tags, so they are blanked on this
					// path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
}
