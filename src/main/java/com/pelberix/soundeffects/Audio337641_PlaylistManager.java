/*
 * Runs playlist load, expand and save jobs from LOAD, EXPAND and SAVE intents, one at a time on
 * the IntentService worker thread, and reports each outcome by broadcast. The current playlist
 * lives in a static field: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so
 * EXPAND needs an earlier LOAD or setLoadedPlaylist. Every step writes a status into private
 * SharedPreferences, which the static isX helpers read back from any Context. CANCEL is caught in
 * onStartCommand on the main thread and flags the volatile task fields, so a worker that is
 * mid-job can stop.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337641_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread when a load or expand succeeds, and read as the source for
	 * EXPAND and SAVE; it is shared by every instance and the static accessors.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Copy of the last status passed to setStatus, which broadcastError reads; it is volatile
	 * because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Only ever set to true, in onStartCommand, so once CANCEL arrives, any later LOAD or EXPAND
	 * that this instance handles also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio337641_PlaylistManager() {
		super("Audio337641_PlaylistManager");
		// This value stays in memory only; nothing is written to preferences until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. Cancel returns
	 * without setting a status, so it stays LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		// This local shadows the field and reaches the field and preferences only through the
		// setStatus at the end, so each early return sets its own status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Time is taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled()) {
					return null;
				}
				if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loadTask.timestamp;
				// With the default maxAgeMS of 86,400,000, a file stamped 25 hours ago has age
				// 90,000,000, which is STALE; a negative age (a timestamp after now) is stale too,
				// and a maxAgeMS of 0 or less turns the check off.
				if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is read only after the age check passes, so a stale file is not
				// parsed.
				playlist = loadTask.readPlaylist(this);
				status = PlaylistStatus.FRESH;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared loadTask field so a CANCEL can flag it; onDestroy leaves it alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// The exception falls through to ERROR_SAVING and the error broadcast below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so the static helpers can read it through any Context; commit writes
		// synchronously, so the new value is stored before the caller sends its broadcast.
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337641.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first, and every caller in this
		// class does.
		broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337641.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values come from name() in setStatus, so valueOf maps them back to the same
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running loader is flagged cancelled unless a save is under way, so a save can finish;
		// a pending or running expand is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so even a bad request shows
				// as loading until the error status replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMS = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Both the shared flag and the task states are checked because a CANCEL can
					// land during the load; expandTask may still be left over from an earlier
					// EXPAND on this instance.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getLoadedPlaylist gets the new one.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The field holds whatever loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename counts as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String originalPlaylistID = null;
				// A local snapshot keeps the expand source fixed even if setLoadedPlaylist runs
				// during the work.
				Playlist pl_original = loadedPlaylist;
				if (pl_original != null) {
					originalPlaylistID = pl_original.id;
					// Each resource ID defaults to 0, so callers must supply all four for
					// getStringArray to find the arrays.
					int sample_files_res_id = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					int sample_titles_res_id = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					int sample_descriptions_res_id = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int sample_track_types_res_id = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// A save needs the flag set and a non-empty filename; a null filename passes
					// here, and savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylistToFile = !"".equals(filename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_original.id);
						return;
					} else if (pl_original != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original's id and name, and the following
							// lines copy its description, category, author and notes, so the
							// result is the same playlist with the tracks from the four resource
							// arrays added.
							expandTask = new Playlist.PlaylistBuilder(pl_original.id, pl_original.name);
							if (expandTask != null) {
								String[] sample_files_array = res.getStringArray(sample_files_res_id);
								String[] sample_titles_array = res.getStringArray(sample_titles_res_id);
								String[] sample_descriptions_array = res.getStringArray(sample_descriptions_res_id);
								String[] sample_track_types_array = res.getStringArray(sample_track_types_res_id);
								expandTask.description = pl_original.description;
								expandTask.category = pl_original.category;
								expandTask.author = pl_original.author;
								expandTask.notes = pl_original.notes;
								playlist = expandTask.addTracks(sample_files_array, sample_titles_array, sample_descriptions_array, sample_track_types_array).build();
							}
						}
					}
					// The builder can be cancelled from the main thread during addTracks or build.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
						return;
					}
					if (playlist != null) {
						// EXPANDED is set before the broadcast, and an optional save afterwards
						// moves the status on to SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original in the static field
							// before receivers are told.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylistToFile) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				} else {
					// There was no loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The static playlist may be null if nothing has been loaded or expanded, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand handles this
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// bypass the queue to handle cancel action immediately
		if (intent != null && "com.pelberix.soundeffects.Audio337641.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				// Sets the loader state directly, as onDestroy does; the intent is still passed to
				// super below, so it is queued as well, and onHandleIntent ignores it.
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
