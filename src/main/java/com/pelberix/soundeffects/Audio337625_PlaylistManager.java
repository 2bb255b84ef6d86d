/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. A CANCEL request is handled
 * earlier, in onStartCommand on the calling thread, by setting flags that the worker checks after
 * each step. The static current playlist is the state the requests share: LOAD replaces it, EXPAND
 * reads it and replaces it, and SAVE writes it out. EXPAND and SAVE therefore need an earlier
 * LOAD, EXPAND or setCurrentPlaylist. Each status change goes both to a field and to shared
 * preferences, which the static queries read from any context.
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
 * An IntentService that loads, expands and saves playlists.
 * Results are reported through broadcasts, and the current status is kept
 * in a shared preferences file so that other components can query it.
 */
public class Audio337625_PlaylistManager extends IntentService {

	/**
	 * Replaced on each load or save. onStartCommand and onDestroy mark it CANCELLED from another
	 * thread, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Created anew for each EXPAND, and cancelled from onStartCommand or onDestroy while it is
	 * pending or running.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist outlives the service instance that loaded it and is visible to
	 * getCurrentPlaylist from other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the status setStatus last wrote. Error and not-loaded broadcasts copy it into the
	 * STATUS extra, so it must be set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets it, and nothing here sets it back to false. The LOAD and EXPAND
	 * branches check it.
	 */
	private volatile boolean cancelled;


	/**
	 * Action strings must match the ones callers put in the request Intent and the ones receivers
	 * filter on. FILENAME is used both in requests and in broadcasts.
	 */
	static final String
			//  Playlist actions
			PLAYLIST_MANAGER_ACTION_LOAD = "com.pelberix.soundeffects.Audio337625.PlaylistManager.action.LOAD"
			,PLAYLIST_MANAGER_ACTION_EXPAND = "com.pelberix.soundeffects.Audio337625.PlaylistManager.action.EXPAND"
			,PLAYLIST_MANAGER_ACTION_SAVE = "com.pelberix.soundeffects.Audio337625.PlaylistManager.action.SAVE"
			,PLAYLIST_MANAGER_ACTION_CANCEL = "com.pelberix.soundeffects.Audio337625.PlaylistManager.action.CANCEL"

			// Extras
			,PLAYLIST_MANAGER_EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS"
			,PLAYLIST_MANAGER_EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME"
			,PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID"
			,PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID"
			,PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID"
			,PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
			,PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID"
			,PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS"
			,PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING"

			// Broadcast events
			,PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_LOADED"
			,PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			,PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_SAVED"
			,PLAYLIST_MANAGER_BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.ERROR"
			,PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"


			// shared preferences holding the current status
			,PLAYLIST_MANAGER_STATUS_PREFS = "com.pelberix.soundeffects.Audio337625.PlaylistManager"
			,PLAYLIST_MANAGER_STATUS_KEY = "STATUS"
			;


	public Audio337625_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio337625_PlaylistManager");
	}

	/**
	 * Returns the playlist last loaded or expanded, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }




	/**
	 * Loads the playlist stored under the given file name.
	 * Returns null if it could not be read, or if it is older than maxAgeMillis
	 * when maxAgeMillis is positive.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stays null on every failure path, so null is the only failure signal onHandleIntent
		// receives.
		Playlist loaded = null;

		// Kept in the field rather than a local so that a CANCEL arriving mid-load can reach it.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) return loaded;

		try {
			// Taken before the load, so the time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			playlistStorage.load(Audio337625_PlaylistManager.this, fileName);

			// A cancelled load returns null and leaves the status unchanged. A failed one returns
			// null with ERROR_LOADING.
			if(playlistStorage.isCancelled()) return loaded;
			if(playlistStorage.hasFailed()) {
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				return loaded;
			}

			// reject the stored copy if it is too old
			long ageMs = now - playlistStorage.timestamp;
			// With the default maxAgeMillis of 86400000, a copy stamped 90000000 ms before now
			// gives ageMs 90000000 and is STALE. A timestamp in the future makes ageMs negative
			// and is also STALE. A maxAgeMillis of 0 or less turns the age check off.
			if (maxAgeMillis > 0
			&& (ageMs < 0 || ageMs > maxAgeMillis)) {
				status = PlaylistStatus.STALE;
				setStatus(status);
				return loaded;
			}
			// The playlist is read only after the age check passes, so a STALE copy is never
			// parsed.
			loaded = playlistStorage.readPlaylist(Audio337625_PlaylistManager.this);
			status = PlaylistStatus.FRESH;
			setStatus(status);
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return loaded;
	}


	/**
	 * Lets other components supply the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the file name. On bad input or an
	 * IOException, it sets ERROR_SAVING and sends the error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name gives ERROR_SAVING. If the name is null, broadcastError leaves the
		// FILENAME extra out.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(status = PlaylistStatus.SAVING);
		// The loader wraps the playlist being written. onDestroy does not cancel it while the
		// status is SAVING.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) return;

		try {
			playlistStorage.save(Audio337625_PlaylistManager.this, fileName);
			setStatus(status = PlaylistStatus.SAVED);

			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);

			sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(status = PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}


	}


	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, MODE_PRIVATE);
		if (sharedPref == null) return;
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		if (prefEditor == null) return;
		// The enum name is stored and readStatus turns it back with valueOf, so renaming a
		// PlaylistStatus constant makes an already stored value throw IllegalArgumentException.
		prefEditor.putString(PLAYLIST_MANAGER_STATUS_KEY, newStatus.name());
		prefEditor.commit();
	}


	/**
	 * The STATUS extra comes from the status field. The file name and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (fileName != null) errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		if (playlistId != null) errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads shared preferences rather than the field, so any component with a context can ask,
		// even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Returns true for EXPANDING as well as LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context
	 * @return true while Playlist Manager is either SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PLAYLIST_MANAGER_STATUS_KEY)) 
			status = PlaylistStatus.valueOf(sharedPref.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	   

	   
	   
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// Skipped while SAVING, so a save in progress is not marked cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent == null) return;

		final String action = intent.getAction();

		if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {

			status = PlaylistStatus.LOADING;
			setStatus(status);

			final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours.
			final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Nothing is read for a missing or empty name. The status becomes ERROR_LOADING and
			// the error broadcast carries no file name.
			if (fileName == null || "".equals(fileName)) {
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(fileName, null);
				return;
			}


			Playlist loaded = loadPlaylist(fileName, maxAgeMillis);


			// Checked after loading finishes, so CANCELLED_LOADING replaces whatever status
			// loadPlaylist set. Since && binds tighter than ||, each isCancelled call runs only
			// when its object is non-null.
			if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(fileName, null);
				return;
			}

			if (loaded != null) {
				if (loaded != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
					// the new playlist. The status stays FRESH.
					currentPlaylist = loaded;
					playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
					sendBroadcast(playlistLoadedIntent);
				}
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
				sendBroadcast(playlistNotLoadedIntent);
			}


		} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {

			// fills the current playlist with the tracks listed in the given resource arrays
			status = PlaylistStatus.EXPANDING;
			setStatus(status);

			// Taken once, so a setCurrentPlaylist call during expansion does not change the
			// source.
			final Playlist source = currentPlaylist;
			if (source == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts below name the source playlist.
			String playlistId = source.id;

			// Each of the four ids defaults to 0. getStringArray with id 0 throws
			// Resources.NotFoundException, so callers must supply all four.
			final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// A null file name passes the emptiness test. If the flag is set, savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			Resources appResources = null;

			// Returns here, so the checks below do not run.
			if (cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, source.id);
				return;
			} else if ((appResources = getResources()) != null &&
					(playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name)) != null) {

				final String[] fileNames = appResources.getStringArray(filesResId);
				final String[] titles = appResources.getStringArray(titlesResId);
				final String[] descriptions = appResources.getStringArray(descriptionsResId);
				final String[] trackTypes = appResources.getStringArray(trackTypesResId);

				// The metadata and the id and name passed to the builder come from the source, so
				// the expanded playlist keeps the source's identity.
				playlistExpander.description = source.description;
				playlistExpander.category = source.category;
				playlistExpander.author = source.author;
				playlistExpander.source = source.source;
				
				expanded = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
			}

			// Checked after build, so a cancel that arrived during expansion throws away the
			// result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
				return;
			}

			// The status goes to EXPANDED before the optional save. The save then moves it to
			// SAVING and on to SAVED or ERROR_SAVING.
			if (expanded != null) {
				status = PlaylistStatus.EXPANDED;
				setStatus(status);

				if (expanded != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expanded;
					playlistId = currentPlaylist.id;
					playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
					sendBroadcast(playlistExpandedIntent);
				}

				if (saveAfterExpanding) savePlaylist(expanded, fileName);
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
			}

		
		} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
			status = PlaylistStatus.SAVING;
			setStatus(status);
			final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// A null current playlist or file name makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else
		
		if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is busy. stopSelf leads to onDestroy.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued here and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent,flags,startId);
	}

}
