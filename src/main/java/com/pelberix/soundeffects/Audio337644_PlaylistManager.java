/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners through broadcasts. The playlist itself is kept in a
 * static field that LOAD and EXPAND replace and SAVE writes out. Each status change is stored in
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. CANCEL is handled at once in onStartCommand on the main thread. It marks the
 * current loader and builder as cancelled, and the worker thread checks them after loading or
 * building finishes.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337644_PlaylistManager extends IntentService {



	/**
	 * Builder for the current EXPAND request; volatile because onStartCommand and onDestroy read
	 * and cancel it from the main thread while the worker thread builds.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Shared by load and save, and each call replaces it; a CANCEL marks whichever loader was
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status set by this instance; broadcastError sends it as the
	 * STATUS extra, so the status must be set before broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared here, so once set, every later LOAD in this instance
	 * ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;


	/**
	 * Shared by all service instances and callers: LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist playlist;

	static Playlist getPlaylist() {

		return playlist;
	}

	static void setPlaylist(Playlist playlist) {

		Audio337644_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the persisted status, so it works whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)  {

		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)  {

		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)  {

		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus stores the constant's name(),
	 * which valueOf turns back into the same constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences("com.pelberix.soundeffects.Audio337644.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS"))
				stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return stat;
	}

	/**
	 * commit() writes synchronously, so the static status checks see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus stat) {

		status = stat;

		final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337644.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}

	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the saved copy
	 * is young enough. Otherwise it returns null, having set STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaving the status unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {

		Playlist loadedPlaylist = null;

		// Stored in the field before loading starts, so a CANCEL arriving during load can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If load ends cancelled, null is returned and the status the caller set is
				// left as it was. If it failed, null is returned with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less turns off the age check. Example: with a limit of
					// 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit,
					// giving STALE and null. A timestamp in the future makes the age negative,
					// which also gives STALE.
					if (MAX_AGE_MILLISECS <= 0 || (age >= 0 && age <= MAX_AGE_MILLISECS)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an ERROR broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if save throws IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {

		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Playlist saved: notify listeners
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelberix.soundeffects.Audio337644.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelberix.soundeffects.Audio337644.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a running or pending loader is marked
		// CANCELLED, so loadPlaylist returns null.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public Audio337644_PlaylistManager() {
		super("Audio337644_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Actions other than the four named ones are ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelberix.soundeffects.Audio337644.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load playlist from local file
				final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// If the extra is absent, 86400000 ms is used; a value of 0 or less disables the
				// age check in loadPlaylist.
				final long MAX_AGE_MILLISECS = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hours

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist loadedPlaylist = loadPlaylist(filename, MAX_AGE_MILLISECS);

					// A cancel seen on any of the three flags overrides whatever status
					// loadPlaylist set. After a cancelled load that status would still be LOADING,
					// so this branch sets the final one.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Playlist loaded: notify listeners
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelberix.soundeffects.Audio337644.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getPlaylist get
								// the new playlist.
								playlist = loadedPlaylist;
								broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Playlist not loaded: notify listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelberix.soundeffects.Audio337644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason the load gave no playlist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);

						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.pelberix.soundeffects.Audio337644.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so the expansion and its error reports use one playlist even if the
				// static field is replaced meanwhile.
				Playlist playlistToExpand = playlist;
				if (playlistToExpand != null) {
					final String originalPlaylistId = playlistToExpand.id;

					// Resource ids of the string arrays that describe the tracks
					final int FILES_RES_ID = 
					intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);

					final int TITLES_RES_ID = 
					intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);

					final int DESCRIPTIONS_RES_ID = 
					intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					final int TRACK_TYPES_RES_ID = 
					intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// File to save the expanded playlist to
					final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, since "".equals(null) is false. Saving
					// then reaches savePlaylist, which reports ERROR_SAVING.
					final boolean SAVE = 
							!"".equals(filename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;

					// Read once, so both the start check and the final check agree even if CANCEL
					// arrives in between.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						// Cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if (playlistToExpand != null) {

							Resources resources = getResources();
							if (resources != null) {

								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {

									// Copy the playlist's attributes and add the tracks from the resource arrays
									String[] audioFiles    = resources.getStringArray(FILES_RES_ID);
									String[] audioTitles   = resources.getStringArray(TITLES_RES_ID);
									String[] audioDescs    = resources.getStringArray(DESCRIPTIONS_RES_ID);
									String[] trackTypes    = resources.getStringArray(TRACK_TYPES_RES_ID);
									Playlist.PlaylistBuilder builder = expander;
									// Id and name go to the constructor; timestamp, flags, type
									// and extra are copied so the expanded playlist keeps them.
									builder.timestamp = playlistToExpand.timestamp;
									builder.flags = playlistToExpand.flags;
									builder.type = playlistToExpand.type;
									builder.extra = playlistToExpand.extra;
									expandedPlaylist = builder.addTracks(audioFiles, audioTitles, audioDescs, trackTypes).build();
								}
							}
						}
					}

					// This check runs after build because CANCEL can land while addTracks and
					// build run.
					if (!cancelledBeforeExpanding && expander != null && expander.isCancelled()) {
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (!cancelledBeforeExpanding) {
						// Null here means the builder was never run, for example because
						// getResources returned null; this ends as ERROR_EXPANDING.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								// Playlist built: notify listeners
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pelberix.soundeffects.Audio337644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can fetch the expanded
								// playlist with getPlaylist.
								playlist = expandedPlaylist;
								broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							// When saving is requested, the status goes on from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (SAVE) {
								// Save playlist
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337644.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static playlist; if none has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(playlist, intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME"));

			} else if ("com.pelberix.soundeffects.Audio337644.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread straight away rather than waiting behind queued work;
			// super.onStartCommand still queues this intent, and onHandleIntent does nothing with
			// it.
			if ("com.pelberix.soundeffects.Audio337644.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the playlist loader and builder
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
