/*
 * An Android screen that lists one fixed set of audio tracks and lets the user play them through a
 * bound AudioService, which receives commands as started-service intents and whose state is read
 * back through the binding. The list comes in one of two ways. It is built directly from resource
 * arrays, or it is loaded and expanded by Audio337632_PlaylistManager, which reports back through
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, adapter and service list.
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * playback. A bound AudioCacheService tracks downloads per URI. Shuffle and repeat modes are
 * persisted in shared preferences and mirrored into both the activity's and the service's
 * playlist. Receivers and service bindings are set up in onStart and released in onStop, so they
 * exist only while the screen is visible.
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
 * Item clicks and context-menu callbacks come from PlaylistAdapter, and control-button clicks come
 * through onClick. The playlist index is the id used everywhere: adapter position, context menu
 * item id and the service's TRACK_INDEX extra all refer to the same row.
 */
public class Audio337632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Static, so one helper is shared by every instance of this screen; it is read only by
	 * isParentReachable.
	 */
	static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * A value of -1 means unset, and onCreate replaces it with StationNames.getDefaultId. The
	 * station name for this id is the share text of last resort, used when no track text can be
	 * built.
	 */
	int stationId = -1;
	/**
	 * These two fields hold a ringtone request while a permission screen or dialog is open.
	 * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm).
	 * pendingRingtoneType holds the playlist index of the chosen item, despite its name. Both
	 * return to -1 when the flow finishes, is declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean isFirstLaunch = true;
	/**
	 * This single Toast is reused by showToast, so a quick series of shuffle or repeat changes
	 * replaces the visible text instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Set only when onToolbarSwatchReady receives a real swatch, and painted as the background of
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Both tints start at the same literal and are overwritten by applyThemeColors. activeColor
	 * tints play, pause, prev, next and the time and title texts. inactiveColor tints the shuffle
	 * and repeat indicators while their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only once onServiceConnected runs. serviceBinding turns true as soon
     * as bindService is called, so onStart does not bind twice while a connection is still
     * pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries appear and which selections act. All five
	 * start true, and shareActionEnabled also decides whether the share action stays in the
	 * options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects, so it never outlives the binding it was made
	 * under.
	 */
	private CacheSession pendingAction;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart registers
	 * it only when the field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop, so no cache pass runs while the screen is
	 * stopped.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The track-info fields below are what dialog 2 displays. setMetadata or the track-info
	 * helpers fill them, and onPrepareDialog copies them into the inflated view. All of them go
	 * into the instance state bundle, so an open info dialog survives recreation with the same
	 * text and scroll position.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item that dialog 3 is about to fetch info for. It is set by the track-info context entry
	 * or restored from saved state, and cleared when the fetch ends or is cancelled.
	 * onPrepareDialog reads it, so it must be set before showDialog(3).
	 */
	AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html. When a live stream's URI equals this value,
	 * dialog 3 skips the network fetch and shows empty metadata at once.
	 */
	volatile String lastBadHtml;

    /**
     * Computed from the track type and file arrays on a fresh launch, or restored from state. It
     * decides whether onStop saves the playlist and whether onRestart resumes ads.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch with no saved state. It requests one automatic start of track 0,
     * and it is consumed by whichever of setupPlaylistAdapter or onServiceConnected first has both
     * a playlist and a service.
     */
    private boolean pendingPlaylistRefresh;
    private boolean blinkOn = false;
    /**
     * Set from the return value of bindService in onStart, and again when the connection arrives.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set true when a non-configuration instance is retained, and reset to false on every onPause.
     */
    private boolean retainingInstance;
    /**
     * Constructed with the activity, so it uses the main looper and everything posted to it runs
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item. startRefreshAnimation and
	 * stopRefreshAnimation work on it when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh spinner that arrived before the menu existed, so
	 * onCreateOptionsMenu can replay it. It is saved across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean progressAnimating;
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored, and so the Stopped handling can tell whether the no_track text is
	 * showing.
	 */
	private String statusText;
	private int displayRotation = -1;

	/**
	 * Reconciles the activity's playlist with the service's on each connection. If the service has
	 * no list, it is given ours without auto-play. If it holds the same list, the activity adopts
	 * the service's instance. If it holds a different list, that list is left alone.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// AudioService; any other binder type would fail the cast here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// When the service is paused on this screen's list, the time label starts blinking at
			// once rather than waiting for the next Paused broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackOfCurrentPlaylist())
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service is given our list starting from position 0 with auto-play off,
				// so connecting alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// On a fresh launch (no saved state), the first track starts once the service is
				// connected, under the same never-interrupt rule as setupPlaylistAdapter. The flag
				// is cleared so a reconnect does not restart playback.
				if (pendingPlaylistRefresh)
				{
					// For example, a stopped service plays track 0, a service paused on another
					// list also plays track 0, and a service that is playing anything, or paused
					// on this same list, is left as it is.
					if (audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrackAt(0);
					}

					pendingPlaylistRefresh = false;
				}
			}

            // The indicators are redrawn after connecting because loadShuffleMode and
            // loadRepeatMode fall back to the service's modes when preferences are unavailable.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference, so code elsewhere
			// tests audioService for null rather than serviceBound.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Loads the cache index from a file name specific to this screen, so the cache service
            // answers contains and getItem for these tracks.
            audioCacheService.loadCache("Audio337632_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * paused on this screen's list and stopped on Preparing, Stopped, Playing and in onStop; every
     * stop is followed by forcing the label visible, because a tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed, but only while the service
     * reports isPlaying. The chain ends when playback stops, when the service reference is gone or
     * when onStop has nulled seekBar, and updatePlaybackUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // Update the current time text view.
                int currentPosition = audioService.getCurrentPosition();

                // A position of -1 means the service has none. The text then shows 0:00 instead of
                // formatting -1.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // If the player is still playing, set up the progress updater again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
	
	/**
	 * A {@link BroadcastReceiver} for receiving audio playback notifications 
	 * from {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	    /**
	     * Every broadcast is dropped unless the service is playing this screen's list, so another
	     * screen's playback never changes these controls.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();

	    	if (!isPlaybackOfCurrentPlaylist())
	    	{
	    		// Don't react to this broadcast if it is not from our playlist
		    	return;
	    	}
	    	
	    	if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		// Player state changed.
	    		String playbackState = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
		    	intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

	    		// Update buttons.
	    		switch (AudioService.PlaybackState.valueOf(playbackState))
	    		{
					// Preparing is shown as playing, so the pause button appears while buffering.
					// The blinker stops and the progress display is reset to zero for the new
					// track.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop sets seekBar to null, so it is looked up again before the reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it is showing the no_track text.
						// That message therefore stays on screen through a stop, while a track
						// title does not.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// updatePlaybackUi sets the seek bar maximum and position from the service
						// and restarts progressUpdater, which is why Playing needs the full
						// refresh and not just the buttons.
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// On pause the time label keeps the paused position and starts blinking; the
					// progress chain has already ended because isPlaying is false.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					default:
					{
						break;
					}
	    		}
	    		
				// After any state change every row is redrawn, so each row reflects the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	    	}
	    	else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
	    	{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
	    	}
	    	else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
				// A null or empty text becomes the no_track string. For example, if a text arrives
				// while the service is Stopped and the title is an empty string, the text is
				// blanked. If the title currently shows no_track, the text goes through.
				String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Keep the title cleared while playback is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
	    	}
	    	else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
	    	{
		    	String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
		    	
		    	// A broadcast without a message leaves the current title unchanged.
		    	if (message != null)
		    	{
		    		setTrackTitle(message);
		    	}
	    	}
	    }
	}

	/**
	 * A {@link BroadcastReceiver} that listens for indications of cache activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A {@link BroadcastReceiver} that listens for indications that a sound
	 * file was successfully set as a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone was set - nothing more for now
			}
			else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action))
			{
				// Error!
			}
		}
	}
	
	/**
	 * A {@link BroadcastReceiver} that listens for indications that a new
	 * playlist has been loaded and any playlist expansion activity that
	 * may have occurred.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * The manager hands over the loaded list through its static getCurrentPlaylist, not
		 * through the intent, so this receiver only reacts to the action name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
	    		// This is computed before playlist is replaced, so it compares the service with
	    		// the old list. It is false with no service, true when the service has no playlist
	    		// or the same list as the old one, and false when the service plays something
	    		// else.
	    		boolean mustUpdateStreamingPlaylist = !(audioService == null
	    			|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
	    		// The repeat and shuffle modes saved in preferences override whatever modes the
	    		// loaded list carried.
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	    		Playlist loadedPlaylist = Audio337632_PlaylistManager.getCurrentPlaylist();

	    		if (loadedPlaylist != null)
	    		{
		    		playlist = loadedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		// The service's list and carried-over index are updated before the adapter is
		    		// set up. setupPlaylistAdapter then compares our list with the service's when
		    		// deciding on auto-play, and by that time the comparison is made against the
		    		// service's updated list.
		    		updateServicePlaylist(playlist);
		    		setupPlaylistAdapter();
            		updateShuffleIndicator(loadShuffleMode());
            		updateRepeatIndicator(loadRepeatMode());
		    		// The list, now carrying the saved modes, is written back to its JSON file
		    		// through the manager.
		    		savePlaylist();

		    		if (mustUpdateStreamingPlaylist)
		    		{
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
		    		}

            		updatePlaybackUi();

            		// Resumes blinking when the reloaded list turns out to be the one the service
            		// is paused on.
            		if (audioService != null && isPlaybackOfCurrentPlaylist()
            			&& audioService.getState() == AudioService.PlaybackState.Paused)
            		{
           				if (blinker != null)
           				{
           					blinker.start();
           				}
            		}
	    		}
			}
			else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We didn't get a playlist, so expand the default one...
				expandPlaylist();
			}
			else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	    		// Handled like PLAYLIST_LOADED, except that nothing is saved here, because the
	    		// expand request already asked the manager to save after expanding. The refresh
	    		// spinner is also stopped.
	    		boolean mustUpdateStreamingPlaylist = !(audioService == null
	    			|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	    		Playlist loadedPlaylist = Audio337632_PlaylistManager.getCurrentPlaylist();

	    		if (loadedPlaylist != null)
	    		{
		    		playlist = loadedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		updateServicePlaylist(playlist);
	    			setupPlaylistAdapter();
            		updateShuffleIndicator(loadShuffleMode());
            		updateRepeatIndicator(loadRepeatMode());

		    		if (mustUpdateStreamingPlaylist)
		    		{
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
		    		}
	    		}
				
				stopRefreshAnimation();
			}
			else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.ERROR".equals(action))
			{
		    	// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
		    	// the spinner, since loading and saving errors never started it.
		    	String errorString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
		    	
		    	if (errorString != null)
		    	{
		    		PlaylistStatus status = PlaylistStatus.valueOf(errorString);
		    		
		    		switch (status)
		    		{
		    			case ERROR_LOADING:
		    			case ERROR_SAVING:
		    			{
		    				break;
		    			}
		    			
		    			case ERROR_EXPANDING:
		    			{
          					stopRefreshAnimation();
		    				break;
		    			}

		    			default:
		    			{
		    				break;
		    			}
		    		}
		    	}
			}
		}
	}

    /**
     * Returns "audio_event": the lowercased "Audio" with the suffix appended.
     */
    private static String getEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs one pass over the playlist in the background, bringing the cache service's per-URI
     * flags in line with the files on disk and with what the service is playing. The activity
     * field has no constructor and must be assigned before execute, because doInBackground
     * dereferences it immediately.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio337632 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean restartPlaylistDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // If the service plays another list, currentTrack becomes AudioItem.empty(),
                    // so no row of ours matches and every PLAYING or STREAMING row is reset below.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

	                // The loop also checks isCancelled, so onStop's cancel ends it at the next
	                // item.
	                for (int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem item = activity.playlist.getItem(i);

	                    if (item != null)
	                    {
	                        String uri = item.uri;
							boolean currentTrackIncluded = item.matches(currentTrack);

	                        if (activity.audioCacheService.contains(uri))
	                        {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

	                            // Drop the downloaded flag when its cache file is gone.
	                            if (cacheItem.cached && !(cacheEnabled && activity.cacheFileExists(uri)))
	                            {
	                                // With caching switched off, the flag is dropped even when the
	                                // file is still on disk, since keeping it needs both
	                                // cacheEnabled and an existing file.
	                                activity.audioCacheService.setCached(uri, false);
	                                changed = true;
	                            }

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, items still QUEUED are downloaded again
								// without auto-play. Live streams and non-cacheable items are
								// skipped.
								if (restartPlaylistDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// Re-initiate download if auto-download of current playlist is turned on and this
										// item is queued.
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !currentTrackIncluded))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track on this list is set to STOPPED, for
									// example after playback moved to another track or another
									// list.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
	                        }

	                        // The current track's cache state copies the service: STREAMING or
	                        // PLAYING while playing, and PAUSED while paused. A stopped service
	                        // leaves the state as set above.
	                        if (samePlaylist && currentTrackIncluded)
	                        {
	                            if (activity.audioService.isPlaying())
	                            {
	                                if (activity.audioService.isStreaming())
	                                {
	                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
	                                }
	                                else
	                                {
	                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
	                                }

	                                changed = true;
	                            }
	                            else if (activity.audioService.isPaused())
	                            {
	                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }
	                }
                }
                else
                {
                	// With no service bound, only the stale downloaded flags are corrected.
                	int count = activity.playlist.size();

	                for (int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem item = activity.playlist.getItem(i);

	                    if (item != null)
	                    {
	                        String uri = item.uri;

	                        if (activity.audioCacheService.contains(uri)
	                        	&& activity.audioCacheService.getItem(uri).cached
	                        	&& !(cacheEnabled && activity.cacheFileExists(uri)))
	                        {
	                            activity.audioCacheService.setCached(uri, false);
	                            changed = true;
	                        }
	                    }
	                }
                }
            }
            else if (activity.playlist != null)
            {
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the pass was not cancelled and changed at least one
            // flag.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string resource used for the toolbar title.
		return getString(R.string.Audio337632_activity_title);
	}
	
	/**
	 * Looks up the seek bar again on every call, because onStop clears it. The bar is disabled
	 * when there is no service or the service plays another list. Otherwise it is filled from the
	 * current track, the progress chain is started and the seek listener is installed.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlaybackOfCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
		    	
		    	if (audioService.hasTrack())
		    	{
		    		seekBar.setMax(audioService.getDuration());
		    		
		    		// The title is fetched from the service only when trackTitleView is null. That
		    		// happens on the first call after onCreate, after playTrackAt and after
		    		// onStop, and otherwise the broadcasts keep the title current.
		    		if (trackTitleView == null)
		    		{
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		
		    		// Track has loaded, and seek bar maximum set.
		    		int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

			    	int trackDuration = audioService.getDuration();
			    	// A duration of -1 from the service is shown as 0:00.
			    	setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

		    		if (audioService.isPlaying())
		    		{
		    			seekBar.postDelayed(progressUpdater, 1000L);
		    		}
		    	}
		    	else
		    	{
		    		// Playback not currently in progress, so reset the seek bar.
	    			seekBar.setProgress(0);
		    	}
	
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		    	{
		    		@Override
		    		public void onStopTrackingTouch(SeekBar bar)
		    		{
		    		}
	
		    		@Override
		    		public void onStartTrackingTouch(SeekBar bar) 
		    		{
		    		}
	
		    		// Only moves made by the user count. Playback seeks only when the service
		    		// plays this list, but the time text follows the thumb either way.
		    		@Override
		    		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) 
		    		{
		    			if (fromUser && audioService != null)
		    			{
			    			if (isPlaybackOfCurrentPlaylist())
			    			{
			    				// User changed the SeekBar location.
				    			audioService.seekTo(progress);
			    			}
	
					    	setCurrentTimeText(TimeFormatter.format(progress));
		    			}
		    		}
		    	});
	
		    	updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The pause button is shown only when playback is requested and it belongs to this list;
	 * exactly one of the two buttons is visible. For example, true while the service plays another
	 * list still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlaybackOfCurrentPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
		
		// Update the visible play and pause buttons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Both time setters and setTrackTitle look their view up lazily and silently do nothing if the
	 * layout lacks it.
	 */
	private void setTotalTimeText(String text)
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

	private void setCurrentTimeText(String text)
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

	private void setTrackTitle(String titleString)
	{
		// statusText is recorded before the view check, so the title survives recreation even if
		// the view is absent.
		statusText = titleString;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(titleString);
    	}
	}
	
	/**
	 * OFF and any unexpected mode use the plain repeat icon with the inactive tint. ONE_TRACK
	 * switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the active
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(Audio337632.this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE changes only the tint and keeps whatever drawable the indicator already
				// has.
				case SHUFFLE:
                {
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
                {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Moves the list's cursor to index, then sends the service a play command for that index, but
	 * only if the adapter holds an item there and a service reference exists. If the service is
	 * not yet bound, the play intent itself is used to bind, and the connection callback later
	 * refreshes the UI.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter at the same index, so the adapter and the playlist
		// must hold the same rows in the same order.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null)
		{
			if (audioService != null)
			{
				// Set the track to be played.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio337632.this, audioService.getClass());
				intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi fetch the new
				// track's title from the service.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

    /**
     * From API 23 on, changing system sounds needs the user-granted WRITE_SETTINGS access; earlier
     * releases grant it with the manifest, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(Audio337632.this);
        }

        return true;
    }

    /**
     * Remembers the request and, after the user confirms, opens the system write-settings screen
     * for this package with request code 50. onActivityResult picks the flow up from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. Only a device that reports no phone radio hides the ringtone entry and
     * refuses a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
        new android.support.v7.app.AlertDialog.Builder(Audio337632.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	/**
	 * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and
	 * itemIndex is the playlist index. With storage permission already granted it acts at once and
	 * clears the pending pair. Otherwise the result arrives in onRequestPermissionsResult under
	 * the same code, which reads the index back from pendingRingtoneType.
	 */
	private void requestRingtonePermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
				{
					// Ringtone
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					// Notification
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					// Alarm
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else
		{
			// Request the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
    				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						switch (which)
    						{
    							case DialogInterface.BUTTON_POSITIVE:
    							{
    								// pendingRequestCode still equals requestCode here, because it
    								// was stored at the top of the method and only the negative or
    								// cancel paths reset it.
    								ActivityCompat.requestPermissions(Audio337632.this,
    									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
    								break;
    							}

    							case DialogInterface.BUTTON_NEGATIVE:
    							default:
                                {
    								pendingRequestCode = -1;
    								pendingRingtoneType = -1;
                                    break;
    							}
    						}
    					}
    				}, new DialogInterface.OnCancelListener()
    				{
    					@Override
    					public void onCancel(DialogInterface dialog)
    					{
    						pendingRequestCode = -1;
    						pendingRingtoneType = -1;
    					}
    				});
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * External storage must be mounted and the index must be valid for the current playlist. Live
	 * streams are refused for every type, and a device without telephony refuses only the ringtone
	 * type. Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
	 * answers through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int itemIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
					else
					{
						Intent intent = new Intent(Audio337632.this, SetRingtoneService.class);
						intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by savePlaybackState, defaulting to 0, and performs the one-time
	 * auto-start of a fresh launch if the service is already connected.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337632);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (pendingPlaylistRefresh && playlist != null && audioService != null)
		{
			boolean isSameTracks = playlist.isSameAs(audioService.getPlaylist());

			// Auto-play never interrupts existing playback. It starts only when the service is
			// idle, or when it is paused on another list.
			if (audioService.isStopped() || (audioService.isPaused() && !isSameTracks))
			{
				playTrackAt(0);
			}

			pendingPlaylistRefresh = false;
		}
	}

	/**
	 * Gives newPlaylist to the service while keeping the position of the track being played, and
	 * copies the service's player state into it. The service is left untouched when it plays a
	 * list that is neither equivalent to the activity's current playlist nor the same as the new
	 * one.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.sync();

				// When the service's list is equivalent to the activity's current playlist, index
				// reconciliation is skipped and only the player state is copied.
				if (!audioServicePlaylist.isEquivalentTo(playlist))
				{
					// When the service plays another list than the new one,
					// the service is left untouched so unrelated playback keeps going.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Carry the playing position over. The service list's index is kept only while
					// the new list holds the service's current item there; otherwise the new list
					// is searched by item, then by URI.
					int trackIndex = audioServicePlaylist.getCurrentIndex();

					// For example, if the service is at index 3 and the new list holds the same
					// item at 3, index 3 stays. If that item moved to 5, indexOf finds 5. If only
					// its URI matches, indexOfUri decides, and if nothing matches the new list's
					// index is left as it was.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();

						if (track != null)
						{
							trackIndex = newPlaylist.indexOf(track);

							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Runs whenever the service already had a list, so the saved playerState reflects
				// the service rather than a default.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The manager is first given an empty list built with the same id and modes, and the intent
	 * names the resource arrays by id. It expands the list, saves it to the JSON file and
	 * broadcasts PLAYLIST_EXPANDED or ERROR, either of which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio337632_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This id must match the one used in onCreate so both paths describe the same playlist.
		builder.id = "Audio337632/playlist_815366_686137_337632";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio337632_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337632_track_files);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337632_track_titles);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337632_track_descriptions);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337632_track_types);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337632_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The list goes to the manager through its static setCurrentPlaylist, and the intent carries
	 * only the file name, so the current playlist must be set before the service handles the
	 * intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.SAVE", null, this,
			Audio337632_PlaylistManager.class);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337632_playlist.json");
		Audio337632_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns false for null or for a value equal to lastBadHtml. For example, with lastBadHtml
	 * null, any non-null URI returns true.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Returns false with no cache service or with a null or empty URI; otherwise it checks the
	 * path the cache service derives for that URI.
	 */
	private boolean cacheFileExists(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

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
	 * A swatch of -1 means taking the text color of the toolbar theme, and if no toolbar theme
	 * resolves, activeColor keeps its previous value. inactiveColor is derived from activeColor
	 * through the toolbar theme, or equals it. Shuffle and repeat are tinted inactive here until
	 * their update methods choose the right tint.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}
	
	/**
	 * The preference is read with OFF as its default, so it is null only when no preferences
	 * object is returned; only then do the playlist's and the service's modes apply. A stored name
	 * that is not a RepeatMode constant makes valueOf throw. The preferences file name is not
	 * specific to this screen.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null; 
		
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		return (repeatMode != null ? repeatMode : 
			(playlist != null ? playlist.repeatMode : 
			(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF)));
	}

	/**
	 * Works the same way as loadRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE
	 * key.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null; 
		
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		return (shuffleMode != null ? shuffleMode : 
			(playlist != null ? playlist.shuffleMode : 
			(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL)));
	}

	/**
	 * Turning shuffle on reshuffles the activity's list. The service's list is shuffled too when
	 * its order differs from ours, or when we have no list, so a shared instance is not shuffled
	 * twice. The mode is stored with commit, which writes synchronously before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
			{
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is pushed to the service, the playlist, the indicator and the preferences, in that
	 * order, and a toast follows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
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
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first fully visible row, where -1 becomes 0, in this activity's private
	 * preferences; setupPlaylistAdapter reads it back as listIndex. Player state and current index
	 * are stored alongside when a playlist exists. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (scrollIndex == -1)
			{
				scrollIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", scrollIndex);

					if (playlist != null)
					{
						// The playlist's playerState must be non-null here, since name() is called
						// on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Example: title "Rain", artist "Ann", year "2001" gives "Rain (Ann, 2001)". Streams append
	 * " " plus their URI, and an item without a title falls back to the URI alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String playerString = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// For example, no artist but album "Live" and year "2001" gives "Rain (Live,
				// 2001)", and a year alone gives "Rain (2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += (", " + album);
						}

						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				playerString = title;

				if (item.shareWithUri())
				{
					if (playerString.length() > 0)
					{
						playerString += " ";
					}

					playerString += item.uri;
				}
			}
			else
			{
				// Without a title the URI is used as it stands, and an item with neither produces
				// the empty string.
				String fileName = item.uri;

				if (fileName != null && fileName.length() > 0)
				{
					playerString = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; otherwise "" is returned.
		return playerString.length() > 0 ? getString(R.string.listening_to, playerString) : "";
	}

	/**
	 * Matches by list id, not by instance, so a reloaded copy of the same list still counts
	 * as current.
	 */
	private boolean isPlaybackOfCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The controls bar is recolored only for a real swatch, while the text color is always passed
	 * on, where -1 means using the theme's default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialog 2 shows collected track info and dialog 3 is the spinner shown while info is
	 * fetched. Dialog 2 is built once and its inflated view kept in trackInfoView for
	 * onPrepareDialog to fill on each showing; both ways of closing it clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
			{
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							// Removing dialog 3 makes the next showDialog(3) build a fresh
							// spinner, and onPrepareDialog then starts a new fetch.
							removeDialog(3);
						}
					}
				});

				return gettingTrackInfoDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2 each optional section either shows its heading, rule line and text or hides all
	 * three. For dialog 3 the fetch for gettingTrackInfoItem is started here, so it runs each time
	 * the spinner is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// The view is filled only while showingTrackInfo is set, either by setMetadata or
				// by restored state.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							// Without a description view the method returns before restoring the
							// scroll position.
							return;
						}
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content, using the offset saved in onSaveInstanceState or reset to 0
							// for new info.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else
					{ 
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			
			case 3:
			{
				final AudioItem item = gettingTrackInfoItem; 

				if (item != null)
				{
					// Live streams use MetadataFetchTask and return early. If the URI equals
					// lastBadHtml, empty metadata is shown at once with no network request.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio337632MetadataCallback(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						}
						else
						{
							setMetadata(item, TrackMetadata.empty());
						}

						return;
					}

					gettingTrackInfoItem = item;
					Audio337632TrackInfoCallback listener = new Audio337632TrackInfoCallback(this, item);

					// Asset items are read from the APK through AssetInfoTask. With folder "sfx"
					// and URI "a.mp3" the opened path is "sfx/a.mp3", while a null or empty folder
					// uses the URI alone.
					if (item.isAsset())
					{
						// Local playlist
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String assetPath = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetPath = audioFolder + "/" + assetPath;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							// The info dialog, with the item's own title and description only, is
							// posted so it opens after the current dialog call has returned.
							if (uiHandler != null)
							{
								uiHandler.post(new Audio337632ShowTrackInfoTask(this, item));
							}
						}

						return;
					}

					// Any other item has its URI read by StreamMetadataTask, reporting to the same
					// callback.
					StreamMetadataTask streamTask = new StreamMetadataTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
				else if (uiHandler != null)
				{
					// With no item to fetch, an error toast task is posted rather than shown
					// during dialog preparation.
					uiHandler.post(new Audio337632ErrorToastTask(this));
				}

				break;
			}
		}
	}
	
	/**
	 * Clears the fetch state at once, then on the UI thread closes the spinner and fills the info
	 * fields. For example, title "Radio" and song title "Tune" become "Radio", a blank line, then
	 * "Tune". A status of 0 picks the offline string, followed by listener, peak, maximum and
	 * bitrate lines.
	 */
	void setMetadata(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String trackInfo = null;

                    // The check compares by identity with TrackMetadata.empty(), so only that
                    // exact instance counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0
                        	? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : item.title);
                        trackInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfo += (lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        trackInfo += (lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        trackInfo += (lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        trackInfo += (lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }

                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info helpers before they fill the dialog: the fetch is over, so it is no
	 * longer kept for cancelling.
	 */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/**
	 * Called by the track-info helpers before dialog 2 opens: new info starts at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track-info helpers: no item waits for info any more, so a later save does not
	 * re-request it.
	 */
	void clearPendingTrackInfoItem()
	{
		gettingTrackInfoItem = null;
	}

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled with interruption, and the service reference is
        // dropped along with the pending item.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

	/**
	 * The group id chooses the action and the item id carries the playlist index: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes these same
	 * numbers. The ringtone entry also needs telephony, and the info entry needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem audioItem = playlist.getItem(id);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * An item id of -1 goes straight to the superclass. Group 6 opens the info spinner, and every
     * other group is switched on below with the item id as playlist index. Handled groups fall
     * through to the final return true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id != -1)
		{
			int groupId = item.getGroupId();

			if (groupId != 6)
			{
				switch (groupId)
				{
                    // Ringtone, notification and alarm first need write-settings access, then
                    // storage permission. Either request keeps the group and index in the pending
                    // fields until the user answers.
                    case 1:
                    {
                        if (ringtoneMenuEnabled)
                        {
                            // Set Ringtone
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(1, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, id);
                            }

                            return true;
                        }

                        break;
                    }

					case 2:
					{
						if (notificationMenuEnabled)
						{
                            // Set Notification Sound
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(2, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, id);
                            }

                            return true;
						}

						break;
					}

					case 3:
					{
						if (alarmMenuEnabled)
						{
                            // Set Alarm Sound
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(3, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, id);
                            }

                            return true;
						}

						break;
					}

					case 4:
					{
						// Share
						if (shareMenuEnabled)
						{
							String nowPlayingText = "";
							int messageId = 0;
							Intent shareIntent = null;

							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(id);

								if (audioItem != null)
								{
									nowPlayingText = buildNowPlayingText(audioItem);

									if (nowPlayingText.length() == 0)
									{
										// An empty share text falls back to the station name for
										// stationId.
										nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								}
								else
								{
									messageId = R.string.error_could_not_get_selected_item;
								}
							}
							else
							{
								messageId = R.string.error_no_playlist;
							}

							if (messageId != 0)
							{
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}

						break;
					}

					case 11:
					{
						// Download and play
                        if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

                            // Only cacheable, non-live items are downloaded, here with auto-play.
                            // When the cache service is not bound, a DOWNLOAD intent starts it so
                            // the request still goes through.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                                    	getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
						}

						break;
					}

					case 12:
					{
						// Download only
                        if (playlist != null)
						{
							// The same as group 11, but with auto-play off in both the direct call
							// and the intent extra.
							AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                                    	getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
						}

						break;
					}

					case 13:
					{
						// Cancelling needs a bound cache service; there is no intent fallback for
						// it.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}

						break;
					}

					case 14:
					case 15:
					{
						// Both groups start playback of the chosen row through playTrackAt.
						playTrackAt(id);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}

					case 16:
					{
						// Pause and stop act only when the service plays this list and the chosen
						// row is its current track.
						if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}

						break;
					}

					case 17:
					{
						if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}

						break;
					}

					case 18:
					{
						if (audioService != null && playlist != null)
						{
							boolean refresh = false;

							// The current track is sought back to 0 in the service and its saved
							// cache position reset. Any other row only has its saved cache
							// position reset, which needs the cache service; the rows are redrawn
							// only if something changed.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (audioCacheService != null)
								{
									audioCacheService.setPosition(playlist.getUri(id), 0);
								}

								refresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getUri(id), 0);
								refresh = true;
							}

							if (refresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}

						break;
					}

					case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									// Without a bound cache service, a DELETE intent asks the
									// service to remove the cached file instead.
									audioCacheService.delete(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}

						break;
					}

					default:
					{
						return super.onContextItemSelected(item);
					}
				}
			}
			else if (playlist != null)
			{
				// Track info
				AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The item is stored before showDialog(3) because onPrepareDialog reads it to
					// start the fetch.
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onItemClick(int id)
	{
		// Negative ids, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (id < 0)
		{
			return;
		}

		playTrackAt(id);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
	
		Intent intent;
		
		switch (view.getId())
		{	
	    	// Play gives the service this list and asks for its current index, or 0 when there is
	    	// no list. Unlike playTrackAt it never binds, so it needs an existing service
	    	// reference.
	    	case R.id.play:
	    		if (audioService != null)
	    		{
	    			audioService.setPlaylist(playlist);
	    			audioService.startPosition = 0;
	                intent = new Intent(audioService.getPlayAction(), null, Audio337632.this, audioService.getClass());
	                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
	                startService(intent);
	                getEventName();
	                getActivityTitleForAnalytics();
	    		}

	            break;

	    	case R.id.pause:
	    		if (audioService != null)
	    		{
	    			intent = new Intent(audioService.getPauseAction(), null, Audio337632.this, audioService.getClass());
	                startService(intent);
	    		}

	            break;
	    	
	    	case R.id.stop:
	    		if (audioService != null)
	    		{
	    			intent = new Intent(audioService.getStopAction(), null, Audio337632.this, audioService.getClass());
	                startService(intent);
	    		}

	            break;
	            
            case R.id.prev:
            	// When the service plays this list, prev and next go to the service. Otherwise
            	// only the list's cursor moves and the rows are redrawn, without starting
            	// playback.
            	if (isPlaybackOfCurrentPlaylist())
            	{
	                intent = new Intent(audioService.getPreviousAction(), null, Audio337632.this, audioService.getClass());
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
                        Toast.makeText(Audio337632.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
            	}

	            break;

            case R.id.next:
            	if (isPlaybackOfCurrentPlaylist())
            	{
	                intent = new Intent(audioService.getNextAction(), null, Audio337632.this, audioService.getClass());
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
                        Toast.makeText(Audio337632.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
            	}

	            break;

            // Toggles between SEQUENTIAL and SHUFFLE from the stored mode.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            
            case R.id.indicator_repeat:
            {
            	// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
            	// mode.
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
            	
            	switch (repeatMode)
            	{
            		case OFF:
            		{
            			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            			break;
            		}
            		
            		case ONE_TRACK:
            		{
            			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            			break;
            		}
            		
            		case ALL_TRACKS:
            		{
            			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            			break;
            		}

            		default:
            		{
            			break;
            		}
            	}

            	break;
            }
		}
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, and restores saved state. It then
	 * picks the playlist source: if the manager is already loading it waits for its broadcast, an
	 * expandable list is requested with LOAD, and otherwise the list is built from resources and
	 * shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio337632_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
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
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		// Set when track info was showing or being fetched before the restart.
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// Track info counts as pending when the info dialog was open or a fetch item was
			// saved; a pending state disables the playlist's max age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null)
			{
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

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Only a fresh launch asks for the one-time automatic start of track 0.
		pendingPlaylistRefresh = (savedInstanceState == null);

		// While the manager is already loading, no second request is sent, and its broadcast will
		// deliver the list. The spinner is resumed if it is expanding.
		if (Audio337632_PlaylistManager.isLoading(this))
		{
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio337632_track_types, R.array.Audio337632_track_files);
                needRefreshAction = playlistIsExpandable;
            }

			if (Audio337632_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio337632_track_types, R.array.Audio337632_track_files);

            if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Max age is 0 while track info is showing or pending, otherwise 86400000 ms,
				// which is 24 hours.
				long maxAgeMillisecs = (showingTrackInfo || trackInfoPending ? 0L : 86400000L);
				Intent intent = new Intent("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.LOAD", null, this,
					Audio337632_PlaylistManager.class);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337632_playlist.json");
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(intent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id as in expandPlaylist, so lists built here and by expansion count as
				// the same playlist.
				builder.id = "Audio337632/playlist_815366_686137_337632";
				builder = builder.fromResources(Audio337632.this, R.array.Audio337632_track_files,
						R.array.Audio337632_track_titles, R.array.Audio337632_track_descriptions, R.array.Audio337632_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		}

	    // Volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's default colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Returning from the write settings screen.
        if (requestCode == 50)
        {
            // Request code 50 is the write-settings screen. If access was granted and both pending
            // values are set, the flow continues with the storage permission step; otherwise the
            // pending pair is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Codes 1 to 3 mirror the context menu groups and use the index saved in pendingRingtoneType.
     * The pending pair is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set ringtone
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set notification sound
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set alarm sound
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

	/**
	 * Binds AudioService with the START action unless a binding exists or is pending, binds the
	 * cache service, and registers each receiver that is not already registered. The UI is
	 * refreshed at once from whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound through cacheServiceConnection, which opens this screen's
		// index.
		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a failed bind is retried on the next
			// onStart.
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{ 
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
	    		registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
	    		registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
			{
	    		registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// The scroll row and playback state are saved on every pause, so they are current even if
		// the process is then killed.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise no offset is written and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
	protected void onRestart()
    {
    	super.onRestart();

		// Ads are resumed only for expandable playlists.
		if (playlistIsExpandable)
		{
			AdManager.resume();
		}
    }

	/**
	 * An expandable list is saved unless a save is already running. The cache task is cancelled,
	 * the services unbound, the receivers unregistered, and cached views dropped for re-lookup.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistIsExpandable && !Audio337632_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding that is still pending is released too, so a connection that never arrived is
		// not leaked.
		if (serviceBound || serviceBinding)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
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

		// The cached views are set to null so the lazy lookups find them again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

		// The blinker is stopped and the time label forced visible, so the label is not left
		// hidden.
		if (blinker != null)
		{
			blinker.stop();

			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared helper for the "material"
		// style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * When sharing is enabled, the share item is pinned to the action bar with its icon; otherwise
	 * it is removed. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * request recorded before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes, with OFF as the
	 * fallback for repeat.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = (item != null ? item.getSubMenu() : null);

		if (shuffleSubMenu != null)
		{
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			item = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

			if (item != null)
			{
				item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = (item != null ? item.getSubMenu() : null);

		if (repeatSubMenu != null)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			int resourceId = R.id.repeat_mode_off;
			
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					resourceId = R.id.repeat_mode_single;
					break;
				}
				
				case ALL_TRACKS:
				{
					resourceId = R.id.repeat_mode_all;
					break;
				}

				default:
				{
					break;
				}
			}
			
			item = repeatSubMenu.findItem(resourceId);
			
			if (item != null)
			{
				item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
			case R.id.share:
			{
				String shareText = "";

				// When the service has a track, the share text is its now-playing text, skipping
				// the no_track placeholder, plus the URI for items shared with it. Without a track
				// it is built from the list's current item, and the station name is the last
				// fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingTitle = audioService.getNowPlayingText();

					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.shareWithUri())
						{
							// Append the URI of streamed items.
							if (shareText.length() > 0)
							{
								shareText += " ";
							}

							shareText += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track:
			{
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle entries set handled to false after acting, so the superclass also
				// receives the selection.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				// The repeat entries act only when a playlist exists; otherwise they pass to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.refresh:
			{
				// Refresh saves the scroll row before expanding, so the rebuilt adapter scrolls
				// back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * With the menu item present, its action view is expanded and any recorded request cleared.
	 * Without it, the request is recorded for later. For example, expansion seen in onCreate sets
	 * progressAnimating, onCreateOptionsMenu then calls this again with the item and the spinner
	 * starts.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressAnimating = false;
		}
		else
		{
			progressAnimating = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears the recorded request, so a stop
	 * before the menu exists cancels a later replay.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressAnimating = false;
	}
}
