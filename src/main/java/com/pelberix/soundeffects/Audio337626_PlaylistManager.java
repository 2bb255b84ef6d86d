/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and keeps it only if its timestamp is within a maximum age, an
 * EXPAND intent rebuilds the current playlist with tracks from four string-array resources, and a
 * SAVE intent writes the current playlist to a file. Results go out as broadcasts (loaded, not
 * loaded, expanded, saved or error) carrying the file name, playlist id or status as extras. The
 * playlist itself lives in a static field that a successful load or expand replaces and that save
 * and expand read, so SAVE and EXPAND depend on an earlier LOAD or setCurrentPlaylist. Every
 * status change is also written to SharedPreferences, so the static query helpers need only a
 * ContextWrapper and no service instance. A CANCEL intent is acted on in onStartCommand as it
 * arrives and marks the running loader or builder cancelled.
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
 * IntentService hands queued intents to one worker thread one at a time, so the load, expand and
 * save branches never overlap each other; onStartCommand and onDestroy run on the main thread
 * alongside them, which is why the fields they share are volatile.
 */
public class Audio337626_PlaylistManager
        extends IntentService
{
    /** Constants */
    private static final String PLAYLIST_ERROR = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intent actions accepted by onHandleIntent, and by onStartCommand for CANCEL.
     */
    private static final String ACTION_LOAD = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager.action.CANCEL";
    /**
     * Extra keys leave out the Audio337626 segment that the action strings have, so senders and
     * receivers must use these exact values.
     */
    private static final String EXTRA_PLAYLIST_ID = 
        "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = 
        "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = 
        "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = 
        "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check in loadPlaylist off, so any loaded playlist
     * counts as fresh.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file and key under which the PlaylistStatus name is stored.
     */
    private static final String PREFS_NAME = 
        "com.pelberix.soundeffects.Audio337626.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int, so the product does not overflow
     * before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    /** Member variables */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus, read for broadcast extras and by
     * onDestroy; the persisted copy is what the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by loading and saving, since savePlaylist replaces it; onDestroy and onStartCommand
     * cancel it through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so it outlives each service instance and other classes in the package can read it
     * after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;
    
    public Audio337626_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio337626_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * Reads the persisted status, so it answers from any component with a context even while no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isLoadingOrExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING)
        {
            isLoadingOrExpanding = true;
        }
        
        return isLoadingOrExpanding;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean isExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
        {
            isExpanding = true;
        }
        
        return isExpanding;
    }
    
    /**
     * SAVING and EXPANDING both count, since an EXPAND with the save flag ends in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isSavingOrExpanding = false;
        
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING)
        {
            isSavingOrExpanding = true;
        }
        
        return isSavingOrExpanding;
    }
    
    /**
     * Get the playlist status from sharedPreferences.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // With no stored entry the result is UNKNOWN; the getString default only matters if the
        // key disappears between contains and getString.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = 
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS))
        {
            String statusString = preferences.getString(PREFS_STATUS, 
                PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
    }
    
    /**
     * Set the playlist status and save to sharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first so a broadcast built right after this call sees the new
        // status.
        status = newStatus;
        
        SharedPreferences preferences =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so a caller polling getStatus sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure this was, for example CANCELLED_LOADING or
        // ERROR_SAVING; the file name and id extras are left out when null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left untouched, so a save in progress is not marked
        // cancelled; otherwise a pending or running load is flagged CANCELLED directly.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                        || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null
                && (expander.isPending()
                        || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any work, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                /**
                 * Load the playlist.
                 */
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name skips loading and goes straight to ERROR_LOADING
                // with an error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that loaded
                    // completely is still dropped if CANCEL arrived meanwhile; the expander is
                    // checked too because it can be left over from an earlier EXPAND.
                    if (cancelled
                            || (loader != null 
                                    && loader.isCancelled())
                            || (expander != null
                                    && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist != null)
                    {
                        // Send notice to broadcast receiver
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so a receiver calling
                            // getCurrentPlaylist finds it; the status stays as loadPlaylist set
                            // it.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(
                                EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    
                    else
                    {
                        // Send notice to broadcast receiver
                        Intent playlistNotLoadedIntent = new Intent();
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(
                            EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(
                            EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                /**
                 * Expand the playlist.
                 */
                final Playlist currentPlaylist = 
                    Audio337626_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;
                    // Missing resource ids default to 0, which is not a valid resource for
                    // getStringArray, so all four extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean reSave = false;
                    // A null file name also passes this test, because "".equals(null) is false; if
                    // the save flag is set, savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        reSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = 
                                new Playlist.PlaylistBuilder(currentPlaylist.id,
                                                             currentPlaylist.name);
                            if (expander != null)
                            {
                                String [] filesArray = 
                                    resources.getStringArray(filesResId);
                                String [] titlesArray = 
                                    resources.getStringArray(titlesResId);
                                String [] descriptionsArray = 
                                    resources.getStringArray(descriptionsResId);
                                String [] trackTypesArray = 
                                    resources.getStringArray(trackTypesResId);
                                
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expander.author = currentPlaylist.author;
                                expander.copyright = currentPlaylist.copyright;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The cancel has already been reported above.
                    }
                    
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send notice to broadcast receiver
                        if (playlist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is overwritten and an expanded broadcast is
                        // followed by a saved or error broadcast.
                        if (reSave)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                
                else
                {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            }
            
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before savePlaylist runs, so onDestroy leaves the loader alone; a
                // null current playlist or an empty file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                /**
                 * Save the playlist.
                 */
                final Playlist playlistToSave = 
                    Audio337626_PlaylistManager.getCurrentPlaylist();
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread when the intent arrives, so a CANCEL takes effect while
        // onHandleIntent is still busy with earlier work; the CANCEL intent is still passed to
        // super and queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        
        // Each load creates a fresh loader and stores it in the field so onStartCommand and
        // onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from when loading started.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed())
                {
                    /**
                     * Get the age of the playlist.
                     */
                    long ageMilliSecs = 
                        currentTimeMilliSecs - loader.timestamp;
                    if (maxAgeMilliSecs <= 0
                            || (ageMilliSecs >= 0
                                    && ageMilliSecs <= maxAgeMilliSecs))
                    {
                        // readPlaylist is called only after the age check passes, so stale data is
                        // never read.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field with one wrapping the playlist; because the status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);     
            if (loader != null)
            {
                try
                {
                    // SAVED and the PLAYLIST_SAVED broadcast follow only if save returns without
                    // throwing IOException.
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    /**
                     * Send intent to broadcast receiver.
                     */
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                
                catch (IOException e)
                {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        
        else
        {
            errorSaving = true;
        }
        
        // Invalid arguments and a failed write both end here with ERROR_SAVING and an error
        // broadcast carrying the file name, which may be null.
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
