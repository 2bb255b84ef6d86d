/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static helpers can
 * read progress from any context without binding to the service. The loaded or expanded playlist
 * lives in a static field exposed through getPlaylist and setPlaylist, and expansion needs that
 * field filled by a load or setPlaylist first. A CANCEL intent is caught in onStartCommand on the
 * main thread, flags the active loader and builder, and stops the service, and the worker checks
 * for it after each long step.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337635_PlaylistManager extends IntentService
{
	/**
	 * Loader for the current load or save, replaced on each call and read from the main thread by
	 * onDestroy and the cancel path, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;                   // For loading and saving
	/**
	 * Builder for the current expansion, kept so a cancel request can call cancel on it while
	 * addTracks runs.
	 */
	private volatile Playlist.PlaylistBuilder expander;                // For expanding
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD requests in this instance end as
	 * cancelled and later EXPAND requests stop before building.
	 */
	private volatile boolean cancelled;                                 // For cancelling
	/**
	 * Last status passed to setStatus, UNKNOWN until the first request; error broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // To keep track of the status
	/**
	 * Static so it outlives the service instance; LOAD and EXPAND replace it only on success, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;    // Currently loaded / expanded playlist.

	public Audio337635_PlaylistManager()
	{
		super("Audio337635_PlaylistManager");
	}

	/**
	 * Null until a successful load or expand, or a setPlaylist call, has filled the shared field.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Attempt to load a playlist from a file in internal storage
	 * @param filename              File to load from
	 * @param maxAgeInMilliSeconds  Maximum age for file. Files older than this will not be loaded. 0 or less to ignore.
	 * @return                      Loaded playlist, or null if failure or too old
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeInMilliSeconds)
	{
		// Stays null for stale, missing, failed or cancelled reads, which the caller reports as
		// not loaded.
		Playlist playlist = null;

		// Create our loader
		storage = new Playlist.PlaylistLoader();
		if(storage == null)
		{
			return playlist;
		}

		try
		{
			// Taken before the read, so time spent reading does not add to the measured age.
			long now = java.lang.System.currentTimeMillis();

			// Read the data
			storage.load(
					this,
					filename);

			// Check whether cancelled
			if(!storage.isCancelled()
					&& !storage.hasFailed())
			{
				// Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000 ms,
				// which exceeds the default limit of 86,400,000 and sets STALE.
				long ageInMilliSeconds = now - storage.timestamp;
				// A limit of zero or less accepts any age; otherwise a negative age, from a
				// timestamp later than now, counts as stale.
				if(maxAgeInMilliSeconds <= 0
						|| (ageInMilliSeconds >= 0
						&& ageInMilliSeconds <= maxAgeInMilliSeconds))
				{
					// Read the playlist
					playlist = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if(!storage.isCancelled())
			{
				// Reached when the loader reports failure without being cancelled.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (java.io.FileNotFoundException e)
		{
			// Caught before IOException, which it extends, so a missing file is reported as
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// When the read is cancelled, no status is set here and it stays whatever the caller
		// set.
		return playlist;
	}

	/**
	 * Lets callers replace the shared playlist directly, for example before sending EXPAND or
	 * SAVE.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename, or
	 * sets ERROR_SAVING and broadcasts an error when the playlist or name is missing or the write
	 * throws.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		if(playlist == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Recorded before the write so isSavingOrExpanding reports true meanwhile, and onDestroy
		// leaves the loader uncancelled while this status holds.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a load, so a cancel arriving now reaches this save's
		// loader.
		storage = new Playlist.PlaylistLoader(playlist);
		if(storage == null)
		{
			return;
		}

		try
		{
			// Write the data
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that we have saved
			Intent intent = new Intent();
			intent.setAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists the enum name under STATUS; commit writes synchronously, so a readStatus call made
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337635.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, so the STATUS extra names the failure; filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
		{
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null)
		{
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so it works from any component and still reports a status left
	 * behind by a destroyed service.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * UNKNOWN when nothing is stored; a stored name is mapped back with valueOf, which expects one
	 * of the names setStatus writes.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.pelberix.soundeffects.Audio337635.PlaylistManager", MODE_PRIVATE);
		if(prefs != null
				&& prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A pending or running loader is cancelled unless a save is in progress, so saves finish; a
	 * pending or running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if(this.status != PlaylistStatus.SAVING
			&& this.storage != null
			&& (this.storage.isPending()
				|| this.storage.isRunning()))
		{
			// If still busy, cancel it
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null
				&& (this.expander.isPending()
					|| this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so the actions never overlap within one
	 * service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.LOAD".equals(action))
			{
				// Load from file

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// Callers pass 0 or less to accept a file of any age.
				final long maxAgeInMilliSeconds = intent.getLongExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);  // Default: one day
				if(filename == null
						|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(
						filename,
						maxAgeInMilliSeconds);
				// Counts the load as cancelled if the service flag is set or the loader or a
				// leftover builder reports cancellation, even when a playlist was read.
				if(!this.cancelled
						&& (this.storage == null
						|| !this.storage.isCancelled())
						&& (this.expander == null
						|| !this.expander.isCancelled()))
				{
					if(playlist != null)
					{
						// Broadcast that we have loaded
						if(playlist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getPlaylist see the new one.
							currentPlaylist = playlist;
							loaded.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					}
					else
					{
						// Broadcast that there is not a fresh play list
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the reason here: STALE, NOT_FOUND or ERROR_LOADING.
						notLoaded.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
						notLoaded.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the shared playlist; with none loaded, the request ends
				// with ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				String originalPlaylistID = null;
				if(original != null)
				{
					originalPlaylistID = original.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;


				// Get details for adding
				final int sourceFilenamesResID = intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int sourceTitlesResID = intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int sourceDescriptionsResID = intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int sourceTrackTypesResID = intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String saveFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test and reaches savePlaylist, which then
				// reports ERROR_SAVING.
				final boolean saveAfterProcessing = (! "".equals(saveFilename)
							&& intent.getBooleanExtra(
								"com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));

				if(this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if(original != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						this.expander = new Playlist.PlaylistBuilder(
								original.id,
								original.name);
						if(this.expander != null)
						{
							String[] sourceFiles = resources.getStringArray(sourceFilenamesResID);
							String[] sourceTitles = resources.getStringArray(sourceTitlesResID);
							String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsResID);
							String[] sourceTrackTypes = resources.getStringArray(sourceTrackTypesResID);

							// Carry over the original playlist's start and end details
							this.expander.startItems = original.startItems;
							this.expander.startIndex = original.startIndex;
							this.expander.endItems = original.endItems;
							this.expander.endIndex = original.endIndex;

							expandedPlaylist = this.expander.addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes)
									.build();
						}
					}
				}
				// Checked after build, so a cancelled expansion discards its result and leaves the
				// shared playlist unchanged.
				if(this.expander != null
						&& this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Broadcast that we have expanded
					if(expandedPlaylist != null)
					{
						Intent expanded = new Intent();
						expanded.setAction("com.pelberix.soundeffects.Audio337635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expanded.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expanded);
					}

					// Runs after the EXPANDED broadcast on the same thread, moving the status from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterProcessing)
					{
						savePlaylist(
								expandedPlaylist,
								saveFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			}
			else if("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.SAVE".equals(action))
			{
				// With no playlist loaded, savePlaylist turns this into ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				savePlaylist(
						currentPlaylist,
						saveFilename);
			}
			else if("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect during a running
	 * load or expansion instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startID)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.pelberix.soundeffects.Audio337635.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if(this.storage != null)
				{
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startID);
	}
	
}
