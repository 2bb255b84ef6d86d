/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can save it, and SAVE writes the current playlist to a file. Each outcome goes out
 * as a broadcast carrying the filename, playlist id or status. The loaded or expanded playlist
 * lives in the static currentPlaylist, which EXPAND and SAVE read, so one of them or
 * setCurrentPlaylist must set it first. Every status is also written to private shared
 * preferences, so the static is* queries can read it without a service instance.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337636_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance, which is destroyed once its queue empties.
	 */
	private static Playlist						currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader		playlistFile = null;
	private volatile Playlist.PlaylistBuilder		playlistExpander = null;
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL sets this, and it starts false for each new service instance.
	 */
	private volatile boolean						cancelled = false;
	
	public Audio337636_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio337636_PlaylistManager");
	}
	
	/* Method for use by other classes to get the currently loaded or expanded Playlist.
	 * Use with caution as it may be out of date or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* Load a playlist given its filename.
	 *  
	 * Returns null if the file doesn't exist or can't be read. Also returns null if the playlist has expired according to the given maximum age of maxAgeMillis since it was saved.
	 */ 
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {		
		
		Playlist playlistRead = null;
		
		// Kept in the field rather than a local so CANCEL or onDestroy can mark it cancelled while
		// load runs.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
		
				// Taken before load, so the time spent reading is not counted in the age.
				final long now = System.currentTimeMillis();
			
				playlistFile.load(this, playlistFilename);
			
				// If open was cancelled, the status is left as the caller set it; if it failed
				// without throwing, it becomes ERROR_LOADING. Either way null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				
					final long playlistAge = now - playlistFile.timestamp;
					// && binds before ||, so a non-positive maxAgeMillis skips the check; with the
					// default 86400000, a file saved 3600000 ms ago is FRESH, and one saved
					// 90000000 ms ago or stamped in the future is STALE.
					if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
							playlistRead = playlistFile.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlistRead;
	}

	/* Method for use by other classes to set the currently loaded or expanded Playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* Save a playlist given its filename.
	 */ 
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent(); 
				intent.setAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename); 
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.Audio337636.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field for its extra, so callers set the error status before calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistExpanderID) {
		Intent intent = new Intent(); 
		intent.setAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.ERROR"); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null)
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
		if (playlistExpanderID != null)
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistExpanderID);
		sendBroadcast(intent);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving too, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * With no STATUS key stored yet the result is UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelberix.soundeffects.Audio337636.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		
		return status;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	} 

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so onDestroy does not cut off a write; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			// Absent the extra, a playlist may be at most 86400000 ms, one day, old.
			final long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// Cancellation from CANCEL, the loader or the expander all lead to CANCELLED_LOADING,
			// even if a playlist was read.
			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent(); 
						loadedIntent.setAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_LOADED");  
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);   
						// currentPlaylist changes only when a load succeeds.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent(); 
					notLoadedIntent.setAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");  
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
					// Carries NOT_FOUND, STALE or ERROR_LOADING.
					notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename); 
					sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			}
		} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist newPlaylist;
			// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
			// mid-expansion.
			final Playlist expandingPlaylist = currentPlaylist;
			if (expandingPlaylist != null) {
				final String currentPlaylistID = expandingPlaylist.id;
				// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
				// an id with no resource, so callers pass all four.
				final int filesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistExpandFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null one passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistExpandFilename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					newPlaylist = null;
					return;
				} else if (expandingPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Expand the playlist using the string arrays given by their resource ids.
						playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
						if (playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(filesResID);
							final String[] titlesArray = resources.getStringArray(titlesResID);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResID);
							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.description = expandingPlaylist.description;
							expander.category = expandingPlaylist.category;
							expander.author = expandingPlaylist.author;
							expander.artwork = expandingPlaylist.artwork;
							newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						} else 
							newPlaylist = null;
					} else 
						newPlaylist = null;
				} else
					newPlaylist = null;
				// A cancel during addTracks or build is checked before success is reported, so a
				// cancelled result never replaces currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						final Intent expandIntent = new Intent(); 
						expandIntent.setAction("com.pelberix.soundeffects.Audio337636.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);  
						currentPlaylist = newPlaylist;
						expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(expandIntent);
					}
					// Saving runs after the expand broadcast, so PLAYLIST_EXPANDED is sent before
					// PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, playlistExpandFilename); 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
			} else {
				// Without a current playlist there is nothing to expand, so the error carries no
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, playlistFilename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread because onHandleIntent would see it only
			// after the running job ends.
			if ("com.pelberix.soundeffects.Audio337636.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) 
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues CANCEL, and onHandleIntent matches it to no action.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
