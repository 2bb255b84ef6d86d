/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. Every status change goes through setStatus, which
 * keeps it both in the status field and in private shared preferences, so the static helpers such
 * as isLoadingOrExpanding can query progress through readStatus without an instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist. EXPAND uses it as its base and SAVE
 * writes it out, so both need an earlier successful LOAD or a call to setCurrentPlaylist. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it sets the cancelled flag and
 * marks the active loader and builder cancelled for onHandleIntent to notice.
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

public class Audio337646_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load and save, and read by onStartCommand and onDestroy on the main thread
	 * to cancel it; volatile so the worker thread sees that change.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled; // true once a cancel request has been received
	/**
	 * Mirrors the last value given to setStatus; broadcastError copies its name into the STATUS
	 * extra, and onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist; // the currently-loaded playlist
	
	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio337646_PlaylistManager() {
		super("Audio337646_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load runs, so the time spent loading is not added to the file's
				// age.
				final long currentTime = System.currentTimeMillis();
				// load fills loader.timestamp; readPlaylist is called only after the age check
				// passes.
				this.loader.load(this, fileName);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// File was loaded
					long age = (currentTime - this.loader.timestamp);
					// A maxAgeMillis of zero or less disables the check. A timestamp in the
					// future counts as stale. With the default of 86400000 ms, a file 25 hours old
					// is STALE and returns null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist is older than permitted
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fresh enough
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException cannotFind) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty name, or an IOException from save, leaves saved false and ends in
	 * ERROR_SAVING with an error broadcast; success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, so a CANCEL arriving during a save reaches this saving
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					saved = true;
					// Set before the broadcast, so a receiver that calls readStatus already sees
					// SAVED.
					this.setStatus(PlaylistStatus.SAVED);
					
					// Broadcast information about the saved file
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelberix.soundeffects.Audio337646.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcast);
				} catch (IOException error) {
					error.printStackTrace();
				}
			}
		}
		
		// Reached both when the guard rejects the input and when save throws.
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new value is in preferences before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store the new status in preferences
		SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.Audio337646.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always attached, FILENAME and PLAYLIST_ID only when non-null; callers set the
	 * status first because the extra is read from the field.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelberix.soundeffects.Audio337646.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf would throw for an unknown
	 * name, but setStatus only ever stores enum names.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337646.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while saving so a save in progress can finish; a pending or running
	 * builder is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel any loading, but not playlist saving
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel any building
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles LOAD, EXPAND and SAVE; any other action, CANCEL included, matches no branch and does
	 * nothing here.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337646.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the file name is checked, so readStatus reports LOADING for the whole
				// attempt.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours, when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked three ways (service flag, loader state, builder
					// state), so a playlist read successfully is still dropped when a CANCEL
					// arrived during loading.
					if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
						if (playlist != null) {
							// Broadcast the completion of the loading
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelberix.soundeffects.Audio337646.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist object
							this.currentPlaylist = playlist;
							broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcast);
						} else {
							// Broadcast the fact that we could *not* load the playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelberix.soundeffects.Audio337646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell apart causes such as STALE, NOT_FOUND
							// and ERROR_LOADING.
							broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcast);
						}
					} else {
						// Loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				} else {
					// Invalid filename
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337646.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from currentPlaylist plus tracks taken from four
				// string-array resources whose ids come in the extras.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = this.currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// All four ids must be supplied: an id of 0 makes getStringArray throw
					// Resources.NotFoundException, which nothing here catches.
					final int filesRef = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRef = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descRef = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRef = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// Needs the flag to be true; a null file name passes the empty-string test and
					// is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); // FALSE by default, if not specified
					
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so an early cancel skips building
					// altogether.
					if (this.cancelled) {
						// Expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Try to expand the playlist
							this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							
							if (builder != null) {
								// Also get the new tracks as specified
								final String[] files = resources.getStringArray(filesRef);
								final String[] titles = resources.getStringArray(titlesRef);
								final String[] descs = resources.getStringArray(descRef);
								final String[] types = resources.getStringArray(typesRef);
								// Copy over the other, non-track-specific elements of the playlist
								final Playlist.PlaylistBuilder playlistBuilder = this.builder;
								playlistBuilder.creator = oldPlaylist.creator;
								playlistBuilder.info = oldPlaylist.info;
								playlistBuilder.annotation = oldPlaylist.annotation;
								playlistBuilder.image = oldPlaylist.image;
								// Add the tracks and build the expanded playlist
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descs, types).build();
							}
						}
					}
						
					// Empty on purpose: the early cancel already set the status and sent its
					// broadcast. The next branch instead catches a builder cancelled while it was
					// building.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expanding has already been reported above
					} else if (this.builder != null && this.builder.isCancelled()) {
						// Expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// If a save follows, the status moves on through SAVING to SAVED or
							// ERROR_SAVING, so EXPANDED is only held briefly.
							this.setStatus(PlaylistStatus.EXPANDED);
							// Playlist has been expanded
							if (expandedPlaylist != null) {
								// Broadcast the completion of the expansion
								Intent broadcast = new Intent();
								broadcast.setAction("com.pelberix.soundeffects.Audio337646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the playlist object
								this.currentPlaylist = expandedPlaylist;
								broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(broadcast);
							}
							
							// Save the expanded playlist if requested
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, saveFileName);
							}
						} else {
							// Playlist was not expanded
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded, so neither a file name nor an id is attached.
					this.broadcastError(null, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337646.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = this.currentPlaylist;
				final String fileName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, fileName);
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
	 * still running on the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337646.PlaylistManager.action.CANCEL".equals(action)) {
				// Stop the task, if it is running
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				// Stop the service
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on to IntentService for queuing.
		return super.onStartCommand(intent, flags, startId);
	}
}
