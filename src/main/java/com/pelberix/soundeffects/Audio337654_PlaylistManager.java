/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND adds tracks from four string-array resources to the current
 * playlist and can then save it, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field that other components read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status checks work without a service instance. Outcomes go out
 * as broadcast intents. CANCEL is caught in onStartCommand on the main thread, where it flags and
 * cancels the running loader or builder.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337654_PlaylistManager extends IntentService {

	/**
	 * Replaced by a successful LOAD or EXPAND or by setCurrentPlaylist; the EXPAND and SAVE
	 * actions start from whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Set once a CANCEL action has been received.
	private volatile boolean cancelled;

	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts send its name, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio337654_PlaylistManager() {
		super("Audio337654_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {

		boolean expanding = false;
		if (PlaylistStatus.EXPANDING == getStatus(context)) {
			expanding = true;
		}
		return expanding;

	}


	/**
	 * EXPANDING counts as loading, and isSaving also counts it as saving, so during an expansion
	 * both checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {

		boolean loading = false;

		final PlaylistStatus status = getStatus(context);
		if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
			loading = true;
		}
		return loading;

	}

	static boolean isSaving(ContextWrapper context) {

		boolean saving = false;

		final PlaylistStatus status = getStatus(context);
		if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
			saving = true;
		}
		return saving;

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a name that is not an
	 * enum constant, and setStatus only ever stores enum names.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337654.PlaylistManager",
															   Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				status = PlaylistStatus.valueOf(prefs.getString(key,
																PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;

	}

	/**
	 * Returns null unless a playlist was read and is fresh enough. Sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING (also for a failed load); a cancelled load leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long freshness) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before the load, so time spent reading the file does not add to
			// the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this,
						filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				// Example: with the default freshness of 86,400,000 ms and a timestamp two hours
				// old, age is 7,200,000, which is within range, so the playlist is read and FRESH.
				// A timestamp in the future gives a negative age and counts as STALE unless
				// freshness is non-positive.
				long age = now - loader.timestamp;
				// A non-positive freshness accepts a saved playlist of any age.
				if (freshness <= 0 || (age >= 0 && age <= freshness)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch has to stay before
			// the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	static void setCurrentPlaylist(Playlist list) {

		currentPlaylist = list;

	}

	private void savePlaylist(Playlist list, String filename) {

		// A null or empty argument fails at once with ERROR_SAVING and an error broadcast with no
		// playlist id.
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Wrap the playlist in a loader that writes it to the file.
		loader = new Playlist.PlaylistLoader(list);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this,
						filename);
			// The SAVED broadcast goes out only after save returns without an exception.
			setStatus(PlaylistStatus.SAVED);

			// Notify that the file has been saved.
			Intent msg = new Intent();
			msg.setAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						 filename);
			sendBroadcast(msg);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(PlaylistStatus status) {

		// The field is set before the preference, so a broadcast sent straight after this call
		// carries the new status.
		this.status = status;

		// Also save the status to SharedPreferences, so that other components
		// can read it through the static status checks.

		final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337654.PlaylistManager",
															 Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
								 status.name());
				// commit writes synchronously on the calling thread, so the static checks see the
				// new value as soon as this returns; the file name and key here must match
				// getStatus.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String listId) {

		Intent msg = new Intent();
		msg.setAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS",
					 status.name());
		if (filename != null) {
			msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						 filename);
		}
		if (listId != null) {
			msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
						 listId);
		}
		sendBroadcast(msg);

	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running save is left to finish writing its file. A pending or running load is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				final long freshness = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
														   1000 * 60 * 60 * 24);

				// First attempt to retrieve playlist from persistent storage.
				Playlist list = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					list = loadPlaylist(filename,
										freshness);
					// Cancellation is checked after the load returns and wins over a successful
					// read: the list is dropped and CANCELLED_LOADING is sent instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (list != null) {
						if (list != null) {

							// Ready to go.
							Intent msg = new Intent();
							msg.setAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new list.
							currentPlaylist = list;
							msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
										 filename);
							sendBroadcast(msg);
						}
					}
					else {

						Intent msg = new Intent();
						// The status extra tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
						msg.setAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS",
									 status.name());
						msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
									 filename);
						sendBroadcast(msg);
					}
				}

			}
			else if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist list = null;
				// The static field is read once into a local, so a later setCurrentPlaylist cannot
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {

					final String playlistId = playlist.id;

					// Each of the four ids defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers need to
					// pass all four.
					final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
															  0);
					final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
															   0);
					final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
																	 0);
					final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
																   0);

					final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// A null filename still gives true here when SAVE_AFTER_EXPANDING is set;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																						false);

					// A CANCEL received before the build starts ends the intent here, with no
					// resources read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();

						if (resources != null) {

							expander = new Playlist.PlaylistBuilder(playlist.id,
																	playlist.name);

							if (expander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The builder takes the name, category, version and existing items
								// from the current playlist, so the new tracks are added to those
								// items.
								expander.name = playlist.name;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expander.items = playlist.items;
								list = expander.addTracks(files,
														  titles,
														  descriptions,
														  trackTypes).build();
							}

						}

					}

					// A cancel during the build wins over its result: the list is dropped and
					// CANCELLED_EXPANDING is reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   playlistId);
					}
					else {
						if (list != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (list != null) {

								// Ready to go.
								Intent msg = new Intent();
								msg.setAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = list;
								msg.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
											 list.id);
								sendBroadcast(msg);
							}

							// Saving runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {

								savePlaylist(list,
											 filename);
							}

						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
										   playlistId);
						}
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
								   null);
				}

			}
			else if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist,
							 filename);
			}
			else if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand.
			}
		}

	}

	/**
	 * This runs on the main thread before IntentService queues the intent, so a CANCEL takes
	 * effect while the worker thread is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent != null ? intent.getAction() : null;

		// Cancel any running load or expansion and stop the service.
		if (intent != null && "com.pelberix.soundeffects.Audio337654.PlaylistManager.action.CANCEL".equals(action)) {

			// The flag is never reset, so any later LOAD or EXPAND handled by this instance
			// reports a cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// CANCEL is still passed on and queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent,
									flags,
									startId);
	}

}
