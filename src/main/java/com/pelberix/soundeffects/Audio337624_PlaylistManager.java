/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist through a PlaylistLoader and rejects it if it is too old. EXPAND rebuilds the current
 * playlist with tracks from string-array resources through a PlaylistBuilder, and SAVE writes a
 * playlist to a file. Results pass through the static currentPlaylist field, while broadcasts
 * carry only the filename or playlist id. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so other components can poll it through isLoading, isExpanding and
 * isSaving. CANCEL is acted on in onStartCommand on the main thread, which flags the running
 * loader or builder so the worker's checks after the long call report a cancellation.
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

public class Audio337624_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives this service instance; written after a successful load or expand, read
	 * by EXPAND and SAVE, and fetched by receivers through getCurrentPlaylist after a broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces these; during SAVE the loader field holds the writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and not cleared, so once set every later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;  
	
	/**
	 * Mirrors the last value passed to setStatus and is sent as the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio337624_PlaylistManager() {
		super("Audio337624_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader field also holds the writer during SAVE, so it is left alone while saving;
		// otherwise a pending or running load is marked cancelled through its state field.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if(intent != null) {
	    	final String action = intent.getAction();
	    	// Load playlist
	    	if("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
	    		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits before
	    		// widening to long.
	    		long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;
	    		// A value of zero or less turns off the age check in loadPlaylist.
	    		long maxAgeMilliSecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMilliSecs);
	    		// A missing or empty name fails at once with ERROR_LOADING, and the error
	    		// broadcast has no FILENAME extra when the name is null.
	    		if(filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	    			return;
	    		}
	    		// Blocks on the worker thread; returns null on cancellation, failure, staleness or
	    		// a missing file, leaving the reason in status.
	    		final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    			// If it was cancelled, report it and return
	    		if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
	    		} else if(playlist != null) {
	    			if(playlist != null) {
		    			// This playlist is now the current playlist, so expansion can take place
		    			final Intent broadcast = new Intent();
		    			broadcast.setAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The static field keeps this until it is retrieved
		    			currentPlaylist = playlist;
		    			// Pass the filename in the extras
		    			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
			    		sendBroadcast(broadcast);
		    		}
	    		} else {
	    			// It failed to load the playlist
	    			final Intent broadcast = new Intent();
	    			broadcast.setAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Carries the reason left by loadPlaylist, for example STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
	    			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
	    			sendBroadcast(broadcast);
	    		}
	    		return;
	    	}
	    	// Expand playlist to the rest of the items
	    	else if("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.EXPAND".equals(action)) {
	    		// First, check preconditions and get value
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Read once into a local so the rest of the build works on a single playlist even
	    		// if the static field changes.
	    		final Playlist loadedPlaylist = currentPlaylist;
	    		if(loadedPlaylist == null) {
	        		// Nothing currently loaded to be expanded
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        		return;
	        	}
	    		final String playlistId = loadedPlaylist.id;
		    	// The four resource IDs name string arrays of files, titles, descriptions and
		    	// track types that are passed together to addTracks.
		    	int entriesFilesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
		    	int entriesTitlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	int entriesDescriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	int entriesTrackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
		    	// Check whether to automatically save the expanded playlist at the end
		    	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		Playlist expandedPlaylist = null;
	    		if(cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, loadedPlaylist.id);
	    			return;
	    		} else if(loadedPlaylist != null) {
		    		final Resources res = getResources();
		    		if(res != null) {
			    		// Keeps the loaded playlist's id and name; storing the builder in the
			    		// field lets CANCEL and onDestroy reach it during addTracks and build.
			    		builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
			    		if(builder != null) {
				    		String[] entriesFiles = res.getStringArray(entriesFilesResId);
				    		String[] entriesTitles = res.getStringArray(entriesTitlesResId);
				    		String[] entriesDescriptions = res.getStringArray(entriesDescriptionsResId);
				    		String[] entriesTrackTypes = res.getStringArray(entriesTrackTypesResId);
				    		final Playlist.PlaylistBuilder playlistBuilder = builder;
				    		playlistBuilder.imageUrl = loadedPlaylist.imageUrl;
				    		playlistBuilder.keywords = loadedPlaylist.keywords;
				    		playlistBuilder.category = loadedPlaylist.category;
				    		playlistBuilder.description = loadedPlaylist.description;
					    	expandedPlaylist = playlistBuilder.addTracks(entriesFiles, entriesTitles, entriesDescriptions, entriesTrackTypes)
					    			.build();
			    		}
		    		}
	    		}
	            // Checked after build because cancel() is called on the builder from the main
	            // thread while the build runs; a cancelled build is reported as
	            // CANCELLED_EXPANDING even if a playlist came back.
	            if (builder != null && builder.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            	return;
	            } else if(expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// The expanded playlist can be made the current playlist
	    			if(expandedPlaylist != null) {
		    			final Intent broadcast = new Intent();
		    			broadcast.setAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The static field keeps this until it is retrieved
		    			currentPlaylist = expandedPlaylist;
		    			// Expanded broadcasts identify the playlist by id instead of by filename.
		    			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    		sendBroadcast(broadcast);
	    			}
	    			// Save the expanded playlist if requested
	    			if(saveAfterExpanding) {
	    				// Runs only after the EXPANDED broadcast, so receivers see the expanded
	    				// playlist first and later a PLAYLIST_SAVED or ERROR broadcast.
	    				savePlaylist(expandedPlaylist, filename);
		    			// The PLAYLIST_SAVED broadcast will be sent once the playlist is saved
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
	    		return;
	    	}
	    	// Save playlist
	    	else if("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
	    		// Saves whatever is current; a null playlist or filename gives ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);
	    		return;
	    	}
	    	// Cancellation itself is handled in onStartCommand
	    	else if("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.CANCEL".equals(action)) {
	    		return;
	    	}
	    	
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent != null) {
	    	// onStartCommand runs on the main thread before the intent is queued, so these flags
	    	// reach a LOAD or EXPAND already running on the worker.
	    	if("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    		cancelled = true;
	    		if(loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if(builder != null) {
	    			builder.cancel();
	    		}
	    		// Once the service stops, onDestroy also cancels a loader or builder that is still
	    		// pending or running.
	    		stopSelf();
	    	}
	    }
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Puts a fresh loader in the field before loading so a CANCEL can mark it while load() blocks.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	    loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
	    if (loader != null) {
	    	try {
		    	// Taken before the load so the time spent reading does not count toward the age.
		    	long now = System.currentTimeMillis();
		    	loader.load(this, filename);
	            // A cancelled load leaves status at LOADING; onHandleIntent then reports
	            // CANCELLED_LOADING.
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	if (loader.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	        		return playlist;
	            }
		    	final long age = now - loader.timestamp;
		    	// Example: with the default 86,400,000 ms and a timestamp 25 hours old, age is
		    	// 90,000,000, so the result is STALE; a negative age, meaning a timestamp later
		    	// than now, is also treated as stale.
		    	if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
		    		setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
		    	playlist = loader.readPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Basic checks for preconditions
		if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			// Couldn't save, there is no playlist or no file name
			broadcastError(filename, null);
    		return;
		}
		// Also needed after EXPAND, where status is EXPANDED when this is called.
		setStatus(PlaylistStatus.SAVING);
		// Create the loader that writes the playlist
		loader = new Playlist.PlaylistLoader(playlist);
    	if(loader == null) {
    		return;
    	}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Now the playlist has been saved, notify of end
			final Intent broadcast = new Intent();
			broadcast.setAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Pass the filename in the extras
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
    		sendBroadcast(broadcast);
    		return;
		} catch (IOException e) {
			// Proceed to the error below
			e.printStackTrace();
		}
    	// Issues saving playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Stores the status in the field and, through commit, synchronously in SharedPreferences under
	 * STATUS, so readStatus in another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337624.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; stored values come from name() in setStatus, so
	 * valueOf maps them back to the same constant.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper cw) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.pelberix.soundeffects.Audio337624.PlaylistManager", Context.MODE_PRIVATE);
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name())) : defaultStatus;		
	}
	
}
