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
 * Runs one intent at a time on the IntentService worker thread, except ACTION_CANCEL_LOAD, which
 * onStartCommand acts on from the main thread. Each status change is also written to
 * RUNNING_TRACKER, so other components can read the stored status through the static checks.
 */
public class Audio337662_PlaylistManager extends IntentService
{
    /* ######################################################## */
    /**
    * The actions the manager can perform.
    */

    static final String ACTION_LOAD_PLAYLIST = "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.LOAD";
    /**
     * Acted on in onStartCommand rather than in the queue, so it can reach an operation that is
     * already running.
     */
    static final String ACTION_CANCEL_LOAD = "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND_PLAYLIST = "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.SAVE";

    /**
    * The broadcasts the manager reports.
    */

    static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.ERROR";

    /**
    * The SharedPreferences File location.
    */

    static final String RUNNING_TRACKER = "com.pelberix.soundeffects.Audio337662.PlaylistManager";

    /* ######################################################## */

    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // Default is 1 day.

    /* ######################################################## */

    private static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* ######################################################## */

    private static final String STATUS = "STATUS";  // This is for storing the current status in RUNNING_TRACKER.

    /* ######################################################## */
    /**
    * The current playlist.
    */

    private static Playlist currentPlaylist = null;

    /* ######################################################## */
    /**
    * This is the playlist store object, used to load and save the playlist file.
    */

    private volatile Playlist.PlaylistLoader playlistStore = null;


    /* ######################################################## */
    /**
    * This is the playlist expander object, used to expand the current playlist.
    */

    private volatile Playlist.PlaylistBuilder playlistExpander = null;


    /* ######################################################## */
    /**
    * This flag will be set if there's been a cancellation request.
    */

    private volatile boolean cancelled = false;

    /* ######################################################## */
    /**
    * The current status of the Store.
    */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* ######################################################## */
    /**
    * Default constructor.
    */
    public Audio337662_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio337662_PlaylistManager");
    }

    /* ######################################################## */
    /**
    * This static accessor gets the current Playlist object.
    */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives this service instance and is shared with callers in the
        // same process; access is not synchronized.
        return currentPlaylist;
    }
    /* ######################################################## */
    /**
    * This static accessor sets the current Playlist object.
    * @param playlist The new current playlist
    */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /* ######################################################## */
    /**
    * This method loads the data from the file.
    * @param filename This is the name of the playlist file.
    * @param inMaxAgePreviousStorageMsec The maximum amount of time we allow since the playlist was last stored. If the playlist is older than this, it is not loaded.
    *                                    A value of 0 or less will skip this test.
    * @return the loaded playlist, or null
    */
    private Playlist loadPlaylist(String filename,
                                  long inMaxAgePreviousStorageMsec
                                  )
    {
        Playlist playlist = null;
        // A new loader replaces the previous one, so onDestroy and a cancel request reach the
        // loader that is actually reading.
        playlistStore = new Playlist.PlaylistLoader();

        if (null != playlistStore)
            {
                try
                    {
                        // The time is taken before the read, so a slow read does not add to the
                        // age. Example: with the default 86,400,000 ms, a file saved 90,000,000 ms
                        // earlier is STALE.
                        long currentDate = System.currentTimeMillis();

                        playlistStore.load(this, filename);
                        // A cancelled read leaves the playlist null and the status unchanged,
                        // usually LOADING; a failed read sets ERROR_LOADING.
                        if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                            {
                                // We check for the max date.
                                long age = currentDate - playlistStore.timestamp;

                                // && binds tighter than ||, so this means: skip the test, or 0 <=
                                // age <= max. A saved time later than now gives a negative age and
                                // counts as STALE unless the test is skipped.
                                if ((inMaxAgePreviousStorageMsec <= 0) || (age >= 0) && (age <= inMaxAgePreviousStorageMsec))
                                    {
                                        playlist = playlistStore.readPlaylist(this);

                                        setStatus (PlaylistStatus.FRESH);
                                    }
                                else
                                    {
                                        setStatus (PlaylistStatus.STALE);
                                    }
                            }
                        else if (playlistStore.hasFailed())
                            {
                                setStatus (PlaylistStatus.ERROR_LOADING);
                            }
                    }
                catch (FileNotFoundException e)
                    {
                        // A missing file gets its own status, so NOT_LOADED receivers can tell it
                        // apart from a read error.
                        setStatus (PlaylistStatus.NOT_FOUND);
                    }
                catch (IOException e)
                    {
                        e.printStackTrace();
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
            }
        // Null when the file is missing, unreadable, stale, cancelled or failed.
        return playlist;
    }

    /* ######################################################## */
    /**
    * This method saves the data to the file.
    * @param inPlaylist The playlist object we wish to save
    * @param filename This is the name of the playlist file.
    */
    private void savePlaylist(Playlist inPlaylist,
                                  String filename
                                  )
    {
        boolean error = false;

        // A null playlist, or a null or empty name, is treated as a save error.
        if ((null != inPlaylist) && (null != filename) && !"".equals(filename))
            {
                setStatus (PlaylistStatus.SAVING);

                playlistStore = new Playlist.PlaylistLoader(inPlaylist);
                if (null != playlistStore)
                    {
                        try
                            {
                                playlistStore.save(this, filename);
                                // Status is stored before the broadcast, so receivers that query
                                // the stored status see SAVED.
                                setStatus (PlaylistStatus.SAVED);

                                Intent savedIntent = new Intent ();

                                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                savedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(savedIntent);

                            }
                        catch (IOException e)
                            {
                                e.printStackTrace();
                                error = true;
                            }
                    }
            }
        else
            {
                error = true;
            }

        // Errors broadcast the file name only, never a playlist ID.
        if (error)
            {
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);
            }
    }

    /* ######################################################## */
    /**
    * This method sets the current status and stores it in the RUNNING_TRACKER preferences.
    * @param inValue is the new status.
    */
    private void setStatus(PlaylistStatus inValue)
    {
        // The field is set first because broadcastError reads it. Callers must call this before
        // broadcastError.
        status = inValue;

        SharedPreferences prefs = getSharedPreferences(RUNNING_TRACKER, Context.MODE_PRIVATE);

        if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor)
                    {
                        editor.putString(STATUS, inValue.name());
                        // commit writes synchronously, so the stored status is current before this
                        // worker thread goes on to broadcast.
                        editor.commit();
                    }
            }
    }

    /* ######################################################## */
    /**
    * This method broadcasts an error status.
    * @param inFileName the playlist file name, or null.
    * @param inPlaylistId the playlist ID, or null.
    */
    private void broadcastError(String inFileName, String inPlaylistId)
    {
        Intent statusIntent = new Intent ();

        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the in-memory status, not the stored one.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != inFileName)
            {
                statusIntent.putExtra(EXTRA_FILENAME, inFileName);
            }
        if (null != inPlaylistId)
            {
                statusIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
            }
        sendBroadcast(statusIntent);
    }

    /* ######################################################## */
    /**
    * This static allows a caller check to see if the manager is currently expanding a playlist.
    * @param context is the Context at which we do the query.
    * @return true, if the manager is currently expanding a playlist.
    */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /* ######################################################## */
    /**
    * This static allows a caller check to see if the manager is currently loading/expanding a playlist.
    * @param context is the Context at which we do the query.
    * @return true, if the manager is currently loading a playlist.
    */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /* ######################################################## */
    /**
    * This static allows a caller check to see if the manager is currently saving/expanding a playlist.
    * @param context is the Context at which we do the query.
    * @return true, if the manager is currently saving a playlist.
    */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /* ######################################################## */
    /**
    * This static retrieves the stored status.
    * @return the stored status, or UNKNOWN.
    */
    private static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(RUNNING_TRACKER, Context.MODE_PRIVATE);

        if (null != prefs)
            {
                // Without a stored key the result is UNKNOWN. setStatus only writes enum names, so
                // valueOf finds a match. Renaming a constant would make values already stored
                // throw IllegalArgumentException here.
                if (prefs.contains(STATUS))
                    {
                        String stored_status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                        storedStatus = PlaylistStatus.valueOf(stored_status);
                    }
            }

        return storedStatus;
    }

    /* This happens on startup. */
    /**
    * Create any initial stuff.
    */
    @Override
    public void onCreate()
    {
        // We just call the superclass.
        super.onCreate();
    }

    /* ######################################################## */
    /**
    * If we destroy, then we cancel the current operations, unless we are saving.
    */
    @Override
    public void onDestroy()
    {
        // Only do this if current operations are not saving. Otherwise, we just let it go.
        if ((status != PlaylistStatus.SAVING) && (null != playlistStore))
            {
                // A save is left to finish so the file is not cut off. Otherwise the loader is
                // marked CANCELLED directly.
                if (playlistStore.isPending() || playlistStore.isRunning())
                    {
                        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
            }

        // Cancel any pending or running expansion.
        if (null != playlistExpander)
            {
                if (playlistExpander.isPending() || playlistExpander.isRunning())
                    {
                        playlistExpander.cancel();
                    }
            }

        // The superclass is called last, after both workers have been flagged.
        super.onDestroy();
    }

    /**
    * onHandleIntent is where we handle the requested actions.
    */
    @Override
    protected void onHandleIntent(Intent inIntent)
    {
        if (null != inIntent)
            {
                String action = inIntent.getAction();
                if (ACTION_LOAD_PLAYLIST.equals(action))
                    { // Load a playlist
                        // Set our state variables.
                        setStatus (PlaylistStatus.LOADING);

                        String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                        // Falls back to one day when the caller gives no maximum age.
                        long maxAgePreviousStorageMsec = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                        // A missing or empty name fails at once as ERROR_LOADING, without touching
                        // the file.
                        if ((null != filename) && !"".equals(filename))
                            {
                                Playlist playlist = loadPlaylist(filename, maxAgePreviousStorageMsec);

                                // Any of the three cancel flags turns the result into
                                // CANCELLED_LOADING, even if a playlist was built. cancelled is
                                // only ever set to true, so once set, every later intent in this
                                // instance takes the cancel path.
                                if (!cancelled && !((null != playlistStore) && playlistStore.isCancelled()) && !((null != playlistExpander) && playlistExpander.isCancelled()))
                                    {
                                        if (null != playlist)
                                            {
                                                // Save this for next time
                                                if (null != playlist)
                                                    {
                                                        Intent loadedIntent = new Intent ();

                                                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // Stored before the broadcast, so receivers can
                                                        // fetch it with getCurrentPlaylist.
                                                        setCurrentPlaylist (playlist);
                                                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                                        sendBroadcast(loadedIntent);
                                                    }
                                            }
                                        else
                                            {
                                                Intent errorIntent = new Intent ();

                                                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The status tells receivers why: STALE, NOT_FOUND
                                                // or ERROR_LOADING.
                                                errorIntent.putExtra(EXTRA_STATUS, status.name());
                                                errorIntent.putExtra(EXTRA_FILENAME, filename);
                                                sendBroadcast(errorIntent);
                                            }
                                    }
                                else
                                    {
                                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError (filename, null);
                                    }
                            }
                        else
                            {
                                setStatus (PlaylistStatus.ERROR_LOADING);
                                broadcastError (filename, null);
                            }
                    }
                else if (ACTION_EXPAND_PLAYLIST.equals(action))
                    { // Start building a new playlist.
                        // Set our state variables.
                        Playlist playlist = null;
                        // Expanding needs a current playlist to supply its ID, name and metadata;
                        // without one the result is ERROR_EXPANDING with no ID.
                        Playlist old_playlist = null;

                        setStatus (PlaylistStatus.EXPANDING);

                        // Make sure we got a playlist.
                        old_playlist = getCurrentPlaylist();

                        if (null != old_playlist)
                            {
                                String old_playlist_id = old_playlist.id;
                                // Each ID must name a string-array resource. A missing extra gives
                                // 0, and getStringArray throws Resources.NotFoundException for it.
                                int filesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                int titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                int descriptionsResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int trackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                                // "".equals(null) is false, so a missing name passes here.
                                // savePlaylist later rejects it as ERROR_SAVING.
                                boolean saveAfterExpanding = !"".equals(filename);

                                // Saving needs both a non-empty name and the flag set to true.
                                saveAfterExpanding = saveAfterExpanding && inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                                if (!cancelled && (null != old_playlist))
                                    {
                                        Resources resources = getResources();
                                        if (null != resources)
                                            {
                                                // Set up the new expander.
                                                playlistExpander = new Playlist.PlaylistBuilder(old_playlist.id, old_playlist.name);
                                                if (null != playlistExpander)
                                                    {
                                                        String[] fileList = resources.getStringArray (filesResId);
                                                        String[] titleList = resources.getStringArray (titlesResId);
                                                        String[] descriptionList = resources.getStringArray (descriptionsResId);
                                                        String[] typesList = resources.getStringArray (trackTypesResId);

                                                        // These fields are carried over, so the expanded
                                                        // playlist keeps the old playlist's metadata.
                                                        playlistExpander.description = old_playlist.description;
                                                        playlistExpander.iconUrl = old_playlist.iconUrl;
                                                        playlistExpander.category = old_playlist.category;
                                                        playlistExpander.revision = old_playlist.revision;

                                                        /* We pass the file, title, description and type lists,
                                                        * and get an expanded playlist, or null.
                                                        */
                                                        playlist = playlistExpander.addTracks(fileList, titleList, descriptionList, typesList).build();
                                                    }
                                            }
                                    }
                                else
                                    {
                                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError (null, old_playlist.id);
                                        return;
                                    }

                                // Cancellation wins over a playlist that was built anyway.
                                if ((null != playlistExpander) && playlistExpander.isCancelled()) // Only if we were cancelled
                                    {
                                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError (null, old_playlist_id);
                                    }
                                else if (null != playlist)
                                    {
                                        setStatus (PlaylistStatus.EXPANDED);

                                        // Save this for next time
                                        if (null != playlist)
                                            {
                                                Intent expandedIntent = new Intent ();

                                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // Replaced before the broadcast, so receivers read
                                                // the expanded playlist.
                                                setCurrentPlaylist (playlist);
                                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                sendBroadcast(expandedIntent);
                                            }

                                        // The save runs after the EXPANDED broadcast, so the
                                        // stored status then moves to SAVING and on to SAVED or
                                        // ERROR_SAVING.
                                        if (saveAfterExpanding)
                                            {
                                                savePlaylist (playlist, filename);
                                            }
                                    }
                                else
                                    {
                                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError (null, old_playlist_id);
                                    }
                            }
                        else
                            {
                                setStatus (PlaylistStatus.ERROR_EXPANDING);
                                broadcastError (null, null);
                            }
                    }
                else if (ACTION_SAVE_PLAYLIST.equals(action))
                    { // save the playlist.
                        // Set our state variables.
                        Playlist playlist = currentPlaylist;

                        setStatus (PlaylistStatus.SAVING);

                        String filename = inIntent.getStringExtra(EXTRA_FILENAME);

                        savePlaylist(playlist, filename);
                    }
                else if (ACTION_CANCEL_LOAD.equals(action))
                    { // Cancelling is handled in onStartCommand().
                    }
            }
    }

    /**
    * This handles cancellation requests before passing the intent on.
    *
    * @param intent is the Intent part we've been passed.
    * @param flags contains protocol-dependent flags (not used).
    * @param startId is the ID token.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
            {
                String action = intent.getAction();

                // onStartCommand runs on the main thread while the worker may still be busy, which
                // is why these fields are volatile.
                if (ACTION_CANCEL_LOAD.equals(action))
                    {
                        cancelled = true;

                        if (null != playlistStore)
                            {
                                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                            }

                        if (null != playlistExpander)
                            {
                                playlistExpander.cancel();
                            }

                        // The cancel intent is still handed to the superclass below.
                        // onHandleIntent ignores it.
                        stopSelf();
                    }
            }


        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
