/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by broadcast. The resulting playlist is kept in a static field that the
 * rest of the process reads through getCurrentPlaylist, and EXPAND and SAVE take their input from
 * that field, so a successful LOAD or a call to setCurrentPlaylist must come first. Every phase
 * change goes through setStatus, which writes the status to a volatile field and to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving checks can read it
 * from any context. CANCEL is acted on in onStartCommand on the main thread by flagging the loader
 * and builder, and the worker thread checks those flags after each long call returns.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337632_PlaylistManager extends IntentService {

    /**
     * Shared across instances. It is set after a successful load or expand, or by
     * setCurrentPlaylist, and it is the input that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus. broadcastError copies its name into the error broadcast,
     * and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned only by a CANCEL intent, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes these two fields and the main thread reads them in onStartCommand
     * and onDestroy, hence volatile. The loader field serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio337632_PlaylistManager() {
        super("Audio337632_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent. The CANCEL intent is still passed to super,
     * reaches onHandleIntent and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged. Only a loader that is loading is
        // cancelled here, and a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        String action = intent.getAction();

        if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less turns off the age check in
            // loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default of 24 hours

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after load() returns, so a cancel that arrived during loading discards any
            // playlist that was read.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                notifyPlaylistAvailable(loadedPlaylist, filename);
            }
            else { // status set by loadPlaylist() is kept so the broadcast carries it
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        }

        else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Local copy, so a concurrent setCurrentPlaylist cannot switch playlists partway
            // through the expansion.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured early so the error broadcasts below can name the playlist even when
            // expansion fails.
            String id = original.id;
            int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = (intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename));

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            else {
                if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before addTracks runs, so a CANCEL arriving during
                        // the expansion can reach this builder.
                        playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (playlistExpander != null) {
                            playlistExpander.description = original.description;
                            playlistExpander.source = original.source;
                            playlistExpander.category = original.category;
                            playlistExpander.version = original.version;
                            // The builder copies the original's metadata and appends tracks from
                            // four resource string arrays. build() yields the playlist that
                            // replaces currentPlaylist only if it is non-null and the builder was
                            // not cancelled.
                            expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
            }

            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers that call getCurrentPlaylist see the
                // expanded playlist.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                sendBroadcast(broadcastIntent);
                // The save runs after the EXPANDED broadcast has gone out. Its outcome then moves
                // the status to SAVED or ERROR_SAVING and sends a broadcast of its own.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }

        else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }

        else if ("com.pelberix.soundeffects.Audio337632.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well, so isLoading and isSaving can both be true at once.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by SAVE and by EXPAND with saving, which is why it sets SAVING again itself. Success
     * sends PLAYLIST_SAVED with the filename. An IOException sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Saving goes through the shared loader field, so onStartCommand can reach it and
        // onDestroy can see it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent(); // a broadcast
            intent.setAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load succeeds, is not cancelled and the file is young
     * enough. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays at LOADING on
     * a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;
        long startMillis;
        try {
            startMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null; a cancel leaves the status at LOADING, a failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { // cancelled or stopped
                if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Age is measured from the moment loading started. For example, a timestamp 90,000,000
            // ms before start against a limit of 86,400,000 gives STALE. A timestamp later than
            // start gives a negative age, which is also treated as stale.
            long playlistAge = (startMillis - playlistLoader.timestamp);
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist is read only after the age check passes, so a stale file is never
            // parsed.
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void notifyPlaylistAvailable(Playlist playlist, String filename) {
        if (playlist == null) return;

        // store the playlist for later access by receivers of the broadcast sent below
        currentPlaylist = playlist;
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * commit() writes to storage synchronously, so the status is persisted before any broadcast
     * that follows, and receivers calling getStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = Audio337632_PlaylistManager.this.getSharedPreferences("com.pelberix.soundeffects.Audio337632.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status extra from the field, so callers must call setStatus before this. A null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.Audio337632.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
        if (id != null) intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelberix.soundeffects.Audio337632.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
}
