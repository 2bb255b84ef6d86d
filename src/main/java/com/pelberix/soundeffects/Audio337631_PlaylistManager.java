/*
 * An IntentService that runs playlist work one intent at a time on its worker thread. LOAD reads a
 * saved playlist if it is recent enough, EXPAND rebuilds the in-memory playlist from four
 * string-array resources named in the intent, and SAVE writes that playlist to a file. The result
 * of LOAD or EXPAND is kept in a static field that other classes reach through the static getter
 * and setter. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. Results and failures go out as broadcast intents, and CANCEL is acted on early in
 * onStartCommand on the main thread.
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
 * Loads, expands and saves playlists on a worker thread.
 * <p>Send an intent with action LOAD, EXPAND or SAVE to start an operation.
 * <p>To cancel the current operation send an intent with action CANCEL.
 */
public class Audio337631_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader and
	 * expander while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; once true, a LOAD ends in CANCELLED_LOADING after reading and
	 * an EXPAND ends in CANCELLED_EXPANDING before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it and SAVE
	 * writes it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned only through setStatus, so this field and the stored preference hold the same
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Preferences file that setStatus writes and getStatus reads under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.pelberix.soundeffects.Audio337631.PlaylistManager";


	/**
	 * Loads the playlist saved under the given filename.  Returns null if it is
	 * older than the given maximum age (when that is positive), missing or unreadable.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlistToReturn = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename); // Load playlists

				// On cancel this returns null without changing the status; on failure it sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlistToReturn;
				}

				// Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms before now
				// is STALE and null is returned; a saved time later than now gives a negative
				// delta, which is also STALE unless maxAgeMillis is zero or less.
				final long loadedTimeDeltaMsecs = now - loader.timestamp;
				if (maxAgeMillis <= 0 ||
						(loadedTimeDeltaMsecs >= 0 && (loadedTimeDeltaMsecs <= maxAgeMillis))) {
					// Only a playlist that is recent enough is parsed; a stale one leaves the
					// result null, so the LOAD handler broadcasts PLAYLIST_NOT_LOADED.
					playlistToReturn = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file becomes NOT_FOUND, kept apart from read errors, which become
				// ERROR_LOADING; both return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistToReturn;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio337631_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves through a new loader that wraps the playlist; on success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename, while a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Storing it in the field lets a CANCEL reach it through onStartCommand; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelberix.soundeffects.Audio337631.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path below, which runs both for invalid input and
				// for a failed save.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a status read made just afterwards through getStatus sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * The broadcast carries the current status name as the reason, so callers set the status
	 * before calling this; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelberix.soundeffects.Audio337631.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}


	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was stored; a stored string that names no PlaylistStatus
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS") ) {
			final String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	public Audio337631_PlaylistManager() {
		super("Audio337631_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless a playlist save is in progress
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * @param intent the intent that started the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelberix.soundeffects.Audio337631.PlaylistManager.action.LOAD".equals(action)) {
				/*
					Load playlist.
				 */
				setStatus(PlaylistStatus.LOADING);
				final String filenameToLoad = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The max age defaults to 86,400,000 ms (24 hours); a value of zero or less turns
				// off the age check in loadPlaylist.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename fails before any loader is made.
				if (filenameToLoad == null || "".equals(filenameToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
					return;
				}

				final Playlist loadedPlaylist = this.loadPlaylist(filenameToLoad, maxPlaylistAgeMillis);

				// Checked after loading because CANCEL, on the main thread, can set the flag or
				// the loader state at any point during the read; cancellation overrides the status
				// loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameToLoad, null);
					return;
				}


				// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				if (loadedPlaylist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelberix.soundeffects.Audio337631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filenameToLoad);
					sendBroadcast(broadcastIntent);
					return;
				}

				if (loadedPlaylist != null) {
					// Playlist was loaded; announce it
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelberix.soundeffects.Audio337631.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filenameToLoad);
					sendBroadcast(broadcastIntent);
					return;
				}

			} else if ("com.pelberix.soundeffects.Audio337631.PlaylistManager.action.EXPAND".equals(action)) {
				/*
					Expand playlist.
				 */

				setStatus(PlaylistStatus.EXPANDING);
				// The shared field is read once, so the whole expand uses one object even if the
				// field is replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Resource ids that are missing from the intent default to 0.
				final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which passes this empty-string test; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean shouldSave = (!"".equals(saveFilename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}  else {
					if (originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							/*
							 * Rebuild the current playlist from the file, title,
							 * description and track-type arrays named in the intent.
							 */
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the original's id, name, description,
								// action, keywords and media; only its tracks come from the
								// resources.
								expander.description = originalPlaylist.description;
								expander.action = originalPlaylist.action;
								expander.keywords = originalPlaylist.keywords;
								expander.media = originalPlaylist.media;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Checked after the build because onStartCommand can call expander.cancel() from
				// the main thread while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						// Announce the expanded playlist
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelberix.soundeffects.Audio337631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a later SAVE writes the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if (shouldSave) {
						/*
							Save the expanded playlist.
						 */
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				}

				return;
			} else if ("com.pelberix.soundeffects.Audio337631.PlaylistManager.action.SAVE".equals(action)) {
				/*
					Save playlist.
				 */
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds; when it is null the save reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, saveFilename);

			} else if ("com.pelberix.soundeffects.Audio337631.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelled flag should already be set by onStartCommand()
			}
		}
	}


	/**
	 * Handles CANCEL as soon as it arrives, before queued work runs: flags the
	 * cancellation, cancels the loader and the expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued; intents other than
		// CANCEL pass straight to the queue.
		if (intent != null && "com.pelberix.soundeffects.Audio337631.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on here and later reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
