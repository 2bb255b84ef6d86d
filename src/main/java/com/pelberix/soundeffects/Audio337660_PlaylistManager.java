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
 * A streaming playlist manager service, which is able to load, expand and save playlists in
 * a background application (not UI) thread.
 * 
 */
public class Audio337660_PlaylistManager extends IntentService {

	/* ----------- Private variables ------------------------- */

	// Our playlist loading or saving task, if one is pending
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Our playlist expanding task, if one is pending.
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// The current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Have we been asked to cancel?
	private volatile boolean cancelled;


	// The most recently expanded or loaded playlist, ready for display in the UI.
	private static Playlist currentPlaylist;

	/* ----------- Static methods ---------------------------- */

	/**
	 * Accessor for the currently expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static so the playlist outlives each service instance; IntentService stops itself once
		// its queue is empty.
		return currentPlaylist;
	}

	/**
	 * Mutator for the current expanded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	

	/**
	 * A static method to check if the service is currently expanding a playlist
	 * @param context - the currently running activity context
	 */
	static boolean isExpanding(ContextWrapper context) {

		// NOTE: We store a status here to ensure it persists across
		// service stop/start events.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A static method to check if the service is currently loading a playlist from disk
	 * @param context - the currently running activity context
	 */
	static boolean isLoading(ContextWrapper context) {

		// NOTE: We store a status here to ensure it persists across
		// service stop/start events.
		// We treat EXPANDING as a loading status
		PlaylistStatus storedStatus = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return storedStatus == PlaylistStatus.LOADING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A static method to check if the service is currently saving a playlist to disk
	 * @param context - the currently running activity context
	 */
	static boolean isSaving(ContextWrapper context) {

		// NOTE: We store a status here to ensure it persists across
		// service stop/start events.
		// We treat EXPANDING as a saving status
		PlaylistStatus storedStatus = getStatus(context);
		return storedStatus == PlaylistStatus.SAVING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status stored by the service, or UNKNOWN if none has been stored.
	 * @param context - the currently running activity context
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match persistStatus, or this always reads
		// UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences(
				"com.pelberix.soundeffects.Audio337660.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name, so
			// renaming a PlaylistStatus constant breaks values already stored.
			storedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	public Audio337660_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio337660_PlaylistManager");
	}

	/**
	 * Load a playlist, recording the status whether successful or not
	 * @param playlistFilename The filename to use to load the playlist
	 * @param maxAgeMillis The maximum age (if non-zero) in milliseconds for the playlist to cache
	 * @return A fully populated playlist (if successful)
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;

		// Load the playlist first
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return result;
		}
		try {
			// Note the time before loading
			long currentTime = System.currentTimeMillis();

			// Populate the playlist loader with the given filename
			playlistLoader.load(this, playlistFilename);

			// Don't build the playlist if we cancelled or failed
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// currentTime is taken before the load, so time spent reading does not count.
				// Example: maxAgeMillis 86400000 and a timestamp 3 hours old gives 10800000, which
				// is FRESH. A timestamp in the future gives a negative age, which is STALE.
				long cachedAgeMillis = currentTime - playlistLoader.timestamp;

				// Ignore caching if the parameter has not been given
				if ( (maxAgeMillis <= 0)
						|| ( (cachedAgeMillis >= 0) && (cachedAgeMillis <= maxAgeMillis) ) ) {
					// Build the playlist from the loaded data
					result = playlistLoader.readPlaylist(this);

					// Record success
					persistStatus(PlaylistStatus.FRESH);
				}
				// Too old?
				else {
					// A stale playlist returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
					// with STALE status. A cancelled loader sets no status here, leaving
					// LOADING.
					persistStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// File not found
			persistStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// record NOT_FOUND.
			e.printStackTrace();
			persistStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;

	}	

	/**
	 * Save a playlist to the given filename on disk
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// Don't proceed unless we have all we need to save
		if ( playlist == null
				|| playlistFilename == null
				|| "".equals(playlistFilename)) {
			// The status is set before broadcastError because that method reads the status field.
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// While SAVING, onDestroy leaves the loader alone so a save is not cut off.
		persistStatus(PlaylistStatus.SAVING);

		// Create a new loader for saving to disk
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			// Save it under the given filename
			playlistLoader.save(this, playlistFilename);

			// SAVED is stored before the broadcast, so a receiver calling isSaving already sees
			// false.
			persistStatus(PlaylistStatus.SAVED);

			//Notify the receiver that a playlist has been saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();

			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
			
	}

	/**
	 * A helper method to set the status and save it for use later.
	 * @param status - the new PlaylistStatus value for this service.
	 */
	private void persistStatus(PlaylistStatus status) {
		// The field is read by broadcastError and onDestroy. The stored copy serves the static
		// checks, which have no instance.
		this.status = status;

		// Record the current status in storage
		// Later on we can use the saved value
		Context context = this;
		SharedPreferences sp = context
				.getSharedPreferences("com.pelberix.soundeffects.Audio337660.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Helper method for broadcasting errors.
	 * @param playlistFilename - The file name if relevant
	 */
	private void broadcastError(String playlistFilename, String defaultPlaylistId) {
		// Notify the error
		Intent intent = new Intent();
		// The extra keys lack the "Audio337660" part that the action names carry; receivers must
		// use these exact strings.
		intent.setAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Record the current status value
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
		}

		if (defaultPlaylistId != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", defaultPlaylistId);
		}

		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Cancel any pending loader or expander jobs
		if (status != PlaylistStatus.SAVING) {

			// The loader is cancelled by setting its state directly.
			if ((playlistLoader != null) && ((playlistLoader.isPending() || playlistLoader.isRunning()))) {
				// Tell the loader to cancel if its not finished yet
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null)) {
			// Tell the expander to cancel if its not finished yet
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}


		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			boolean broadcast = false;

			final String action = intent.getAction();
			// LOAD: read the file, check its age, publish it as currentPlaylist.
			if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.LOAD".equals(action)) {
				persistStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// Default maximum age of cached playlist in milliseconds: 24 Hours
				long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				// A missing or empty filename fails at once with ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				} else {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Don't proceed unless we're loading
				if (cancelled
						|| (playlistLoader != null)
						&& (playlistLoader.isCancelled())
						|| (playlistExpander != null)
						&& (playlistExpander.isCancelled())
				) {
					// && binds tighter than ||, so any one of the three cancellations lands here.
					// This overrides whatever status loadPlaylist stored.
					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Broadcast the loaded playlist?
				if (playlist != null) {
					broadcast = true;
				}

				if (broadcast) {
					// Generate the load broadcast intent?
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save to the static instance for display in the main UI
						currentPlaylist = playlist;

						// Tell the receiver that the playlist has been loaded from the given file
						broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);

						// currentPlaylist is assigned before this send, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						sendBroadcast(broadcastIntent);
					} 
				}
				// Tell the receiver the load failed
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);

					sendBroadcast(broadcastIntent);
				}
			}
			// Expand the playlist?
			else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on currentPlaylist, so a LOAD must have succeeded first.
				persistStatus(PlaylistStatus.EXPANDING);

				// The playlist is read once into a local, so later changes to the static do not
				// affect this expand.
				final Playlist originalPlaylist = currentPlaylist;

				// Nothing to expand
				if (originalPlaylist == null) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for the error broadcasts below.
				String originalPlaylistId = originalPlaylist.id;

				// Expand the lists with the given resource files
				int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four resource ids must be supplied; a missing extra leaves 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID" , 0);
				int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// A null filename passes the empty-string test; savePlaylist then reports
				// ERROR_SAVING.
				String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

				// Shall we save the playlist once finished?
				boolean saveAfterExpanding = !"".equals(playlistFilename) && 
						intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;

				// Don't expand if we cancelled
				if (cancelled) {
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				// Do we have a loaded or default playlist to use?
				else if (originalPlaylist != null)
				{
					// Get access to the bundled resources
					Resources resources = getResources();
					if (resources != null) {
						// Expand the playlist for the currently loaded resources
						playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

						if (playlistExpander != null) {

							// NOTE: this operation may be quite slow
							String[] filenames, titles, descriptions, trackTypes;

							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// Copying these keeps the original playlist's metadata on the expanded
							// one.
							playlistExpander.creator = originalPlaylist.creator;
							playlistExpander.info = originalPlaylist.info;
							playlistExpander.annotation = originalPlaylist.annotation;
							playlistExpander.image = originalPlaylist.image;

							// Build the expanded playlist
							expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Was the expansion cancelled?
				if ((playlistExpander != null)
						&& (playlistExpander.isCancelled()) ) {
					// This is checked before the result, so a cancelled build is never reported as
					// EXPANDED.
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				// Was the expansion successful?
				if (expandedPlaylist != null) {

					persistStatus(PlaylistStatus.EXPANDED);

					// Notify with the PLAYLIST_EXPANDED broadcast intent
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelberix.soundeffects.Audio337660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save to the static instance for display in the main UI
						currentPlaylist = expandedPlaylist;

						// Tell the receiver which playlist has been expanded
						broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						sendBroadcast(broadcastIntent);

					}
					
					// The save runs after currentPlaylist is replaced and the expand is broadcast.
					// The status then moves on to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				}
				else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			// Save the playlist?
			else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set early so onDestroy does not cancel the loader; savePlaylist sets
				// it again.
				persistStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
				Playlist playListToSave = currentPlaylist;
				String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

				savePlaylist(playListToSave, playlistFilename);
			}
			else if ("com.pelberix.soundeffects.Audio337660.PlaylistManager.action.CANCEL".equals(action)) {
				// NOTE: this is handled by the onStartCommand method
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		// We can be asked to cancel
		if (intent != null
				&& "com.pelberix.soundeffects.Audio337660.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
			// this flag and the fields it touches are volatile. It is never cleared, so later LOAD
			// or EXPAND intents handled by this instance report cancellation.
			cancelled = true;
			if (playlistLoader   != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) playlistExpander.cancel();
			// Stopping leads to onDestroy, which also cancels any pending job.
			stopSelf();
		}

		// The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

} // Audio337660_PlaylistManager
