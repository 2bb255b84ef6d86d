/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService bound alongside. The playlist is either built at once from resource arrays or
 * requested from Audio337629_PlaylistManager, whose load and expand broadcasts replace it and hand
 * it to the service through syncServicePlaylist. onStart binds both services and registers three
 * receivers, and onStop undoes all of them, so every service and broadcast callback can assume the
 * view fields may be missing but the activity is alive. Long-pressing a row opens a context menu
 * that can set a track as a ringtone, notification or alarm sound, share it, or open a track info
 * dialog fed by background fetch tasks. Shuffle and repeat modes persist in the
 * "com.pelberix.soundeffects.AudioActivity" preferences, and the dialog text survives recreation
 * through the saved instance state.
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
 * The activity is the transport button click listener and also the item click and context menu
 * listener that setupAdapter passes to PlaylistAdapter, so row taps arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Audio337629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Ids for the managed dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every showDialog call, including the automatic reshow after recreation.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_TRACKINFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume or
	 * drop the pending sound request.
	 */
	private static final int REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids; the item id of each entry is the playlist position. The three sound
	 * groups double as runtime permission request codes, so onRequestPermissionsResult can tell
	 * which sound type to set.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_CACHE_START_FROM_BEGINNING = 14;
	private static final int GROUP_CACHE_PLAY = 15;
	private static final int GROUP_CACHE_PAUSE = 16;
	private static final int GROUP_CACHE_STOP = 17;
	private static final int GROUP_CACHE_SEEK = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Switches that decide whether the share action stays in the options menu and which sound and
	 * share entries the context menu offers and runs.
	 */
	private boolean shareInMenu = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Last text passed to setTrackTitle, even when no title view exists; it is saved under
	 * "StatusText" and compared with R.string.no_track when playback stops.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only for a launch without saved state, until track 0 has been considered for autoplay
	 * once.
	 */
	private boolean initialLoad;
	/**
	 * Set from the binder in playbackConnection and cleared only in onDestroy, so it can still be
	 * non-null after onStop unbinds.
	 */
	private AudioService audioService;
	private ServiceConnection playbackConnection;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared in onStop, so onStart does not bind a second time
	 * while the first bind is still connecting.
	 */
	private boolean bindRequested = false;
	/**
	 * Set when cacheConnection connects; CacheSyncTask and the cache context menu actions use it
	 * directly and fall back to service intents when it is null.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private CacheSession pendingCacheLoad;
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Playlist source id, filled with StationNames' default in onCreate; its name is the fallback
	 * share text when nothing else describes the track.
	 */
	int sourceId = -1;
	/**
	 * The sound group and the playlist position of a sound request waiting for a permission; -1 in
	 * both means none. Despite its name, pendingRingtoneType holds the position.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Set by applyThemeColors: the primary color tints the transport controls and active mode
	 * indicators, the accent color tints inactive ones.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * The refresh action while the menu keeps it, otherwise null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the refresh action existed; onCreateOptionsMenu
	 * starts it once the item exists, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh action; set for playlists that go through the
	 * playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
	 * and saved so the reshown dialog after recreation still gets its text.
	 */
	boolean showingTrackInfo;
	/**
	 * Toggles the current time label while playback is paused; blinkOn is the visibility to apply
	 * on the next tick.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Seek bar updater that re-posts itself each second while the service is playing.
	 */
	private Runnable progressTask;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * The texts and scroll offset shown by the track info dialog, written by the fetch callbacks
	 * and saved in the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null means the waiting dialog has work, and it is
	 * saved under "GettingTrackInfo" so a recreated activity fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled when the waiting dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the last stream URL whose metadata could not be fetched or read, or null when there is
	 * none. It is saved and restored under "LastBad7Html", so the skip outlives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track arrays describe a playlist that must go through the playlist manager
	 * rather than be built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation at creation, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the service connections and the two timer runnables; they touch view fields only when
	 * called back, after onCreate has run.
	 */
	public Audio337629()
	{
		playbackConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName serviceName, IBinder service)
			{
				ServiceBinder     binder;

				binder = (ServiceBinder)service;
				// The binder carries a reference to the running service, which is cast to
				// AudioService here.
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				// With the service known, the seek bar, times and play buttons can reflect the
				// service's current track.
				updateSeekBar();

				// A service already paused on this playlist gets the blinking time display, as a
				// Paused broadcast would.
				if ((audioService.getState() == AudioService.PlaybackState.Paused) && (isPlayingPlaylist()))
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}

				// An idle service with no or an empty playlist is handed this one without
				// autoplay. A service already holding the same playlist keeps its own instance,
				// which the activity and adapter adopt so both share one current index and player
				// state.
				if ((playlist != null) && (audioService != null))
				{
					Playlist          servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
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
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// initialLoad is true only when onCreate had no saved state. Track 0 starts at
					// most once, on the first connection that finds a playlist, and only if the
					// service is idle or paused on a different playlist. The flag is then
					// cleared so rebinding in onStart does not restart playback. setupAdapter
					// clears it as well when the playlist arrives after the connection.
					if (initialLoad)
					{
						if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlist.isSameAs(audioService.getPlaylist()) == false)))
						{
							playTrack(0);
						}

						initialLoad = false;
					}
				}

				// The indicators show the modes stored in preferences, not those of the service's
				// playlist.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName serviceName)
			{
				// Only the flag is reset; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName serviceName, IBinder service)
			{
				ServiceBinder     binder;

				binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;
				// The cache index is loaded from "Audio337629_cache.dat" as soon as the service is
				// available.
				cacheService.loadCache("Audio337629_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName serviceName)
			{
				cacheBound = false;
				// Any pending cache load belongs to the lost connection and is dropped with it.
				pendingCacheLoad = null;
			}
		};

		// Toggles the current time display while blinking
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					// Applies the stored visibility and then flips it, so consecutive ticks show
					// and hide the label.
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

		progressTask = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int       position;

						// A position of -1 still goes to the seek bar, but the label then shows
						// "0:00" instead of a formatted time.
						position = audioService.getCurrentPosition();

						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						// The loop continues only while playing; pausing or stopping ends it, and
						// updateSeekBar posts it again when playback resumes.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressTask, 1000L);
						}
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio337629_activity_title);
		ViewStub                stub;
		boolean                 gettingTrackInfo = false;

		// The controls stub is inflated in place; NO_ID lets the inflated root keep the id from
		// its own layout, which onToolbarSwatchReady and applyThemeColors look up.
		stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Play and pause buttons are cached in fields that updatePlayButtons also fills lazily;
		// all other controls only get this activity as their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required by the layout; the following calls assume it was found.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// sourceId is set once; a value other than -1 is kept.
		if (sourceId == -1)
		{
			sourceId = StationNames.getDefaultId(this);
		}

		// Restores the dialog texts, the pending fetch item and the menu flags. A non-null pending
		// item marks a fetch that was running when the activity went away, which also forces a
		// fresh playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			// A restored refresh animation request waits until onCreateOptionsMenu has the refresh
			// item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		initialLoad = savedInstanceState == null;

		// With the manager idle, an expandable playlist is requested from it, otherwise the
		// playlist is built from the resource arrays right here and shown at once.
		if (Audio337629_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337629_track_types, R.array.Audio337629_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Sent to the manager as MAX_AGE_MILLISECS: normally 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, but 0 while track info is shown or being fetched.
				long                        maxAgeMillis = 24L * 60L * 60L * 1000L;

				if ((showingTrackInfo) || (gettingTrackInfo))
				{
					maxAgeMillis = 0L;
				}

				Intent                      intent = new Intent("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.LOAD", null, this, Audio337629_PlaylistManager.class);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337629_playlist.json");
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			}
			else
			{
				// The resource playlist gets a fixed id, the stored shuffle and repeat modes and
				// this activity's class name before it is built.
				Playlist.PlaylistBuilder   expander = new Playlist.PlaylistBuilder(this);
				expander.id = "Audio337629/playlist_815366_686137_337629";
				Playlist.PlaylistBuilder   resourceExpander = expander.fromResources(this, R.array.Audio337629_track_files, R.array.Audio337629_track_titles, R.array.Audio337629_track_descriptions, R.array.Audio337629_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				// setupAdapter may autoplay track 0 if the playback service is already connected;
				// otherwise the connection callback does it.
				setupAdapter();
			}
		}
		else
		{
			// The manager is already loading or expanding. After recreation, playlistExpandable and
			// needRefreshAction come from the saved state, so they are worked out again only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio337629_track_types, R.array.Audio337629_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio337629_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		Display                     display;
		WindowManager               windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog                      dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflated once per dialog instance; onPrepareDialog fills it from the trackInfo
				// fields before each show.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so the dialog is not refilled after
				// the next recreation.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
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
				break;

			case DIALOG_WAITING_TRACKINFO:
				ProgressDialog              progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the waiting dialog stops the fetch and clears pendingTrackItem so it
				// is not restarted after recreation; removeDialog drops the cached instance.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_WAITING_TRACKINFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section is shown only for non-null, non-empty text, hiding its heading,
				// divider and text otherwise; the title is always shown, with a fallback string
				// when empty.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView            textView;
					View                lineView;
					View                headingView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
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

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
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

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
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

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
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

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							final ScrollView    scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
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

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_WAITING_TRACKINFO:
				// Starting the waiting dialog starts the fetch for pendingTrackItem. Live streams
				// get stream metadata unless their URL equals lastBadHtml, asset tracks are read
				// from an asset file descriptor, and any other track is read through
				// StreamMetadataTask.
				if (pendingTrackItem != null)
				{
					final AudioItem       trackItem = pendingTrackItem;

					if (trackItem.type.isLiveStream())
					{
						// Example: if lastBadHtml already equals this stream's URI, isNewHtml
						// returns false and the info dialog opens at once with empty metadata,
						// with no network request.
						if (isNewHtml(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							MetadataFetchTask loader = new MetadataFetchTask(new MetadataFetchTask.ActionCallback()
							{
								@Override
								public final void onResult(TrackMetadata trackInfo)
								{
									showTrackInfoDialog(trackItem, trackInfo);
								}

								@Override
								public final void onError(String url, int code)
								{
									// Codes -3 and -1 (no page, unreadable page) record the URL,
									// so opening info for the same stream again skips the
									// network. onResult follows with TrackMetadata.empty().
									if ((code == -3) || (code == -1))
									{
										lastBadHtml = trackItem.uri;
									}
								}
							});

							// The task is stored before it starts so the cancel listener and
							// onDestroy can reach it.
							pendingTask = loader;
							loader.execute(trackItem.uri);
						}
						else
						{
							showTrackInfoDialog(trackItem, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = trackItem;
						// Shared by both tag readers. It clears the pending fields and posts the
						// dialog swap to the handler, which was created with the activity and so
						// runs on its thread.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo(final TrackInfo info)
							{
								pendingTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_WAITING_TRACKINFO);

											// Without tags (null) the title, artist, album and
											// year fall back to the item's title and blanks.
											if ((info != null) && (info.title.length() > 0))
											{
												trackInfoTitle = info.title;
											}
											else
											{
												trackInfoTitle = trackItem.title;
											}

											// Artist, album and year are empty strings when no
											// tags were read, so onPrepareDialog hides those
											// sections.
											trackInfoArtist = (info != null) ? info.artist : "";
											trackInfoAlbum = (info != null) ? info.album : "";
											trackInfoYear = (info != null) ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (trackItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							try
							{
								AssetFileDescriptor fileDescriptor;
								// Asset paths are relative to the playlist's folder when it is
								// non-empty; folder "sounds" and URI "bell.mp3" give
								// "sounds/bell.mp3".
								String              assetFolder = (playlist != null) ? playlist.folder : null;
								String              fullPath = trackItem.uri;

								if ((assetFolder != null) && (assetFolder.equals("") == false))
								{
									fullPath = assetFolder + "/" + fullPath;
								}

								fileDescriptor = getAssets().openFd(fullPath);
								task.execute(fileDescriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								this.pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfoDialog(trackItem, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask fetcher = new StreamMetadataTask(listener);
							pendingTask = fetcher;
							fetcher.execute(trackItem.uri);
						}
					}
				}
				else
				{
					// No track to fetch, as after a cancelled fetch, so the waiting dialog is
					// removed on the next pass of the message loop.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_WAITING_TRACKINFO);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Clears the pending fetch at once and posts the swap from the waiting dialog to the info
	 * dialog; the fetch callbacks and the asset failure path call it.
	 */
	private void showTrackInfoDialog(final AudioItem trackItem, final TrackMetadata info)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAITING_TRACKINFO);

					// Callers pass TrackMetadata.empty() when there is no data. Then only the track
					// title is shown and the stream section stays empty.
					if ((info == null) || (info == TrackMetadata.empty()))
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With station title "Radio" and song "Song", the title becomes "Radio",
						// two line separators, then "Song".
						String      nl = System.getProperty("line.separator");
						String      shoutcastInfo;

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = trackItem.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}

						// A non-zero status value counts as online.
						if (info.status != 0)
						{
							shoutcastInfo = getString(R.string.metadata_status_online) + nl;
						}
						else
						{
							shoutcastInfo = getString(R.string.metadata_status_offline) + nl;
						}

						// Appends lines for current and unique listeners, peak listeners, maximum
						// listeners and bitrate, each formatted by its string resource.
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					}

					// Stream metadata fills only the title and status sections, so artist, album
					// and year are blanked to hide them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL different from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(String url)
	{
		boolean                     isNew = false;

		if ((url != null) && (url.equals(lastBadHtml) == false))
		{
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Builds the share text for a track. Title "Rain", artist "Sky", no album and year "1999" give
	 * "Rain (Sky, 1999)", followed by a space and the URI when the track shares with its URI.
	 * Without a title the URI alone is used, and a null track gives "".
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String                      text = "";

		if (track != null)
		{
			String                  title = track.title;

			if ((title != null) && (title.length() > 0))
			{
				String              details = "";

				if ((track.artist != null) && (track.artist.length() > 0))
				{
					details = track.artist;
				}

				if ((track.album != null) && (track.album.length() > 0))
				{
					details = (details.length() > 0) ? details + ", " + track.album : track.album;
				}

				if ((track.year != null) && (track.year.length() > 0))
				{
					details = (details.length() > 0) ? details + ", " + track.year : track.year;
				}

				if (details.length() > 0)
				{
					title = title + " (" + details + ")";
				}

				if (track.shareWithUri())
				{
					text = ((title.length() > 0) ? title + " " : title) + track.uri;
				}
				else
				{
					text = title;
				}
			}
			else if ((track.uri != null) && (track.uri.length() > 0))
			{
				text = track.uri;
			}
		}

		// A non-empty text is wrapped in R.string.listening_to; otherwise "" is returned.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The resultCode is not used; write-settings access is checked directly. When granted, the
		// stored request is retried through checkRingtonePermission, which may still ask for
		// storage access; otherwise it is dropped.
		if (requestCode == REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
				{
					checkRingtonePermission(pendingRequestCode, pendingRingtoneType);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio337629_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is decided by the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int backgroundColor)
	{
		// A primary color of -1 leaves the controls background as it is; the background color goes
		// on to applyThemeColors, where -1 again means reading the toolbar theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(backgroundColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent                      bindIntent;

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if ((serviceBound == false) && (bindRequested == false))
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			bindIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound through cacheConnection, which loads this activity's cache
		// index.
		if (cacheBound == false)
		{
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, so an onStart
		// without a matching onStop does not register twice; onStop unregisters and nulls all
		// three.
		if (serviceReceiver == null)
		{
			IntentFilter        serviceFilter;

			serviceFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter        ringtoneFilter;

			ringtoneFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter        playlistFilter;

			playlistFilter = new IntentFilter("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes from the service if it is already connected; otherwise the seek bar is
		// disabled until onServiceConnected calls this again.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The first visible row and the playlist's state are stored on every pause, so the next
		// setupAdapter scrolls back to the same row.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads resume on restart only for playlists that go through the playlist manager.
		if (playlistExpandable)
		{
			AdManager.resume();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is visible; otherwise
		// nothing is saved under that key and onCreate reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View        scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if ((playlistExpandable) && (Audio337629_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also needed while a bind is only requested, because bindService registers
		// the connection before onServiceConnected runs.
		if ((serviceBound) || (bindRequested))
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the view references makes the next setTrackTitle and updateSeekBar look them up
		// again; a null title view also makes updateSeekBar reset the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Blinking stops with the activity, and the time label is left visible for the next start.
		if (blinkTimer != null)
		{
			blinkTimer.stop();

			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater        inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is always shown in the toolbar with the share icon when enabled;
		// otherwise it is removed from the menu.
		if (shareInMenu)
		{
			MenuItem        shareMenuItem;

			shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action stays only for manager-backed playlists; a refresh animation
		// requested before the menu existed starts now that the item is known.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem        shuffleModeMenu;

		shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenu != null)
		{
			SubMenu       subMenu = shuffleModeMenu.getSubMenu();

			if (subMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int           checkedId = R.id.shuffle_mode_on;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkedId = R.id.shuffle_mode_off;
				}

				MenuItem      checked = subMenu.findItem(checkedId);

				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}

		MenuItem        repeatModeMenu;

		repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null)
		{
			SubMenu       subMenu = repeatModeMenu.getSubMenu();

			if (subMenu != null)
			{
				int           checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode         repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}

				MenuItem      checked = subMenu.findItem(checkedId);

				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean             handled = false;

		switch (item.getItemId())
		{
			// Refresh stores the scroll position and state, then asks the manager to expand the
			// playlist again, which also starts the refresh animation.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			// The shuffle entries leave handled false, so the base class also sees these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String        messageText = "";

				// Without a service track, the text comes from the playlist's current item. With
				// one, it is the service's now-playing text unless that is the no_track string,
				// followed by the track URI when the track shares with its URI. Still empty, it
				// falls back to the source name from sourceId.
				if ((audioService == null) || (audioService.hasTrack() == false))
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						messageText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				else
				{
					String      titleText = audioService.getNowPlayingText();

					if ((titleText != null) && (titleText.length() > 0) && (titleText.equals(getString(R.string.no_track)) == false))
					{
						messageText = getString(R.string.listening_to, titleText);
					}

					AudioItem   currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && (currentItem.shareWithUri()))
					{
						if (messageText.length() > 0)
						{
							messageText += " ";
						}

						messageText += currentItem.uri;
					}
				}

				if (messageText.length() == 0)
				{
					String        name = StationNames.getName(this, sourceId);
					messageText = getString(R.string.listening_to, name);
				}

				Intent        intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
		}

		// Items not handled here, and the shuffle entries, go to the base class, whose answer is
		// returned.
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running fetch is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		this.pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int                       id;

			id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this playlist to the service and sends its current index as
				// TRACK_INDEX, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent        intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int           trackIndex = 0;
					if (playlist != null) trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent      intent = new Intent(audioService.getPauseAction(),
															 null,
															 this,
															 audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent      intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist the command goes to the service;
				// otherwise only the local current index moves and the list is redrawn, with no
				// playback started.
				if (isPlayingPlaylist())
				{
					Intent      intent = new Intent(audioService.getPreviousAction(),
															 null,
															 this,
															 audioService.getClass());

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
				if (isPlayingPlaylist())
				{
					Intent      intent = new Intent(audioService.getNextAction(),
															 null,
															 this,
															 audioService.getClass());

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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode     shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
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
				Playlist.RepeatMode         repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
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
	}

	/**
	 * True when the bound service holds a playlist that isSameAs this one, whether or not it is
	 * playing right now.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean           isPlaying = false;

		if (audioService != null)
		{
			if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
			{
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist get no menu entries.
		if ((playlist == null) || (playlist.isValidIndex(position) == false))
		{
			return;
		}

		AudioItem track = playlist.getItem(position);

		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			// Every entry uses the row position as its item id, which onContextItemSelected reads
			// back.
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a telephony radio, as judged by hasTelephony.
		if ((ringtoneEnabled) && (hasTelephony()))
		{
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position that onCreateItemContextMenu passed to menu.add,
		// and the group id selects the action.
		int             itemIndex = item.getItemId();

		if (itemIndex != -1)
		{
			int             groupId = item.getGroupId();

			switch (groupId)
			{
				// Each sound entry first needs write-settings access and then storage access; both
				// paths store the request, and the menu reports the item as handled even while a
				// permission prompt is pending.
				case GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(GROUP_RINGTONE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_RINGTONE, itemIndex);
						}

						return true;
					}
					break;

				case GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(GROUP_NOTIFICATION, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_NOTIFICATION, itemIndex);
						}

						return true;
					}
					break;

				case GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkRingtonePermission(GROUP_ALARM, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(GROUP_ALARM, itemIndex);
						}

						return true;
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent        intent = null;
						int           messageId = 0;

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(itemIndex);

							if (track != null)
							{
								String        messageText = buildNowPlayingText(track);

								if (messageText.length() == 0)
								{
									String        name = StationNames.getName(this, sourceId);
									messageText = getString(R.string.listening_to, name);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;

				// Storing the item and showing the waiting dialog is enough: its onPrepareDialog
				// starts the fetch for pendingTrackItem.
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem       trackItem = playlist.getItem(itemIndex);

						if (trackItem != null)
						{
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_WAITING_TRACKINFO);
						}
					}
					break;

				case GROUP_CACHE_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemIndex);

						// Only cacheable tracks that are not live streams are downloaded, through
						// the bound cache service when present or otherwise through a DOWNLOAD
						// intent with the URI and an autoplay flag.
						if ((track != null) && (track.isCacheable()) && (track.type.isLiveStream() == false))
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true);
							}
							else
							{
								Intent        intent;
								intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", track.uri);
								intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;

				case GROUP_CACHE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemIndex);

						if ((track != null) && (track.isCacheable()) && (track.type.isLiveStream() == false))
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, false);
							}
							else
							{
								Intent        intent;
								intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", track.uri);
								intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}
					break;

				case GROUP_CACHE_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem track = playlist.getItem(itemIndex);

						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
							return true;
						}
					}
					break;

				// Both entries simply play the track from the list.
				case GROUP_CACHE_START_FROM_BEGINNING:
				case GROUP_CACHE_PLAY:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case GROUP_CACHE_PAUSE:
					// Pause and stop act only when the chosen row is the current track of this
					// playlist on the service; otherwise the switch breaks out.
					if ((audioService != null) && (playlist != null))
					{
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case GROUP_CACHE_STOP:
					if ((audioService != null) && (playlist != null))
					{
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case GROUP_CACHE_SEEK:
					if ((audioService != null) && (playlist != null))
					{
						boolean     updateUi = false;

						// On the current track, the player and the cache position both go back to
						// 0; on another track only the cache position is reset, which needs the
						// cache service. The list is redrawn to show the change.
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUri(itemIndex), 0);
							}

							updateUi = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(itemIndex), 0);
							updateUi = true;
						}

						if (updateUi)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case GROUP_CACHE_DELETE:
					if (playlist != null)
					{
						AudioItem   track = playlist.getItem(itemIndex);

						if (track != null)
						{
							// Deletion goes through the bound cache service when present,
							// otherwise through a DELETE intent carrying the URI.
							if (cacheService != null)
							{
								cacheService.delete(track.uri);
								return true;
							}

							Intent        intent;
							intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", track.uri);
							startService(intent);
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Known groups that took no action still report the item as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound group passed in checkRingtonePermission; on a grant the
		// stored position is set as that sound type.
		switch (requestCode)
		{
			case GROUP_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case GROUP_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every result, including codes passed on to the base
		// class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the request first, because the rationale dialog and the permission callback read it
	 * later. Without storage access it asks for it, after a rationale when the system wants one;
	 * with access it sets the sound right away and clears the request.
	 */
	private void checkRingtonePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored group, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Audio337629.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		switch (requestCode)
		{
			case GROUP_RINGTONE:
				setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case GROUP_NOTIFICATION:
				setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case GROUP_ALARM:
				setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the request and offers the system write-settings screen for this package; the result
	 * returns in onActivityResult, while declining or cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent      intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
						startActivityForResult(intent, REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons; it tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		// Before API level 23 writing system settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Without a TelephonyManager the device is treated as having telephony; otherwise any
		// phone type except NONE counts.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid position, a track that is not
	 * a live stream, and telephony for the ringtone type. Each failure shows its own toast;
	 * success hands the track, folder and type to SetRingtoneService.
	 */
	private void setRingtoneOfType(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem               track = null;

				if (playlist.isValidIndex(itemIndex))
				{
					track = playlist.getItem(itemIndex);
				}

				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent              intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int                         nameId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The local index is set first, so the playlist passed to the service already points
			// at the chosen track.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter             adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem                   track = null;

		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(position);
		}

		// Nothing is sent when the adapter has no item at that position or the service is not
		// connected yet.
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent                  intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updateSeekBar reload the title from the service.
			trackTitleView = null;

			// When not bound, the play intent is also used to bind, and updateSeekBar then runs
			// from onServiceConnected.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter        adapter;

		adapter = recyclerView.getAdapter();

		// The adapter is created once with this activity as its listeners; later playlists are
		// swapped into it.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337629);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		int               firstVisibleItem = 0;

		if (preferences != null)
		{
			// Scrolls back to the first row stored by savePlaybackState, or row 0 when none is
			// stored.
			firstVisibleItem = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		// Covers the case where the playlist arrives after the service connected; the rule matches
		// the one in onServiceConnected and clears initialLoad the same way.
		if (initialLoad)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean     playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistsMatch == false)))
				{
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service holds this playlist; its maximum is the
			// service's duration, and a -1 position or duration shows as "0:00".
			if ((audioService != null) && (isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int         position;

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getCurrentPosition();
					String      currentTimeText;

					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTime(currentTimeText);
					int           duration = audioService.getDuration();
					String        totalTimeText;

					if (duration != -1)
					{
						totalTimeText = TimeFormatter.format(duration);
					}
					else
					{
						totalTimeText = "0:00";
					}

					setTotalTime(totalTimeText);

					// Restarts the once-per-second progress loop while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTask, 1000);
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
						// Only user drags seek, and only when the service holds this playlist; the
						// time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			// Started once the refresh item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Gives the manager a fresh empty playlist with this playlist's id, modes and class name, then
	 * asks it to expand the four resource arrays into it and save the result to the JSON file. The
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		final String playlistFilename = "Audio337629_playlist.json";
		Intent                      intent;
		intent = new Intent("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337629_PlaylistManager.class);
		Playlist.PlaylistBuilder   expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio337629/playlist_815366_686137_337629";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio337629_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337629_track_files);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337629_track_titles);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337629_track_descriptions);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337629_track_types);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent                      intent;
		intent = new Intent("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.SAVE", null, this, Audio337629_PlaylistManager.class);
		final String playlistFilename = "Audio337629_playlist.json";
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
		// The manager is handed the playlist through its static slot before the SAVE intent, so
		// the service saves this instance.
		Audio337629_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service. The receivers have already stored newPlaylist
	 * in the playlist field, so the comparison below is against it. A service list that is neither
	 * equivalent to it nor the same playlist is left alone; otherwise the new playlist takes the
	 * service's current track and player state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist                servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				if (servicePlaylist.isEquivalentTo(playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}

					// The service list's index is used only if newPlaylist holds the track the
					// service reports there. Otherwise the reported track is looked up in
					// newPlaylist, first as an item and then by URI. Example: the service list says
					// index 3 but is playing a track that sits at 5 in the new list, so the result
					// is 5.
					int                 currentIndex = servicePlaylist.getCurrentIndex();

					if ((currentIndex == -1) || (AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false))
					{
						AudioItem       currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// A -1 position, when no row is fully visible, is stored as row 0.
			int                         firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences           preferences;
			preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor  editor;

				editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// continues pausing.
					editor.commit();
				}
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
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

	private void applyThemeColors(int color)
	{
		// For -1 the primary color comes from the toolbar theme's text color when that theme
		// resolves; otherwise the previous primary color stays.
		if (color == -1)
		{
			int                     themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryColor = color;
		}

		// The accent is the theme's inactive variant of the primary color, or the primary color
		// itself when no toolbar theme resolves.
		accentColor = primaryColor;
		int                         toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView                   playView = (ImageView)findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView                   pauseView = (ImageView)findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView                    titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}

		TextView                    currentView = (TextView)findViewById(R.id.time_current);

		if (currentView != null)
		{
			currentView.setTextColor(primaryColor);
		}

		ImageView                   prevView = (ImageView)findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView                   nextView = (ImageView)findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView                   shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView                   repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView                    totalView = (TextView)findViewById(R.id.time_total);

		if (totalView != null)
		{
			totalView.setTextColor(primaryColor);
		}
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Pause shows and play hides only when the service is playing this playlist; any other
		// case shows play.
		final boolean        playingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingPlaylist)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name defaults to SEQUENTIAL; the fallbacks below apply only when no
		// preferences object is returned.
		SharedPreferences           preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode       shuffleMode = null;

		if (preferences != null)
		{
			String                      nameText;
			nameText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw. The same
			// holds for REPEAT_MODE in getRepeatMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(nameText);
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The local list is reshuffled whenever SHUFFLE is chosen, even if it was already
			// shuffled.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist                    servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean     sameTracks = false;

				if (playlist != null)
				{
					sameTracks = servicePlaylist.hasSameOrder(playlist);
				}

				// The service's list is reshuffled only when its order differs from this
				// playlist's.
				if (sameTracks == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences           preferences;
		preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor  editor;

			editor = preferences.edit();

			if (editor != null)
			{
				// The mode is persisted so getShuffleMode returns it on later starts.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView;
		shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			int                         color;

			switch (shuffleMode)
			{
				// SEQUENTIAL shows the plain shuffle icon in the accent color; SHUFFLE keeps the
				// current drawable and tints it with the primary color.
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same pattern as getShuffleMode: the stored name defaults to OFF, and the fallbacks apply
		// only without a preferences object.
		SharedPreferences           preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode         repeatMode = null;

		if (preferences != null)
		{
			String                      nameText;
			nameText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(nameText);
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the new mode first, then the local playlist, and both the icon and
		// preferences follow.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences           preferences;
		preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor  editor;

			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int                         imageResource;
			int                         color;

			// OFF uses the plain icon in the accent color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the primary color.
			switch (repeatMode)
			{
				case OFF:
					imageResource = R.drawable.ic_repeat_black_24dp;
					color = accentColor;
					break;

				case ONE_TRACK:
					imageResource = R.drawable.ic_repeat_one_black_24dp;
					color = primaryColor;
					break;

				case ALL_TRACKS:
					imageResource = R.drawable.ic_repeat_black_24dp;
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setImageDrawable(getResources().getDrawable(imageResource));
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isCacheFileAvailable(String uri)
	{
		// True only with a bound cache service, a non-empty URI and an existing file at the cache
		// path for that URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getCacheFilePath(uri)).exists());
	}

	/**
	 * Handles the playlist manager's broadcasts while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();

			if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service had no playlist or the same one is checked before the
				// playlist field is replaced, so the new list is handed over only to a service
				// that was idle or on this playlist.
				boolean     playlistsMatch = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
				{
					playlistsMatch = true;
				}

				Playlist.RepeatMode    repeatMode = getRepeatMode();
				Playlist.ShuffleMode  shuffleMode = getShuffleMode();
				Playlist    newPlaylist = Audio337629_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// The loaded list takes the stored modes, then goes to the service, the
					// adapter and the indicators, and is saved again.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused service on this playlist starts the time label blinking, as a
					// Paused broadcast would.
					if ((audioService != null) && (isPlayingPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built by expanding the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded playlist, without saving here since the expand
				// request already asked the manager to save; the refresh animation then stops.
				boolean     playlistsMatch = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
				{
					playlistsMatch = true;
				}

				Playlist.RepeatMode    repeatMode = getRepeatMode();
				Playlist.ShuffleMode  shuffleMode = getShuffleMode();
				Playlist    newPlaylist = Audio337629_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String        statusText = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;

				if (statusText != null)
				{
					// The status extra is parsed by enum name; only ERROR_EXPANDING changes
					// anything, by stopping the refresh animation.
					status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			String        action = intent.getAction();

			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reflects the playback service's broadcasts in the controls; broadcasts arriving while the
	 * service holds a different playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();

			if (isPlayingPlaylist() == false)
			{
				return;
			}

			if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
			{
				String        stateText = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
				intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
				// The state extra is parsed by PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
					// Preparing shows the pause button, stops blinking and resets progress and
					// time before playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked, unless it already shows the no_track
						// string.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing refreshes the seek bar, which also restarts the progress loop.
						updateSeekBar();
						updatePlayButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// After any state change the list is redrawn, so each row reflects the new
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
					// The position defaults to 0 when the extra is missing.
					int       seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String        nowPlayingText;
				nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; non-empty text while the service is
				// stopped is blanked unless the title shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
			{
				String        errorMessage;
				errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");

				// An error message replaces the track title.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so saved state and the Stopped
		// checks see the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is looked up lazily and cached.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Background pass that reconciles the cache index with the files on disk and with the player.
	 * Cached flags are cleared when caching is off or the file is gone, queued downloads resume
	 * when auto download is on, and stale playing states are reset, so the list only needs a
	 * redraw when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio337629     activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean         itemChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean         keepDownloads = CacheSettings.isCacheEnabled();
				boolean         resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean       playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem     currentTrack;

					if (playlistIsPlaying)
					{
						currentTrack = activity.audioService.getCurrentItem();
					}
					else
					{
						currentTrack = AudioItem.empty();
					}

					int count = activity.playlist.size();

					// The loop checks isCancelled on every item, so cancelling in onStop stops the
					// pass early.
					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem   track = activity.playlist.getItem(i);

						if (track != null)
						{
							String        trackUri = track.uri;
							boolean       isTheCurrentTrack = track.matches(currentTrack);

							if (activity.cacheService.contains(trackUri))
							{
								CacheItem   cacheItem = activity.cacheService.getItem(trackUri);

								// The cached flag is cleared unless caching is enabled and the
								// file exists: cached=true, caching on and the file present keeps
								// it; the file missing clears it.
								if ((cacheItem.cached) && (((keepDownloads) && (activity.isCacheFileAvailable(trackUri))) == false))
								{
									activity.cacheService.setCached(trackUri, false);
									itemChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((track.isCacheable()) && (track.type.isLiveStream() == false))
									{
										activity.cacheService.download(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current track on this playlist is reset to STOPPED.
									if ((playlistIsPlaying == false) || (isTheCurrentTrack == false))
									{
										activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused.
							if ((playlistIsPlaying) && (isTheCurrentTrack))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
									}

									itemChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the cached flag check runs.
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem   track = activity.playlist.getItem(i);

						if (track != null)
						{
							String        trackUri = track.uri;

							if ((activity.cacheService.contains(trackUri)) && (activity.cacheService.getItem(trackUri).cached) && (((keepDownloads) && (activity.isCacheFileAvailable(trackUri))) == false))
							{
								activity.cacheService.setCached(trackUri, false);
								itemChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(itemChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean     itemChanged = (Boolean)result;

			// After a cancel nothing is redrawn; otherwise the list is redrawn only when some
			// entry changed.
			if (isCancelled() == false)
			{
				if ((itemChanged) && (activity.recyclerView != null))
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
