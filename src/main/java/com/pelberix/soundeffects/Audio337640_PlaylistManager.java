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
 * PlaylistManager is an <code>IntentService</code> that facilitates the loading, expanding
 * and saving of a {@link Playlist}. Requests can be made via {@link Intent}s with
 * distinct action parameters as well as a menagerie of additional ones depending
 * on what needs to be done.
 * <p>
 * The service can be queried to determine if it is currently running using the
 * {@link #isExpanding(ContextWrapper)}, {@link #isSaving(ContextWrapper)}, and
 * {@link #isLoading(ContextWrapper)} methods.
 * 
 */
public class Audio337640_PlaylistManager extends IntentService
{
    /**
     * Status is persisted in this preferences file so the static isLoading, isSaving and
     * isExpanding checks can read it from any context without binding to the service.
     */
    static final String PLAYLIST_MANAGER_PREFERENCES = "com.pelberix.soundeffects.Audio337640.PlaylistManager";
    
    /**
     * Actions that this <code>IntentService</code> handles.
     */
    static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.EXPAND";
    
    /**
     * Indicates if this thread has been asked to cancel.
     */
    private volatile boolean cancelled;
    
    /**
     * Maintains the current status of the thread.  This is reflected in the SharedPreference "STATUS".  Since this is a thread, 
     * care has to be taken to make sure the status is consistencyly made across threads.  So all status changes must be done via
     * the {@link #setStatus(PlaylistStatus)} method.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Used for loading the playlist from file and for saving it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Used as the thread handler when building an {@link Playlist}.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /**
     * Holds an instance of the current playlist in memory.  This is static so can be quickly
     * retrieved by other parts of the application.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns the playlist currently held in memory.
     * 
     * @return Currently loaded playlist instance.
     */
    static Playlist getCurrentPlaylist() {
     return currentPlaylist;   
    }
    
    /**
     * The system creates the service through this no-argument constructor. UNKNOWN is held only in
     * memory; nothing is written to preferences until setStatus runs.
     */
    public Audio337640_PlaylistManager() {
        super("Audio337640_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
     super.onCreate();
    }
    
    /**
     * Cancels any loader or builder that is still running.
     */
    @Override
    public void onDestroy() {
     // A loader that is saving is left running. Only a load in progress is marked CANCELLED.
     if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
         playlistBuilder.cancel();
     
     super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. A null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        String filename = null;
        
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to MAX_PERSISTENCE_TIME. A value of zero or less turns off the age
                // check in loadPlaylist.
                long maxPersistenceTimeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PERSISTENCE_TIME);
                // A null filename leaves EXTRA_FILENAME out of the error broadcast. An empty one
                // is still sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                 // This blocks the worker thread. The cancel flags are checked only afterwards
                 // because onStartCommand may set them on the main thread in the meantime.
                 playlist = loadPlaylist(filename, maxPersistenceTimeMilli);
                 // Cancellation takes precedence over a successful read, so currentPlaylist is not
                 // replaced.
                 if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(filename, null);
                 }
                 else if (playlist != null) {
                         if (playlist != null) {
                             Intent broadcast = new Intent();
                             broadcast.setAction(ACTION_PLAYLIST_LOADED);
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                             // This is assigned before the broadcast so receivers calling
                             // getCurrentPlaylist see the new playlist. The status remains FRESH,
                             // as set by loadPlaylist.
                             currentPlaylist = playlist;
                             broadcast.putExtra(EXTRA_FILENAME, filename);
                             sendBroadcast(broadcast);
                         }
                  }
                  else {
                      // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                      // ERROR_LOADING.
                      // Receivers can tell these apart through EXTRA_STATUS.
                      Intent broadcast = new Intent();
                      broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcast.putExtra(EXTRA_STATUS, status.name());
                      broadcast.putExtra(EXTRA_FILENAME, filename);
                      sendBroadcast(broadcast);
                  }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Sanity check parameters in the intent.
                Playlist original = currentPlaylist;
                // Expanding rebuilds the in-memory playlist from resource arrays. With no current
                // playlist the error carries no id.
                if (original != null) {
                    String id = original.id;
                    playlist = null;
                    boolean save = false;
                    // A missing id reads as 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    int filesListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is skipped only for an empty filename. A null filename still
                    // reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                     save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked before any builder exists. The id taken above is
                    // used for every error from this branch.
                    boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                     Resources resources = getResources();
                     if (resources != null) {
                        // Metadata is copied from the original; only the tracks come from
                        // resources. The builder is kept in a field so onStartCommand and
                        // onDestroy can cancel it.
                        playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesListId);
                            String[] titles = resources.getStringArray(titlesListId);
                            String[] descriptions = resources.getStringArray(descriptionsListId);
                            String[] trackTypes = resources.getStringArray(trackTypesListId);
                            playlistBuilder.author = original.author;
                            playlistBuilder.link = original.link;
                            playlistBuilder.description = original.description;
                            playlistBuilder.imageUrl = original.imageUrl;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                    }
                    
                    // This is checked after build returns, so a cancelled build never replaces
                    // currentPlaylist.
                    if (cancelledEarly) {
                        // The cancel error has already been broadcast above.
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                     setStatus(PlaylistStatus.EXPANDED);

                     if (playlist != null) {
                         Intent broadcast = new Intent();
                         broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         currentPlaylist = playlist;
                         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                         sendBroadcast(broadcast);
                     }
                     
                     // The save runs after the EXPANDED broadcast on the same thread. Status then
                     // moves to SAVING and ends as SAVED or ERROR_SAVING.
                     if (save) {
                         savePlaylist(playlist, filename);
                     }
                  }
                  else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, id);
                  }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Listen for the "CANCEL" command and handle it by stopping any running load or build.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or build
        // already running on the worker thread. This is why those fields are volatile.
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // There is going to be the broadcast of error messages later.
                if (playlistLoader != null)
                 playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                
                // stopSelf() without a start id stops the service even while intents are queued.
                // onDestroy then cancels any loader or builder, and queued intents are not
                // handled.
                stopSelf();
            }
        }
        
        // The super call queues the intent for onHandleIntent. A CANCEL intent is queued too and
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Uses the PlaylistLoader to load the playlist from file.
     * 
     * @param filename Filename of the file containing the playlist.
     * @param maxPersistenceTimeMilli Maximum age of the stored playlist; zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxPersistenceTimeMilli) {
        Playlist playlist = null;
        // Init the loader, run it, and see how it goes...
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio337640_PlaylistManager.this, filename);
             // open can leave the loader cancelled or failed without throwing. Null is returned;
             // a cancel leaves the status LOADING, a failure sets ERROR_LOADING.
             if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                 long age = now - playlistLoader.timestamp;
                 // A negative age means the timestamp is in the future and is treated as stale.
                 // For example, with a maximum of 86,400,000 ms, a file saved 25 hours ago has an
                 // age of 90,000,000, so the status is STALE and the result is null.
                 if (maxPersistenceTimeMilli > 0 && (age < 0 || age > maxPersistenceTimeMilli)) {
                     setStatus(PlaylistStatus.STALE);
                 }
                 else {
                  playlist = playlistLoader.readPlaylist(Audio337640_PlaylistManager.this);
                  setStatus(PlaylistStatus.FRESH);
                 }
             }
             else if (playlistLoader.hasFailed()) {
                 setStatus(PlaylistStatus.ERROR_LOADING);
             }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
             ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Hack to set the current playlist for this service.
     * 
     * @param playlist New playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
     currentPlaylist = playlist;
    }
    
    /**
     * Saves the current playlist using the {@link Playlist.PlaylistLoader} object.
     * 
     * @param playlist Current playlist to be saved.
     * @param filename Filename for the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
        // below.
        if (playlist != null &&  (filename != null && !"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a saving loader, together with the SAVING status, makes
            // onDestroy leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try {
                    playlistLoader.save(Audio337640_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    // Skips the error path below. An IOException from save falls through to it.
                    return;
                }
                catch (IOException ioe) {ioe.printStackTrace();}
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the current status of the playlist manager service and stores it
     * in the shared preferences.
     * 
     * @param newStatus New status of service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
     // commit() writes synchronously, so a readStatus right after sees the new value. This runs on
     // the worker thread, where blocking does not stall the UI.
     SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
     if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
       // The enum name is stored and readStatus parses it with valueOf. Renaming a constant makes
       // an old stored value throw IllegalArgumentException.
       editor.putString(KEY_STATUS, newStatus.name());
       editor.commit();
      }
     }
    }
    
    /**
     * Helper function to send a broadcast error.
     * 
     * @param filename Filename for save/load errors.
     * @param playlistId Playlist id for expanding errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status in effect at the call, so callers set the status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }
    
    /**
     * Helper method to return if the service is currently expanding a playlist.
     * 
     * @return If service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
     return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Helper method to return if the service is currently loading or expanding
     * a playlist.
     * 
     * @return If service is currently loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
     PlaylistStatus status = readStatus(context);
     return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Helper method to return if the service is currently saving or expanding a playlist.
     * 
     * @return If service is currently saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
     PlaylistStatus status =  readStatus(context);
     // EXPANDING counts as saving here, and as loading in isLoading.
     return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. The stored value outlives the service,
     * so it reflects the last status set, not whether the service is running.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
     SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
     if (prefs != null) {
      if (prefs.contains(KEY_STATUS))
       status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
     }
     return status;
    }
    
    static final String ACTION_ERROR = "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String KEY_STATUS = "STATUS";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, computed in int arithmetic. It stays below 2^31 before
     * widening to long.
     */
    static final long MAX_PERSISTENCE_TIME = 24 * 60 * 60 * 1000; // 24 hours in milliseconds  
}
