package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles expanding, loading or saving a playlist
 * in a background thread.
 */
public class Audio337642_PlaylistManager extends IntentService 
{

    /**
     * Currently "loaded" playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Held in a static field, so the playlist outlives this service instance and is shared by
     * every instance and caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Current status of this service 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current loader/parser for this service 
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Current expander for this service 
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Create this service object
     */
    public Audio337642_PlaylistManager() 
    {
        // Passed to IntentService, which uses it to name the worker thread that runs
        // onHandleIntent().
        super("Audio337642_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent() is still running on the worker
     * thread.
     */
    @Override
    public void onDestroy() {
        // stop loading or expanding if possible ...
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while SAVING so that a write in progress is not marked
            // cancelled; the expander is cancelled regardless of status.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        // inherited cleanup as well:
        super.onDestroy();
    }


    /**
     * This is called when this IntentService is requested 
     * to load/expand/save a playlist
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // validation:
        if (intent == null)
            return;

        final String action = intent.getAction();

        String filename;
        Playlist playlist;

        // LOAD an audio playlist:
        if ("com.pelberix.soundeffects.Audio337642.PlaylistManager.action.LOAD".equals(action))
        {
            // update status:
            this.setStatus(PlaylistStatus.LOADING);

            // obtain the name of the file to be loaded, and 
            // the maximum "age" for a playlist before it is
            // considered to be "stale"
            filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // The default is STALE_AGE_MILLISECS: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one
            // day). This fits in an int and is widened to long here.
            long maxAgeMs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", STALE_AGE_MILLISECS);

            // validation:
            if (filename == null || "".equals(filename)) {
                // A null or empty filename never reaches loadPlaylist(), so no loader is created
                // for this request.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // LOAD (do the actual loading):
            playlist = this.loadPlaylist(filename, maxAgeMs);

            // did the user cancel?
            // if so, don't process the results, but instead
            // mark current state as CANCELLED
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || 
                             playlistExpander != null && playlistExpander.isCancelled()) 
            {
                // Cancellation is checked before the null check, so a cancel is reported as
                // CANCELLED_LOADING rather than the status loadPlaylist() left behind.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // error checking (status has already been set by loadPlaylist):
            if (playlist == null) {
                // notify any listeners:
                intent = new Intent();
                intent.setAction("com.pelberix.soundeffects.Audio337642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS carries whatever loadPlaylist() set (STALE, NOT_FOUND or ERROR_LOADING),
                // so listeners can tell why nothing was loaded.
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }

            // playlist has been loaded:
            setCurrentPlaylist(playlist);

            // notify any listeners:
            intent = new Intent();
            intent.setAction("com.pelberix.soundeffects.Audio337642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            return;
        }

        // EXPAND: 
        // take the currently loaded playlist and expand it with the
        // file names, titles, descriptions and track types taken from
        // the given string-array resources. The resulting Playlist 
        // is broadcast to any listening Activitys
        if ("com.pelberix.soundeffects.Audio337642.PlaylistManager.action.EXPAND".equals(action))
        {
            // update status:
            this.setStatus(PlaylistStatus.EXPANDING);

            final Playlist current = getCurrentPlaylist();
            // EXPAND only works on a playlist that an earlier LOAD or EXPAND has stored.
            if (current == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is captured before expanding so that every error broadcast below can name the
            // source playlist.
            final String playlistId = current.id;

            // obtain the input array resource ids to
            // be retrieved and "expanded":
            int filesResId  = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // obtain the output filename where the fully 
            // expanded playlist should be saved:
            filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // A null filename passes this test because !"".equals(null) is true. If the flag is
            // also set, savePlaylist() then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename);
            saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            playlist = null;

            // did the user cancel?
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);  // null expanded filename and non-null playlist id
                return;
            }
            else // EXPAND (do the actual expanding):
            {
                final Resources resources = this.getResources();
                if (resources != null) 
                {
                    // Stored in the field so that onDestroy() and a CANCEL in onStartCommand() can
                    // reach this expander from the main thread.
                    playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);

                    if (playlistExpander != null) 
                    {
                        String[] fileSet = resources.getStringArray(filesResId);
                        String[] titleSet = resources.getStringArray(titlesResId);
                        String[] descriptionSet = resources.getStringArray(descriptionsResId);
                        String[] trackTypeSet = resources.getStringArray(trackTypesResId);

                        // The header fields are copied so that the expanded playlist keeps the
                        // creator, info, annotation and image of the source.
                        playlistExpander.creator = current.creator;
                        playlistExpander.info = current.info;
                        playlistExpander.annotation = current.annotation;
                        playlistExpander.image = current.image;

                        playlist = playlistExpander.addTracks(fileSet, titleSet, descriptionSet, trackTypeSet).build();  
                    }
                }
            }

            // did the user cancel?
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            // error checking:
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else // EXPAND (completed successfully):
            {
                // update status:
                this.setStatus(PlaylistStatus.EXPANDED);

                // playlist has been expanded:
                setCurrentPlaylist(playlist);

                // notify any listeners:
                intent = new Intent();
                intent.setAction("com.pelberix.soundeffects.Audio337642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the id of the expanded playlist, which the expander took from
                // current.id.
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(intent);

                // OPTIONAL: save the playlist to a local file,
                // if the additional parameter was supplied to 
                // say to do so:
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so listeners hear of the expansion even
                    // if the save then fails. savePlaylist() replaces EXPANDED with SAVING and
                    // then SAVED or ERROR_SAVING.
                    this.savePlaylist(playlist, filename);
                }
            }
            return;
        }

        // SAVE: 
        if ("com.pelberix.soundeffects.Audio337642.PlaylistManager.action.SAVE".equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // If no playlist is loaded this is null, and savePlaylist() reports ERROR_SAVING.
            playlist = getCurrentPlaylist();
            filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
        }

        // CANCEL still arrives here because onStartCommand() passes it to super, which queues it.
        // By then the work has already been done.
        if ("com.pelberix.soundeffects.Audio337642.PlaylistManager.action.CANCEL".equals(action))
        {
            // CANCEL is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread, while onHandleIntent() runs queued requests one at a time on the
     * worker thread. CANCEL is acted on here so that it does not wait behind the job it is meant
     * to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (action == null || "".equals(action))
            return super.onStartCommand(intent, flags, startId);

        // CANCEL 
        // (expanding and loading can take a while to complete, so a
        // CANCEL request stops them as soon as possible):
        if ("com.pelberix.soundeffects.Audio337642.PlaylistManager.action.CANCEL".equals(action))
        {
            // The flag is volatile, so the worker thread sees it on its next check in
            // onHandleIntent().
            this.cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            // IntentService.onDestroy() quits the worker looper, so requests still waiting in the
            // queue are dropped.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    ///////////
    // CONST //
    ///////////

    /**
     * Default maximum length of time (in milliseconds) that a playlist file 
     * may be "old" before it is considered to be "stale"
     */
    private static final int STALE_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Used to cancel the current operation in progress
     */
    private volatile boolean cancelled = false;


    //////////////////
    // PLAYLIST OPS //
    //////////////////

    /**
     * LOAD
     *  -- loads a playlist with the given filename
     *     into memory
     * @param filename
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) 
    {
        // by default, the assumption is that the file is stale,
        // but override this if it is recent enough
        boolean stale = true;

        // create a new playlist loader/parser:
        final Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();

        // validation:
        if (loader == null)
            return null;

        final Playlist playlist;
        try
        {
            // read the file into memory
            final long now = System.currentTimeMillis();
            // The time is read before read() so that the file's age is measured from when the
            // request started.
            loader.load(this, filename);

            // A cancel inside read() returns null without changing status; a failure sets
            // ERROR_LOADING. The caller then sees either the cancel or the error status.
            if (loader.isCancelled() || loader.hasFailed()) { // stop if cancelled or encountered an error
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // how old is this playlist?
            final long age = (now - playlistLoader.timestamp);

            // maxAgeMillisecs <= 0 turns off the staleness check. A negative age (timestamp in
            // the future) counts as stale. For example, a file modified 25 h ago gives age
            // 90,000,000 > 86,400,000, so it is STALE with the default limit.
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) 
            {
                // the file we have is within acceptable range
                stale = false;
            }

            if (stale) 
            {
                // playlist file is out of date
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // playlist file has been read into memory
            // parse its contents now
            playlist = loader.readPlaylist(this);
            // FRESH is set only after parse() returns; the catches below replace it on failure.
            setStatus(PlaylistStatus.FRESH);
        }
        catch (final FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the IOException one to report NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return playlist;
    }


    /**
     * SAVE
     *  -- saves the given playlist into a local file
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // validation:
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set before broadcastError(), because the broadcast reads it.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;  
        }

        // set status to SAVING only when we
        // know the playlist/filename are all valid
        setStatus(PlaylistStatus.SAVING);

        // create a new playlist loader, to 
        // help serialize the playlist into a file:
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        // validation:
        if (playlistLoader == null)
            return;

        try
        {
            // playlistLoader is replaced by a writer here, so a later onDestroy() or CANCEL acts
            // on this object instead of the earlier loader.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // save was successful:
            // notify any listeners:
            final Intent intent = new Intent();
            intent.setAction("com.pelberix.soundeffects.Audio337642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);

            // On success the method returns here, skipping the error path below.
            return;
        }
        catch (final IOException ioe) {
            // The method falls through to the error status and broadcast below.
            ioe.printStackTrace();
        }

        // error:
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * Sets the current state (busy loading, saving or expanding the playlist) 
     * of this PlaylistManager service and caches that in SharedPreferences so it 
     * may be read from any calling UI object, including any Activity 
     * @param state the state the service is in (e.g. PlaylistStatus.EXPANDING)
     */
    private void setStatus(final PlaylistStatus state) {
        // set this service object's status property
        status = state;

        // cache status variable in SharedPreferences
        // so that a calling UI Activity can read it directly 
        // without needing to have the service running to ask:
        final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337642.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The status is stored by enum name; getStatus() maps it back with valueOf().
                editor.putString("STATUS", state.name());
                // commit() writes synchronously on the worker thread, so a reader that checks
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts that an error has been encountered by this
     * PlaylistManager, so that the interested UI objects may 
     * respond appropriately 
     * @param inputFilename the playlist file that was being worked on
     * @param playlistId the id of the playlist that was being worked on
     */
    private void broadcastError(final String inputFilename, final String playlistId) {
        // notify any listeners:
        final Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.Audio337642.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so every caller must call setStatus() before
        // broadcastError().
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (inputFilename != null)  // not all such requests will have been about a file
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", inputFilename);
        if (playlistId != null)  // not all such requests will have been about a playlist expansion
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }


    ///////////////////
    // static status //
    ///////////////////

    /**
     * @return true if this PlaylistManager service is currently "busy" expanding 
     *         a playlist
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // These checks read the cached status, so they work even when no service instance is
        // running.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if this PlaylistManager service is currently "busy" 
     *         loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if this PlaylistManager service is currently "busy" 
     *         expanding or saving a playlist
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving here, because an expand may end with a save.
        return (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current state (busy loading, saving or expanding the playlist) 
     * of this PlaylistManager service, as cached in SharedPreferences
     * @param ctx context used to read the SharedPreferences
     * @return the cached status, or UNKNOWN if none has been stored
     */
    private static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.pelberix.soundeffects.Audio337642.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
