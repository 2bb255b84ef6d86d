package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio337658_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist() after a broadcast. It is replaced only after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and flag these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so it also affects any later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. setStatus also writes it to preferences so other components
	 * can read it through readStatus without a service reference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ---------------------------------------------------------------------------------------------------------------------

	public Audio337658_PlaylistManager()
	{
		super("Audio337658_PlaylistManager");
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the current playlist.
	 * 
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Returns the playlist only when the file was read, was not cancelled and is not older
		// than maxAge. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
		// ERROR_LOADING. A loader that failed without an exception also gives ERROR_LOADING. A
		// cancelled loader leaves the status as the caller set it.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before reading, so the time a slow read takes is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off. A negative age, meaning a
					// timestamp later than now, counts as stale. Example: with maxAge 86,400,000
					// ms, a file written 90,000,000 ms ago is STALE.
					if ((maxAge <= 0) || ((age >= 0) && ((age <= maxAge))))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * Set the current playlist and remember it for later.
	 * 
	 * @param playlist
	 *            Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast. A write that throws ends the same way.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// onDestroy checks for SAVING and then leaves the loader running so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent myIntent = new Intent();
					myIntent.setAction(Audio337658_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(myIntent);
	
					// Skips the error status and broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status)
	{
		// Each change is committed synchronously, so readStatus in another component sees it as
		// soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio337658_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(Audio337658_PlaylistManager.PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId)
	{
		Intent myIntent = new Intent();
		myIntent.setAction(Audio337658_PlaylistManager.BROADCAST_ERROR);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status current at the time of the call, so callers set the failure status
		// first. The filename and ID extras are added only when they are non-null.
		myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(myIntent);
	}

	// ---------------------------------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context)
	{
		// These read the last status written to preferences, which stays there after the service
		// stops.
		return (Audio337658_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// ---------------------------------------------------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Audio337658_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Audio337658_PlaylistManager.PREFS_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(Audio337658_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	// ---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so the file is not cut off, while a pending or running
		// load or expand is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs
	 * independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything
	 * else.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			// Nothing to do without an intent.
			return;
		}

		final String action = intent.getAction();
		if (Audio337658_PlaylistManager.ACTION_LOAD.equals(action))
		{
			// LOAD PLAYLIST.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(Audio337658_PlaylistManager.EXTRA_FILENAME);
			// When the extra is absent the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			// day.
			long maxAge = intent.getLongExtra(Audio337658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename != null) && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancel gives CANCELLED_LOADING even if a playlist
				// was read. That playlist is dropped and does not become current.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Only send a result if the playlist was actually loaded.
					// Save the loaded playlist as the current playlist.
					if (playlist != null)
					{
						Intent myIntent = new Intent();
						myIntent.setAction(Audio337658_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers can fetch it with getCurrentPlaylist().
						setCurrentPlaylist(playlist);
						myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(myIntent);
					}
				}
				else
				{
					Intent myIntent = new Intent();
					myIntent.setAction(Audio337658_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_STATUS, status.name());
					myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(myIntent);
				}
			}
			else
			{
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (Audio337658_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			// EXPAND PLAYLIST.
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the current playlist, so a load or setCurrentPlaylist must come
			// first.
			Playlist playlistToExpand = Audio337658_PlaylistManager.getCurrentPlaylist();
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept for the error broadcasts below, which report the input playlist's ID.
			String inputId = playlistToExpand.id;
			// Resource IDs default to 0.
			int filesResId = intent.getIntExtra(Audio337658_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Audio337658_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Audio337658_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Audio337658_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String outputFilename = intent.getStringExtra(Audio337658_PlaylistManager.EXTRA_FILENAME);
			// Saving requires the extra to be true and the filename not to be empty. A null
			// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(outputFilename) || !intent.getBooleanExtra(Audio337658_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist newPlaylist = null;
			// A cancel received earlier by this instance skips the build.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlistToExpand.description;
						expander.author = playlistToExpand.author;
						expander.category = playlistToExpand.category;
						expander.version = playlistToExpand.version;
						// The new playlist keeps the input's ID, title, description, author,
						// category and version, and takes its tracks from the four resource
						// arrays.
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked even when a playlist was built, so a cancel during building discards the
			// result.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if (newPlaylist != null)
				{
					Intent myIntent = new Intent();
					myIntent.setAction(Audio337658_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, as for loading.
					setCurrentPlaylist(newPlaylist);
					myIntent.putExtra(Audio337658_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(myIntent);
				}

				// The expanded broadcast goes out first. The status then moves on from EXPANDED to
				// SAVING and SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(newPlaylist, outputFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputId);
			}
		}
		else if (Audio337658_PlaylistManager.ACTION_SAVE.equals(action))
		{
			// SAVE PLAYLIST.
			setStatus(PlaylistStatus.SAVING);

			// A null current playlist gives ERROR_SAVING.
			savePlaylist(Audio337658_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio337658_PlaylistManager.EXTRA_FILENAME));
		}
		else if (Audio337658_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// CANCEL REQUEST TO LOAD, SAVE, OR EXPAND PLAYLIST.
			// Cancelling is handled in onStartCommand.
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, on the main thread, because onHandleIntent processes requests
		// one at a time and would see the cancel only after the current request ends.
		if ((intent != null) && Audio337658_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// In IntentService, onDestroy quits the worker looper, so queued requests are dropped.
			// The request in progress runs on and sees the cancel flags.
			stopSelf();
		}
		// The cancel intent is still handed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * Action that tells the Playlist Manager service to load a playlist.
	 */
	public static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337658.PlaylistManager.action.LOAD";

	/**
	 * Name of an Intent extra containing the name of the file to be loaded or saved.
	 */
	public static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";

	/**
	 * Name of an Intent extra containing the maximum age of the playlist file.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Action that tells the Playlist Manager service to expand a playlist.
	 */
	public static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337658.PlaylistManager.action.EXPAND";

	/**
	 * Action that tells the Playlist Manager service to save a playlist.
	 */
	public static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337658.PlaylistManager.action.SAVE";

	/**
	 * Action that tells the Playlist Manager service to cancel loading, saving, or expanding a playlist.
	 */
	public static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337658.PlaylistManager.action.CANCEL";

	/**
	 * Name of an Intent extra containing the resource ID of the string array of files from which a playlist is built.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Name of an Intent extra containing the resource ID of the string array of titles for a playlist to be built.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Name of an Intent extra containing the resource ID of the string array of descriptions for a playlist to be built.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Name of an Intent extra containing the resource ID of the string array of track types for a playlist to be built.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of an Intent extra telling whether or not to save a playlist after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file holding the Playlist Manager status.
	 */
	public static final String PREFS_NAME = "com.pelberix.soundeffects.Audio337658.PlaylistManager";

	/**
	 * Preferences key name for Playlist Manager status.
	 */
	public static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Name of an Intent extra containing the ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of an Intent extra containing the status of the Playlist Manager.
	 */
	public static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast notification that a playlist file was successfully loaded. Result consists of a Playlist object, set with {@link #getCurrentPlaylist()} and
	 * {@link #setCurrentPlaylist(Playlist) setCurrentPlaylist()} and available to the recipient of the broadcast notification.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast notification that a playlist file was not loaded. Extras include the status and the playlist filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast notification that loading, expanding or saving a playlist failed or was cancelled. Extras include the status and, where known, the
	 * playlist filename or playlist ID.
	 */
	public static final String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast notification that a playlist was expanded. The expanded playlist is available with {@link #getCurrentPlaylist()}; its ID is passed as an extra.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast notification that a playlist was saved. The filename is passed as an extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
