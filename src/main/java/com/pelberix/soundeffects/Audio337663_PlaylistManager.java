package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service uses an {@link android.app.IntentService} and is used to load, expand and save
 * playlists in the background
 */
public class Audio337663_PlaylistManager extends IntentService {

	/**
	 * Set when a cancel action arrives; {@link #onHandleIntent(Intent)} stops
	 * its work when this flag is <code>true</code>.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status of this service, also stored in the shared preferences
	 * so that other components can read it.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Used to load a playlist from a file or save it to one
	 */
	private volatile Playlist.PlaylistLoader fileStore;

	/**
	 * Used to expand a playlist
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * A static reference to the current playlist
	 */
	private static Playlist currentPlaylist;

	public Audio337663_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio337663_PlaylistManager");

		// This service has not started loading a playlist yet
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Loads a playlist from device storage.
	 *
	 * @param fileName
	 *          must be a non-empty internal app storage filename
	 * @param maxAgeMillis
	 *          the oldest acceptable age of a playlist file in milliseconds,
	 *          where a value that is not positive accepts playlists of any age
	 * @return the loaded playlist, or <code>null</code> if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				fileStore.load(this, fileName);
				// If the reader was cancelled, the status is left unchanged and null is returned.
				// If it failed without throwing, the status becomes ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// The age is measured from the time taken before the header was read. With the
					// one-day default of 86,400,000 ms, a file saved 25 hours ago has an age of
					// 90,000,000 ms and is STALE, so null is returned.
					final long ageMillis = currentTimeMillis - fileStore.timestamp;
					// A negative age means the file claims to be saved in the future; that counts
					// as stale too, unless maxAgeMillis is zero or negative, which accepts any
					// age.
					if ((maxAgeMillis > 0) &&
						((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio337663_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a playlist to internal app storage.
	 *
	 * @param playlist
	 *          the playlist you want to save to the file store
	 * @param fileName
	 *          the name for the saved playlist file
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean isSaved = false;
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, fileName);
				isSaved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// isSaved is only true once save has returned without an exception.
		if (!isSaved) {
			// Invalid arguments or the write failed
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so the status must be set before this call.
			broadcastError(fileName, null);
		}
	}

	/**
	 * Saves the current status to the private preferences file
	 * of this package
	 *
	 * @param status
	 *          the {@link PlaylistStatus} value required
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(
				"com.pelberix.soundeffects.Audio337663.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error {@link Intent} containing the
	 * current error status, the file name, and/or the playlist's ID.
	 *
	 * @param fileName may be <code>null</code>
	 * @param playlistId may also be <code>null</code>
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Checks the stored status to see whether the playlist manager is currently
	 * expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// The status is read from the shared preferences, so any component with a context can call
		// this without a reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.LOADING) || (statusValue == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.SAVING) || (statusValue == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(final ContextWrapper context) {
		// When no status has been stored yet, UNKNOWN is returned.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				"com.pelberix.soundeffects.Audio337663.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any incomplete jobs
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.LOAD".equals(action)) {
				// Tell the UI that we have started the job
				setStatus(PlaylistStatus.LOADING);

				// Retrieve the extras we need to load a playlist
				final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// Without this extra a playlist older than one day is rejected; pass zero or a
				// negative value to accept any age.
				final long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if ((fileName != null) && !"".equals(fileName)) {
					// Load the old playlist, if one exists
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// Do not continue if the loading operation was cancelled
					if (!cancelled && ((fileStore == null) || !fileStore.isCancelled())
							  && ((expander == null) || !expander.isCancelled())) {

						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent newIntent = new Intent();
								newIntent.setAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_LOADED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// see the loaded playlist.
								currentPlaylist = loadedPlaylist;
								newIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(newIntent);
							}
						} else {
							// No playlist was loaded, so broadcast the status
							final Intent newIntent = new Intent();
							newIntent.setAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status tells why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							newIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
							newIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(newIntent);
						}
					} else {
						// Loading was cancelled, but don't update the last playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// If we get here, the file name was invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.EXPAND".equals(action)) {
				// Tell the UI that we have started the job
				setStatus(PlaylistStatus.EXPANDING);

				// The most recently loaded or expanded playlist
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;

					// Retrieve the extras we need to expand a playlist
					final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// A missing file name still passes this test; savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveOnExpand = !"".equals(fileName)
							&& intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					if (cancelled) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The cancel arrived before expansion started, so no builder is created.
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						// Expand the old playlist
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// Get the file names, titles, descriptions and track types
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the old playlist's settings over
								expander.startTrack = oldPlaylist.startTrack;
								expander.trackOrder = oldPlaylist.trackOrder;
								expander.position = oldPlaylist.position;
								expander.shuffle = oldPlaylist.shuffle;
								newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked before the result, so a cancel during building is reported
					// as CANCELLED_EXPANDING even if build() returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Expanded the playlist OK
						setStatus(PlaylistStatus.EXPANDED);
						// Update the current playlist and announce it
						if (newPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.pelberix.soundeffects.Audio337663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(newIntent);
						}
						if (saveOnExpand) {
							// Saving comes after the EXPANDED broadcast; a failed save leaves the
							// stored status at ERROR_SAVING even though the expansion succeeded.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						// Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.SAVE".equals(action)) {
				// Tell the UI that we have started the job
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.pelberix.soundeffects.Audio337663.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called every time an intent is sent to the service, including cancellation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, before it is queued, so a
		// cancel takes effect while onHandleIntent is still busy on its worker thread. The flag is
		// set first so that queued jobs see it.
		if ((intent != null) && "com.pelberix.soundeffects.Audio337663.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onHandleIntent may be busy with a long-running operation, or further
			// operations may be waiting in the queue
			cancelled = true;
			// Stop any long-running jobs
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
