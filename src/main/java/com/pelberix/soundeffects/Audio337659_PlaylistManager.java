/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist from four string-array resources and may
 * then save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * in a volatile field and under the STATUS key of a private shared-preferences file, so the static
 * isLoading, isExpanding and isSaving checks can read it from other components. Outcomes go out as
 * broadcasts with filename, status or playlist id extras. A loaded or expanded playlist is kept in
 * a static field, and a CANCEL intent handled in onStartCommand flags the running loader and
 * expander.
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
 * Background service that loads, expands and saves playlists and reports the outcome through
 * broadcasts. The current status is also kept in shared preferences.
 */
public class Audio337659_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. EXPAND and SAVE read it, and LOAD and EXPAND
     * replace it only on success.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These hold the loader and builder of the job in progress so onStartCommand and onDestroy,
     * which run on the main thread, can flag them as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
    public Audio337659_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio337659_PlaylistManager");
    }
    
    /**
     * Judged from the stored status rather than the instance field, so callers outside the service
     * can use it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (
            (currentStatus == PlaylistStatus.LOADING) || 
            (currentStatus == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Get the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
    	// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
    	return currentPlaylist;
    }
    
    /**
     * Load a playlist from the given file. Returns null if the file is missing, could not be
     * read, or is older than maxAgeMillisecs (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;
    	PlaylistStatus errorStatus;
    	
		// Stored in the field before loading so a CANCEL that arrives mid-load can mark this
		// loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
    		return loadedPlaylist;
    	}
    	
    	try {
    		// Taken before the load, so the age is measured from when loading began.
    		long currentTime = System.currentTimeMillis();
    		loader.load(this, filename);
    		// On cancel this returns null without changing the status, which stays LOADING, and a
    		// failure sets ERROR_LOADING. The caller's cancellation check decides what is reported.
    		if (loader.isCancelled() || loader.hasFailed()) {
    			if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return loadedPlaylist;
    		}
    		long loadedPlaylistFileTimestamp = loader.timestamp; 
    		long timespanSinceSaved = (currentTime - loadedPlaylistFileTimestamp);
    		// With the default maxAge of 86400000 ms, a file saved 25 hours ago gives a timespan
    		// of 90000000 ms and is STALE. A timestamp ahead of the clock gives a negative span
    		// and is also STALE, and a maxAge of 0 or less skips the check.
    		if ((maxAgeMillisecs > 0) 
    				&& ((timespanSinceSaved < 0) || (timespanSinceSaved > maxAgeMillisecs))) {
    			// The saved file is too old to be used.
    			setStatus(PlaylistStatus.STALE);
    			return loadedPlaylist;
    		}
    		else {
    			// The saved playlist is recent enough; load it.
    			loadedPlaylist = loader.readPlaylist(this);
    			// FRESH is set only after readPlaylist returns. If readPlaylist throws, the catch
    			// blocks set the status instead.
    			setStatus(PlaylistStatus.FRESH);
    			return loadedPlaylist;
    		}
    	}
    	catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND rather than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
    	}
    	catch (IOException ioe) {
    		ioe.printStackTrace();
    		errorStatus = PlaylistStatus.ERROR_LOADING;
    	}
    	
    	// Reached only from the catch blocks, since every other path has already returned.
    	setStatus(errorStatus);
		return loadedPlaylist;
    	
    }
    
    /**
     * Set the playlist being used in this app. Doesn't necessarily have to have been loaded
     * with loadPlaylist(...).
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio337659_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Save the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save falls through to
        // ERROR_SAVING and an error broadcast. Only a completed save returns early.
        if ((playlist != null)
                && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it. onDestroy leaves the loader running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The status is written before the broadcast, so a receiver that calls isSaving
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelberix.soundeffects.Audio337659.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError reads the field to fill its STATUS extra.
    	this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337659.PlaylistManager",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = null;
      
      if (prefs != null) {
        editor = prefs.edit();
      }
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the static getStatus readers see the new value once
        // setStatus returns.
        editor.commit();
      }
    }
    
    /**
     * Adds the filename and playlist id extras only when they are not null.
     */
    private void broadcastError(String fileName, String playListId) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.Audio337659.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", fileName);   
        }
        if (playListId != null) {
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) || 
                (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337659.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
 //  Cancel a running load, but let a running save finish.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && 
    			((loader.isPending()) || (loader.isRunning()))) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents reach this method one at a time on the worker thread, in the order they were
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337659.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                // One day in milliseconds when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation is checked before the result, so a CANCEL wins even if a playlist
                // was read, and currentPlaylist then stays unchanged.
                if (cancelled || ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist == null) {
                    // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelberix.soundeffects.Audio337659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                else {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelberix.soundeffects.Audio337659.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successfully loaded playlist replaces the shared current
                        // playlist, and the broadcast carries only the filename.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337659.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared playlist, so an earlier LOAD or setCurrentPlaylist must have
                // set it.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Captured up front so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                
                // Each resource id is 0 when its extra is missing.
                final int filesArrayResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesArrayResId = intent.getIntExtra(
                        "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (! "".equals(filename)) &&
                        intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so a CANCEL can reach it. The new
                        // playlist keeps the original id and name.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                          
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            
                            // Non-track properties are copied from the current playlist, and the
                            // tracks come only from the four arrays.
                            expander.description = playlist.description;
                            expander.sortOrder = playlist.sortOrder;
                            expander.category = playlist.category;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, 
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Cancellation takes precedence even if build() returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelberix.soundeffects.Audio337659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs in the same request, so the status moves from EXPANDED to SAVED or
                        // ERROR_SAVING and a second broadcast follows.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.pelberix.soundeffects.Audio337659.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as inside savePlaylist, so even a rejected save briefly reports
                // SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.pelberix.soundeffects.Audio337659.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // LOAD or EXPAND is still running on the worker thread.
        if (intent != null) {
            if ("com.pelberix.soundeffects.Audio337659.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
