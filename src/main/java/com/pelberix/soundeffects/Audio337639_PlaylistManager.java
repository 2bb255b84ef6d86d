/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent and reporting each outcome with a
 * broadcast. Every step records its PlaylistStatus both in the volatile field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any ContextWrapper without a service instance. The last loaded or expanded Playlist is held in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first for
 * those to have input. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * sets the cancelled flag and cancels the current loader or builder while the worker may still be
 * running.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337639_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so any LOAD or EXPAND this
	 * instance handles afterwards reports a cancel.
	 */
	private volatile boolean			cancelled;
	/**
	 * Kept in a field so the main thread can cancel the current loader; each load or save replaces
	 * it.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistBuilder	playlistExpander;
	
	
	/**
	 * @see IntentService#IntentService(String)
	 */
	public Audio337639_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio337639_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IO error, and sets a
	 * status for each case except cancel, which the caller handles; only a full read returns a
	 * playlist and sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) return playlist;
		
		try {
			// Age is measured from before load() runs.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			// A silent failure gives ERROR_LOADING; a cancel leaves the status to the caller.
			if (!this.playlistLoader.isCancelled() && this.playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) return playlist;
			
			// Check the max age of the file on disk.
			long timePassed = now - this.playlistLoader.timestamp;
			// A max age of zero or less turns the age check off.
			if (maxAgeMillis > 0) {
				// With the default 86,400,000 ms and a file stamped 90,000,000 ms ago, timePassed
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative timePassed and is also STALE.
				if (timePassed < 0 || timePassed > maxAgeMillis) {
					// Too old to use.   Fail.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = this.playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename fails before any file work; otherwise a new loader
	 * wraps the playlist and writes it, and success is announced with PLAYLIST_SAVED carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (     playlist == null
				|| filename == null
				|| "".equals(filename)) {
			// Fail.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing because onDestroy skips cancelling the loader while this
		// status is set, which keeps a shutdown from interrupting the write.
		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) return;

		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.pelberix.soundeffects.Audio337639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, here the worker, so the stored value is
	 * in place before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Persist the status in shared prefs under "STATUS".
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337639.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelberix.soundeffects.Audio337639.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored value goes through valueOf, so it
	 * must be the name of a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status from shared prefs under "STATUS".
		SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337639.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load is cancelled, by
		// setting its state directly.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so a CANCEL reaches the running work
	 * only through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ("com.pelberix.soundeffects.Audio337639.PlaylistManager.action.LOAD".equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			// Default max age is 86,400,000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
    		if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
    		}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel wins over a result: the flag, a cancelled loader or a cancelled builder all
			// give CANCELLED_LOADING, even when a playlist was read, and currentPlaylist is left
			// as it was.
			if (this.cancelled || !(this.playlistLoader == null || !this.playlistLoader.isCancelled())
					|| !(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					// Announce the loaded playlist.
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelberix.soundeffects.Audio337639.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist; // Promote the new loaded Playlist.
					broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else {
				// Tell the UI that the file couldn't be loaded.
				Intent broadcast = new Intent();
				broadcast.setAction("com.pelberix.soundeffects.Audio337639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		}
		else if ("com.pelberix.soundeffects.Audio337639.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Wrap the source playlist in an expanding playlist.
			Playlist playlistToExpand = currentPlaylist;
			// Without a current playlist there is nothing to expand.
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			// A missing resource-id extra leaves its id at 0.
			int filesId = 0;
			int titlesId = 0;
			int descriptionsId = 0;
			int trackTypesId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			Playlist expandedPlaylist = null;
			if (intent != null) {
				filesId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
			}
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) {
				// Get resources.
				Resources res = getResources();
				if (res != null) {
					// The builder goes into the field before addTracks and build run, so a CANCEL
					// on the main thread can reach it mid-build.
					this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						// Carries the source playlist's images, artist, description and category
						// over to the expanded one.
						this.playlistExpander.imageResIds = playlistToExpand.imageResIds;
						this.playlistExpander.artist = playlistToExpand.artist;
						this.playlistExpander.description = playlistToExpand.description;
						this.playlistExpander.category = playlistToExpand.category;
						expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check for errors.
			// If the expansion was cancelled, RETURN EARLY.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Broadcast the expanded Playlist.
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelberix.soundeffects.Audio337639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;// Promote the new expanded Playlist.
					broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(broadcast);
				}
				// If the caller asked for it, save after expanding.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else {
				// Reached when no playlist was built, for example when getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.pelberix.soundeffects.Audio337639.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current at this moment; null makes savePlaylist report
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;

			// Open up the file and write it.
			savePlaylist(playlist, filename);
		}
		else if ("com.pelberix.soundeffects.Audio337639.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
	 * waiting behind running work; super still queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.pelberix.soundeffects.Audio337639.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Stop the background work.
			this.cancelled = true;
			if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null) this.playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
