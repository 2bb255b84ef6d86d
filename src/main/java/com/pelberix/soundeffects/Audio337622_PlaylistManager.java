/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a broadcast. The loaded or expanded Playlist lives in a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist, so EXPAND and SAVE depend
 * on an earlier LOAD or set. Each status change is also written to private SharedPreferences,
 * which the static isLoading, isExpanding and isSaving helpers read from any ContextWrapper.
 * CANCEL acts in onStartCommand on the main thread, so it can reach a loader or builder that
 * onHandleIntent is still using.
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

public class Audio337622_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; the playlist stays available after the
	 * IntentService stops on an empty queue.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile, because these fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Only ever set to true, in onStartCommand; nothing here clears it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	//
	//  Constructor
	//
	public Audio337622_PlaylistManager() {
		super("Audio337622_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio337622_PlaylistManager.currentPlaylist;
	}

	//
	//  loadPlaylist
	//
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// Returns a playlist only when the load finished, did not fail and is not older than
		// maxAgeMillis; every other case returns null and leaves the reason in status.
		Playlist playlist = null;
		this.playlistIo = new Playlist.PlaylistLoader();
		if (this.playlistIo != null) {
			try {
				// The clock is read before the load, so the age does not include reading time.
				final long currentTimeMillis = System.currentTimeMillis();
				this.playlistIo.load(this, fileName);
				// If the header read is cancelled, the status stays LOADING; if it fails, it becomes
				// ERROR_LOADING. Either way null is returned.
				if (!this.playlistIo.isCancelled()) {
					if (!this.playlistIo.hasFailed()) {
						final long age = currentTimeMillis - this.playlistIo.timestamp;
						// A maxAgeMillis of 0 or less turns off the age check, and a negative age
						// counts as stale; e.g. with 86400000, a file 90000000 ms old is STALE.
						if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
							this.setStatus(PlaylistStatus.STALE);
						} else {
							playlist = this.playlistIo.readPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//
	//  setCurrentPlaylist
	//
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
	 * null or empty name, or an IOException sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistIo = new Playlist.PlaylistLoader(playlist);

		if (this.playlistIo != null) {
			try {
				this.playlistIo.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	//
	//  setStatus
	//
	private void setStatus(PlaylistStatus playlistStatus) {
		// commit writes synchronously, so a component reading the status right after this call
		// already sees the new value.
		this.status = playlistStatus;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.Audio337622.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", playlistStatus.name());
				edit.commit();
			}
		}
	}

	//
	//  broadcastError
	//
	private void broadcastError(String fileName, String playlistId) {
		// The ERROR broadcast carries the current status name, so setStatus must run first to
		// report the right cause; file name and playlist id are added only when non-null.
		final Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	//
	//  isExpanding
	//
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	//
	//  isLoading
	//
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	//
	//  isSaving
	//
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		// EXPANDING counts here because an EXPAND request can end in savePlaylist when
		// SAVE_AFTER_EXPANDING is set.
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	//
	//  readStatus
	//
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelberix.soundeffects.Audio337622.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus valueOf;
		if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
			valueOf = unknown;
		} else {
			// The stored value is always an enum name() written by setStatus, which valueOf turns
			// back into its constant.
			valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return valueOf;
	}

	//
	//  onCreate
	//
	@Override
	public void onCreate() {
		super.onCreate();
	}

	//
	//  onDestroy
	//
	@Override
	public void onDestroy() {
		// A save in progress is left running; a pending or running load is marked CANCELLED, and a
		// pending or running expand is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
			this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	//
	//  onHandleIntent
	//
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time, and branches on the action
		// string.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				} else {
					final Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over the result: even a loaded playlist is dropped and
					// CANCELLED_LOADING is broadcast as an ERROR. An expand task cancelled earlier
					// also counts.
					if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = loaded;
							loadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the static playlist, so it needs an earlier LOAD or
				// setCurrentPlaylist.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String id = sourcePlaylist.id;
					final boolean saveDefault = false;
					// Each extra names a string-array resource; the four arrays go to addTracks in
					// this order.
					final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs SAVE_AFTER_EXPANDING and a name other than empty; a
					// null name passes this test and is then refused by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveDefault);
					Playlist expanded = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder keeps the source id and name and copies author, version,
							// creation time and maximum age before the tracks are appended.
							this.expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (this.expandTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expandTask = this.expandTask;
								final Playlist playlist = sourcePlaylist;
								expandTask.author = playlist.author;
								expandTask.version = playlist.version;
								expandTask.createdAt = playlist.createdAt;
								expandTask.maxAgeMillis = playlist.maxAgeMillis;
								expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during build reports CANCELLED_EXPANDING with the source
					// id, even if build returned a playlist.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR later, and the
						// status moves on to SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
			} else if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static current playlist; if none is set, savePlaylist ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio337622_PlaylistManager.currentPlaylist, intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	//
	//  onStartCommand
	//
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so the flags and the cancel calls can reach work that
		// onHandleIntent is still doing for an earlier intent.
		if (intent != null && "com.pelberix.soundeffects.Audio337622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;

			if (this.playlistIo != null) {
				this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			stopSelf();
		}
		// CANCEL still goes to super, so it is queued as well and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
