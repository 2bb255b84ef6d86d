/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, while a cancel request is acted on at once on the main thread. Each request records its
 * progress through setStatus, which keeps the status both in an instance field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so a LOAD or EXPAND must succeed before those requests have anything to work
 * on. Outcomes are reported as broadcast intents with filename, status or playlist id extras.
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

/**
 * An {@link android.app.IntentService} subclass to manage a playlist.
 */
public class Audio337647_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance in the process; set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last status set by this instance and mirrored into shared preferences by setStatus; volatile
	 * because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Builder of the current expand, cancelled from the main thread in the same way as the loader.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND this instance
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	public Audio337647_PlaylistManager() {
		super("Audio337647_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio337647_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio337647_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet, for example before any request has
	 * run.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the status from shared preferences.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337647.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// setStatus writes this value with status.name(), which valueOf maps back to the same
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the header first and the body only when the header's timestamp is recent enough;
	 * returns null on cancellation, staleness, a missing file or a read error, and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the header read, so the age is measured from the start of the
				// request, not from when load returns.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled header read leaves playlist null and the status as the caller set
				// it; a failed one leaves playlist null and sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// Only read the playlist when it is not too old.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// FRESH is set only after readPlaylist returns; if that read throws, the
						// catch blocks set NOT_FOUND or ERROR_LOADING instead.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Sets SAVING, writes through a loader that wraps the playlist, then sends either
	 * PLAYLIST_SAVED with the file name or an ERROR broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the given playlist to a file.
		if(playlist == null || filename == null || "".equals(filename)) {
			// There is no playlist or no file name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and onStartCommand can reach it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify the receiver that the file was saved.
				Intent intent = new Intent();
				intent.setAction("com.pelberix.soundeffects." +
						"Audio337647.PlaylistManager.broadcast." +
						"PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelberix.soundeffects." +
						"PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only when save
				// throws IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first and then the preference; commit, unlike apply, writes to disk before
	 * it returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// Save the status.
		this.status = status;
		
		// Save the status in shared preferences.
		SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.Audio337647.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status name in the STATUS extra, so callers set the error status before
	 * calling this; the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects." +
				"Audio337647.PlaylistManager.broadcast." +
				"ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects." +
				"PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.pelberix.soundeffects." +
					"PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.pelberix.soundeffects." +
					"PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public void onDestroy() {
		// A loader made by savePlaylist runs while status is SAVING, so a save in progress is not
		// cancelled here, but a running or pending load is.
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			// Loading, but not saving; cancel the loader.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel expanding.
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maxAge is 86400000 ms, one day; a caller can pass zero or less to
				// accept a file of any age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load still
					// gives CANCELLED_LOADING, and any playlist that was read is dropped.
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							// Broadcast the change.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelberix." +
									"soundeffects" +
									".Audio337647.PlaylistManager.broadcast." +
									"PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers of
							// PLAYLIST_LOADED can read it through getCurrentPlaylist.
							Audio337647_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pelberix." +
									"soundeffects" +
									".PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The file was not found or the playlist was stale.
						Intent broadcastIntent = new Intent();
						// The STATUS extra carries whatever status loadPlaylist left, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.setAction("com.pelberix." +
								"soundeffects" +
								".Audio337647.PlaylistManager.broadcast." +
								"PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pelberix." +
								"soundeffects" +
								".PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = Audio337647_PlaylistManager.currentPlaylist;
				// EXPAND builds on the playlist already held in currentPlaylist, so one must have
				// been loaded or expanded first.
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId = oldPlaylist.id;
					// Each resource id is 0 when its extra is missing.
					int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty-string filename turns saving off here; savePlaylist itself
					// also rejects a null or empty name with ERROR_SAVING.
					boolean filenameOk = !"".equals(filename);
					if(!filenameOk) {
						save = false;
					}
					Playlist newPlaylist = null;
					// Expand the playlist.
					final boolean cancelledBefore = cancelled;
					if(cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if(oldPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The new playlist keeps the old id, name, description, creator,
							// category and version, and gets tracks from the four string-array
							// resources.
							expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.name);
							if(expander != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] types = resources
										.getStringArray(typesId);
								expander.description =
										oldPlaylist.description;
								expander.creator =
										oldPlaylist.creator;
								expander.category =
										oldPlaylist.category;
								expander.version =
										oldPlaylist.version;
								newPlaylist = expander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A cancel that arrives during addTracks or build reaches here through
					// expander.cancel() called from onStartCommand.
					if(!cancelledBefore && expander != null && expander.isCancelled()) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelberix." +
									"soundeffects" +
									".Audio337647.PlaylistManager.broadcast." +
									"PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is swapped before the broadcast, so receivers see
							// the expanded playlist.
							Audio337647_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.pelberix." +
									"soundeffects" +
									".PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast; savePlaylist then moves status
						// on to SAVING and then SAVED or ERROR_SAVING.
						if(save) {
							// Save the expanded playlist as requested.
							savePlaylist(newPlaylist, filename);
						}
					} else if(!cancelledBefore) {
						// Reached when expansion produced no playlist, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audio337647_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a CANCEL reaches the running loader or
		// expander instead of waiting behind it in the worker queue.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These action strings pick the branch in onHandleIntent and the extras below carry its
	 * parameters, so senders must use the same strings.
	 */
	private static final String ACTION_LOAD =
			"com.pelberix.soundeffects." +
					"Audio337647.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL =
			"com.pelberix.soundeffects." +
					"Audio337647.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.pelberix.soundeffects." +
					"Audio337647.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.pelberix.soundeffects." +
					"Audio337647.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pelberix.soundeffects." +
					"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
