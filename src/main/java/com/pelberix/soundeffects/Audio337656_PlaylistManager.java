/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent picks a branch by action. Load reads a
 * file through Playlist.PlaylistLoader and rejects stale files. Expand appends tracks from
 * string-array resources to the current playlist through Playlist.PlaylistBuilder and can then
 * save it. Save writes the current playlist. The static currentPlaylist passes the playlist
 * between these steps and other code. Each step records a PlaylistStatus in a field and in private
 * shared preferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any context, and cancel requests handled on the main thread flag the active loader or builder.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * {@link IntentService} subclass for handling playlist requests (loading, expanding, saving).
 * A service handles one intent at a time, so all requests are queued up and processed in order.
 * The cancel action or {@link #onDestroy} stops running requests.
 */

public class Audio337656_PlaylistManager extends IntentService 
{
    
    /**
     * Set by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
     * worker thread; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last written by setStatus; broadcastError and the NOT_LOADED broadcast read
     * this copy instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the running expand, kept in a field so a cancel can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
        
    // Last playlist that was loaded or expanded, or set through setCurrentPlaylist.
    private static Playlist currentPlaylist;

    /**
     * Private preferences file holding the status under preferencesKeyStatus, which lets the
     * static queries read state without a service instance.
     */
    private static final String preferencesName = "com.pelberix.soundeffects.Audio337656.PlaylistManager";
    private static final String preferencesKeyStatus = "STATUS";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand so it
     * does not wait behind queued work.
     */
    private static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry
     * EXTRA_STATUS with the status name.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Staleness limit for loads in milliseconds; it defaults to one day when absent, and zero or
     * less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand request's filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            
    /**
     * Static, so the playlist stays available to other classes in the package after a service
     * instance is destroyed.
     */
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    /**
     * Chooses the playlist that a later ACTION_EXPAND or ACTION_SAVE works on, since both read
     * currentPlaylist and not an extra.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) 
    {
        Audio337656_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    //--------------------------------------------------------------------------------------------//
    // Section: Static Helper Methods
    //--------------------------------------------------------------------------------------------//

    /**
     * Helper that returns {@code true} if an asynchronous task to load or expand a playlist of
     * media files is currently running.
     */
                
    static boolean isLoading(ContextWrapper context) 
    {
        // Reads the stored status, not the field, so it works with any context even when no
        // service instance exists.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;            
    }

    /**
     * Helper that returns {@code true} if an asynchronous task to save a playlist of media files 
     * is currently running, or if an asynchronous "expand & save" procedure is in progress (that
     * is, constructing a playlist and saving it).
     */
            
    static boolean isSaving(ContextWrapper context) 
    {
        // EXPANDING counts as saving here, so any running expand reports true, whether or not a
        // save was requested.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper that returns {@code true} if an asynchronous task to expand a list of media files is
     * currently running. 
     */
    
    static boolean isExpanding(ContextWrapper context) 
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
                
    //--------------------------------------------------------------------------------------------//
    // Section: Private Helper Methods
    //--------------------------------------------------------------------------------------------//
    
    // Helper method: updates the service status and stores it in the shared preferences.
    
    private void setStatus(PlaylistStatus status) 
    {
        // The field is set first so broadcasts sent later on this thread see the new value; the
        // preference write lets the static helpers see it.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) 
            {
                editor.putString(preferencesKeyStatus, status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new status.
                editor.commit();
            }
        }
    }
    
    // Helper method: gets the current service status from the shared preferences. 
    
    private static PlaylistStatus getStatus(ContextWrapper context) 
    {
        // Stays UNKNOWN when there are no preferences or no status has been stored yet, such as
        // before the first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
      
        if (preferences != null && preferences.contains(preferencesKeyStatus)) 
        {
            String statusName = preferences.getString(preferencesKeyStatus, PlaylistStatus.UNKNOWN.name());
            // The stored string is written by setStatus as status.name(), which valueOf maps back
            // to the enum constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
            
    // Helper method: broadcasts an error message to interested receivers.
           
    private void broadcastError(String sourceFile, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from the status at send time, such as CANCELLED_LOADING
        // or ERROR_SAVING, which callers set just before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments leave their extras out, so receivers must check whether the filename or
        // id is present.
        if (sourceFile != null) 
            intent.putExtra(EXTRA_FILENAME, sourceFile);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    
    // Helper method: loads a new playlist from a source file.
    
    private Playlist loadPlaylist(String sourceFile, long staleAfterMillis) 
    {        
        // Returns null for every outcome except a fresh, successful load; the reason stays in
        // status.
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

        // Stored in the field so a cancel arriving on the main thread can reach this loader while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {    
            try 
            {                
                // Taken before load, so the age is measured from the start of the request and not
                // from the end of reading.
                long now = System.currentTimeMillis();
                
                loader.load(this, sourceFile);
    
                // A cancel returns null and leaves the status as the caller set it; a failure
                // sets ERROR_LOADING. The caller detects a cancel by calling loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) // playlist loading was cancelled or failed
                {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                                       
                // Example: with the default limit of 86,400,000 ms and a file timestamp 90,000,000
                // ms before now, age is above the limit and the playlist is STALE; a negative age,
                // from a timestamp after now, is also stale.
                long age = now - loader.timestamp;
                // A staleAfterMillis of zero or less turns the check off entirely.
                boolean isStale = staleAfterMillis > 0 && (age < 0 || age > staleAfterMillis);
                
                if (isStale) // file is older than allowed, or dated in the future
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                            
                // Reached only when the load succeeded and the file is fresh enough.
                playlist = loader.readPlaylist(this);                
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } 
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file is reported as NOT_FOUND so receivers can tell it from a read
                // error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
                
            // Reached only through a catch, since every path inside the try returns.
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    // Helper method: saves a playlist to a new file.
           
    private void savePlaylist(Playlist playlist, String targetFile) 
    {
        // A missing playlist or a null or empty target fails at once, before any loader is
        // created.
        if (playlist == null || targetFile == null || targetFile.equals("")) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFile, null);
        }
        else
        {
            // While the status is SAVING, onDestroy leaves the loader running, so the write is not
            // cut off.
            setStatus(PlaylistStatus.SAVING);
                        
            // Wraps the playlist in a new loader that replaces the field, so a later cancel
            // targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try 
                {            
                    loader.save(this, targetFile);
                    // SAVED is set before the broadcast, so receivers that call isSaving get
                    // false.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, targetFile);
                    sendBroadcast(intent);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(targetFile, null);
                }
            }
        }
    }
 
    //--------------------------------------------------------------------------------------------//
    // Section: Constructors
    //--------------------------------------------------------------------------------------------//
    
    public Audio337656_PlaylistManager() 
    {
        // Name of the worker thread that IntentService creates.
        super("Audio337656_PlaylistManager");
    }
    
    //--------------------------------------------------------------------------------------------//
    // Overrides: IntentService                                                           //
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() 
    {
        // Loading is cancelled only when it is running or pending and no save is in progress, so
        // shutdown does not interrupt a file write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {            
            // Sets the loader's state directly; loadPlaylist checks isCancelled once load returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can act
        // while onHandleIntent is busy on the worker thread.
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                // The load and expand branches read this flag and report a CANCELLED status
                // instead of a result.
                cancelled = true;
                
                // Cancel any expansion or loading that is going on

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which again cancels any loader or builder that is
                // still running.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }  
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // Android can pass a null intent when it restarts the service, and then there is nothing
        // to do.
        if (intent == null) return;
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) 
        {
            // Set before the filename is checked, so isLoading reports true at once.
            setStatus(PlaylistStatus.LOADING);
            
            String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
            // The default limit is one day, which converts to 86,400,000 ms.
            long staleAfterMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            if (sourceFile != null && !sourceFile.equals("")) 
            {
                Playlist result = loadPlaylist(sourceFile, staleAfterMillis);
                // The cancelled flag or a cancelled loader or builder wins over any result, even a
                // playlist that loaded.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFile, null);
                    return;
                }
                    
                if (result != null)
                {
                    if (result != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
                        // Only a fresh, successful load replaces currentPlaylist; any other
                        // outcome keeps the previous playlist.
                        currentPlaylist = result;
                        
                        broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Sent for stale, missing or unreadable files; ACTION_PLAYLIST_ERROR is used
                    // instead for bad requests and cancels.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The status tells receivers why loading ended: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                    sendBroadcast(broadcast);
                }
            } 
            else 
            {
                // A null or empty filename counts as an error without any file access.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(sourceFile, null);
            }
        } 
        else if (ACTION_EXPAND.equals(action)) 
        {
            // Extract parameters
            
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expands whichever playlist is current, whether it came from a load, an earlier
            // expand or setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Read now so the error broadcasts below can name the playlist.
            String playlistId = playlist.id;
            
            // Resource arrays with the entries to add
            
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Resource ids of the four string arrays passed to addTracks, read from the request
            // extras with 0 when absent.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            // Target file where to store the expanded playlist
            
            String targetFile = intent.getStringExtra(EXTRA_FILENAME);
            
            // A null targetFile passes this test, so a save request with no filename reaches
            // savePlaylist, which sets ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(targetFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                                
            // Expand the current playlist by adding passed file names, titles, descriptions and
            // track types.
            
            Playlist newPlaylist;

            // A cancel that arrived before building starts ends the request here, before any
            // resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            }
            else if (playlist != null) 
            {
                Resources resources = getResources();
                if (resources != null)
                {        
                    // Now add the additional audio items provided by the resource strings.
                    
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Carries the source playlist's timestamps, source file and item count
                        // into the builder before the new tracks are added.
                        expander.timestamp = playlist.timestamp;
                        expander.lastUpdated = playlist.lastUpdated;
                        expander.sourceFile = playlist.sourceFile;
                        expander.itemCount = playlist.itemCount;
                                                        
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else
                        newPlaylist = null;
                }              
                else
                    newPlaylist = null;
            } 
            else
                newPlaylist = null;
            
            // Checked after build, so a cancel that arrives during addTracks throws away the
            // result.
            if (expander != null && expander.isCancelled()) // component received cancel request
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
    
            if (newPlaylist != null) 
            {                
                // EXPANDED is stored first; when a save follows, savePlaylist changes it to
                // SAVING, then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                                
                if (newPlaylist != null) 
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the optional save, so the save and later ACTION_SAVE
                    // requests use the expanded playlist.
                    currentPlaylist = newPlaylist;                    
                    
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    sendBroadcast(broadcast);
                }
                
                if (saveAfterExpanding) 
                {
                    savePlaylist(newPlaylist, targetFile);
                }
            } 
            else 
            {
                // Reached when no Resources object or builder was available.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } 
        else if (ACTION_SAVE.equals(action)) 
        {
            // Set even for an invalid request; savePlaylist then changes it to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            // Extract parameters. Obtain directly from the static variable the playlist to
            // be saved.
            
            Playlist playlist = currentPlaylist;
            String targetFile = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, targetFile);
        } 
        else if (ACTION_CANCEL.equals(action)) 
        {
            // Processed directly by onStartCommand
        }        
    }
}
