/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A successfully loaded or
 * expanded playlist goes into the static currentPlaylist. EXPAND and SAVE then read that field, so
 * they need a prior LOAD or a setCurrentPlaylist call. Each step records its PlaylistStatus in a
 * field and in private SharedPreferences, which lets the static isLoading, isSaving and
 * isExpanding checks read it from any context. A CANCEL intent takes effect in onStartCommand on
 * the main thread, where it sets a flag and cancels the current loader or builder.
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

public class Audio337628_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives a single service instance and other classes in the package
     * can read it through getCurrentPlaylist. Written by setCurrentPlaylist and after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it. Load and save each assign a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set during EXPAND and kept afterwards, so a later LOAD in the same instance also checks it
     * for cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status, kept in step with the stored preference by setStatus.
     * broadcastError and onDestroy read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent. Both the LOAD and the EXPAND paths check it.
     */
    private volatile boolean cancelled;
    
    public Audio337628_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Audio337628_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error. On cancel the status
     * is left unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        
        try
        {
            // Taken before load, so the time spent reading the file does not add to its measured
            // age.
            final long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // Checked right after load, so a cancel or failure is reported before the age test and
            // the read.
            if (loader.isCancelled()) return null;
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            
            // With the default maxAge of 86,400,000 ms, a file stamped two hours before
            // currentTime has fileAge 7,200,000 and passes, while one stamped 25 hours earlier
            // gives 90,000,000 and is STALE. A timestamp later than currentTime gives a negative
            // age and is also STALE. A maxAge of zero or less turns the age test off.
            final long fileAge = currentTime - loader.timestamp;
            if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge)))
            {
                // If the file is too old, it should be considered "stale" and
                // not loaded
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.readPlaylist(this);
            // FRESH is written only once readPlaylist has returned.
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the next one to keep NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves through a new loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * file name. A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and
     * an error broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                		"com.pelberix.soundeffects.Audio337628." +
                		"PlaylistManager" +
                		".broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The key equals EXTRA_FILENAME, so receivers can read it with that constant.
                broadcastIntent.putExtra(
                		"com.pelberix.soundeffects.PlaylistManager" +
                		".extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after a caught IOException. The success path
        // returns before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The preference file name must stay identical to the one in getStatus, which builds the same
     * string from different pieces. commit writes synchronously, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
				"com.pelberix.soundeffects.Audio337628." +
				"PlaylistManager",
				Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * Puts the current status field into the STATUS extra, so callers must call setStatus first.
     * The filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.Audio337628." +
        		"PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
        		"com.pelberix.soundeffects.PlaylistManager.extra." +
        				"STATUS",
        		status.name());
        if (filename != null) {
        	intent.putExtra(
        			"com.pelberix.soundeffects.PlaylistManager.extra." +
        					"FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
            		"com.pelberix.soundeffects.PlaylistManager.extra." +
            				"PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * These static checks read the stored preference, not the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
    	return (PlaylistStatus.EXPANDING == getStatus(context));
    }
    
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.LOADING == status)
    	    || (PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.SAVING == status)
    	|| (PlaylistStatus.EXPANDING == status);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(
				"com.pelberix.soundeffects.Audio337628" +
				".PlaylistManager",
				Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		result = PlaylistStatus.valueOf(
        				prefs.getString(
        						"STATUS",
        						PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return result;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * A loader is left alone while the status is SAVING. Otherwise a pending or running loader is
     * marked CANCELLED. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. A null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio337628_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Recorded before validation, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                		EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (1000 x 60 x 60 x 24, one day) when the extra is
                // absent.
                final long maxAge = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L);
                
                // A missing name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Load the playlist
                final Playlist playlist =
                    loadPlaylist(filename, maxAge);
                
                // Checked after loading because a CANCEL can arrive on the main thread at any
                // point during loadPlaylist. An expander cancelled during an earlier EXPAND also
                // counts here.
                if (cancelled ||
                		(loader != null) && loader.isCancelled() ||
                		(expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // The STATUS extra carries whatever status loadPlaylist left, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                if (playlist == null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                    		"com.pelberix.soundeffects.Audio337628." +
                    		"PlaylistManager" +
                    		".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                    		"com.pelberix.soundeffects." +
                    		"PlaylistManager" +
                    		".extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                    		"com.pelberix.soundeffects." +
                    		"PlaylistManager" +
                    		".extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                
                if (playlist == null)
                {
                    return;
                }
                
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                		"com.pelberix.soundeffects.Audio337628." +
                			"PlaylistManager" +
                			".broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so receivers that call getCurrentPlaylist
                // see the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(
                		"com.pelberix.soundeffects.PlaylistManager" +
                		".extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);
            }
            else if (Audio337628_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so the later steps use this one playlist even if the static
                // field is reassigned meanwhile.
                final Playlist origPlaylist = currentPlaylist;
                
                if (origPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Get the playlist ID
                final String playlistId = origPlaylist.id;
                
                // Get the resource IDs
                final int filesResID = intent.getIntExtra(
                		Audio337628_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(
                		Audio337628_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(
                		Audio337628_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                		0);
                final int trackTypesResID = intent.getIntExtra(
                		Audio337628_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        0);
                final String filename = intent.getStringExtra(
                		EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty name blocks the flag. A null name with the flag set reaches
                // savePlaylist, which reports ERROR_SAVING.
                if (!"".equals(filename))
                {
                	saveAfterExpanding = intent.getBooleanExtra(
                			Audio337628_PlaylistManager
                			.EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                
                // Expand the playlist
                Playlist playlist = null;
                // Catches a CANCEL that arrived before any building started.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
    	                // Stored in the field before building, so onStartCommand and onDestroy can
    	                // cancel it while tracks are added.
    	                expander = new Playlist.PlaylistBuilder(
    	                		origPlaylist.id,
                                origPlaylist.name);
    	                final Playlist.PlaylistBuilder theBuilder =
    	                        expander;
    	                if (theBuilder != null)
    	                {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(
                            		descriptionsResID);
                            final String[] trackTypesStrings = res.getStringArray(
                            		trackTypesResID);
    	                    // Name, category, description and options come from the source
    	                    // playlist. Only the tracks come from the four resource arrays.
    	                    theBuilder.name = origPlaylist.name;
    	                    theBuilder.category = origPlaylist.category;
    	                    theBuilder.description = origPlaylist.description;
    	                    theBuilder.options = origPlaylist.options;
    	                    playlist = theBuilder.addTracks(
                                files, titles, descriptions, trackTypesStrings)
                                .build();
    	                }
    				}
                }
                // Checked after building because cancel() may have been called from the main
                // thread during addTracks or build.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    // EXPANDED is set and broadcast before any save, so when a save follows, the
                    // final status is SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                        		"com.pelberix.soundeffects." +
                        		"Audio337628.PlaylistManager" +
                        		".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, as in the load path.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                        		"com.pelberix.soundeffects." +
                        		"PlaylistManager" +
                        		".extra.PLAYLIST_ID",
                                playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio337628_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves the current static playlist. When nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Audio337628_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for every start, before the intent is queued, so a CANCEL takes
     * effect while onHandleIntent is still busy with an earlier intent. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                			Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // Leads to onDestroy, which cancels a pending or running expander and, unless a
                // save is under way, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Key shared by the incoming LOAD, EXPAND and SAVE intents and by the outgoing broadcasts.
     * Extra keys use the PlaylistManager prefix, while action names also contain Audio337628.
     */
    public final static String EXTRA_FILENAME =
            "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    
    public final static String ACTION_LOAD =
            "com.pelberix.soundeffects.Audio337628" +
            ".PlaylistManager" +
            ".action.LOAD";
    
    /**
     * A long in milliseconds. Zero or less disables the age check.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS";
    
    public final static String ACTION_EXPAND =
            "com.pelberix.soundeffects.Audio337628" +
            ".PlaylistManager" +
            ".action.EXPAND";
    
    /**
     * This and the next three keys name string-array resource IDs for the files, titles,
     * descriptions and track types added during EXPAND.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.FILES_RES_ID";
    
    public final static String EXTRA_TITLES_RES_ID =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    
    /**
     * Ignored when FILENAME is empty.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelberix.soundeffects.PlaylistManager" +
            ".extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE =
            "com.pelberix.soundeffects.Audio337628" +
            ".PlaylistManager" +
            ".action.SAVE";

    /**
     * Acted on in onStartCommand. It does nothing once it reaches onHandleIntent.
     */
    public static final String ACTION_CANCEL =
            "com.pelberix.soundeffects.Audio337628" +
            ".PlaylistManager" +
            ".action.CANCEL";
}
