/*
 * Runs playlist work in the background. Each LOAD, EXPAND or SAVE intent is handled one at a time
 * on the IntentService worker thread, and its outcome goes out as a broadcast: PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED or ERROR. The result lives in the static
 * currentPlaylist. LOAD fills it from a file that is new enough, EXPAND rebuilds it with tracks
 * taken from string-array resources and may then save it, and SAVE writes it to a file. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can answer from any context. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active loader or builder
 * while the worker thread is still busy.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread, broadcasting the outcome of each request.
 */
public class Audio337627_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; the copy in SharedPreferences is what the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each is replaced by a new object for every load, save or expansion; they are volatile
     * because onStartCommand and onDestroy reach them from the main thread to cancel work under
     * way.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers without a running service
     * instance; EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; stored values come only from setStatus via
     * name(), so valueOf always gets a constant name it knows.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337627.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * IntentService gives this name to the worker thread it creates.
     */
    public Audio337627_PlaylistManager() {
        super("Audio337627_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a running load is cancelled, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the load above, an expansion is cancelled whatever the current status.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and SAVE
     * queued together never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // The default is one day: 24*60*60*1000 = 86,400,000 ms; passing 0 or less turns the
            // age check off in loadPlaylist.
            final long maxAgeMillisecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            // A missing or empty filename fails at once; when the name is null the ERROR broadcast
            // carries no FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the status itself for every outcome except a cancelled loader.
            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
            // This flag is checked first because onStartCommand may set it on the main thread
            // while loadPlaylist was still running.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                if (pl != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver that calls getPlaylist finds the
                    // new playlist.
                    currentPlaylist = pl;
                    loadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                }
            } else {
                // Load failed; the receiver decides how to respond.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(
                        "com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING if the loader was cancelled without setting one.
                notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            }
        }
        else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist, so a LOAD or setPlaylist must have
            // supplied one first.
            Playlist pl = currentPlaylist;
            String plId = null;

            if (pl != null) {
                plId = pl.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String[] urls, names, descriptions, trackTypes;
            // Each resource-id extra defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException, so callers must pass all four.
            final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // Only an empty name turns saving off here; a null filename with the flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }
            if (pl != null) {

                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the old id and name, and the lines below copy creator,
                    // annotation, info and image, so the built playlist differs from the old one
                    // in its tracks.
                    playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                    if (playlistExpander != null) {
                        urls = res.getStringArray(filesResId);
                        names = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.creator = pl.creator;
                        playlistExpander.annotation = pl.annotation;
                        playlistExpander.info = pl.info;
                        playlistExpander.image = pl.image;

                        pl = playlistExpander.addTracks(urls, (names), (descriptions), trackTypes)
                                .build();
                    } else {
                        pl = null;
                    }
                } else {
                    pl = null;
                }
            }
            // A CANCEL handled during the build marks the builder cancelled; the built playlist is
            // then dropped and currentPlaylist keeps its old value.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }
            if (pl != null) {
                // Status becomes EXPANDED here; with saveAfterExpanding set, savePlaylist then
                // moves it to SAVING and finally SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (pl != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    plId = pl.id;
                    expandedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", plId);
                    sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs on this same thread after the broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    savePlaylist(pl, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
        }
        else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // If no playlist is held or the filename is missing, savePlaylist reports ERROR_SAVING
            // instead of writing.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.CANCEL".equals(action)) {
            // handled by onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, which lets CANCEL
     * reach work that onHandleIntent is still doing on the worker thread; the queued CANCEL then
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;	// checked by a pending load or expansion
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancels load, if in progress
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without failing and is young enough; otherwise
     * it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with status unchanged if
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return pl;
        }
        // The FileNotFoundException handler must come before the IOException one because it is a
        // subclass; a missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING.
        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(Audio337627_PlaylistManager.this, filename);
            if (playlistLoader.isCancelled()) {
// load was cancelled
                return pl;
            }
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return pl;
            }
            final long saveTimestamp = playlistLoader.timestamp;
            final long playlistAge = now - saveTimestamp;
// test age against maxAgeMillisecs; a value of 0 or less accepts any age
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return pl;
            }
            pl = playlistLoader.readPlaylist(
                    Audio337627_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Writes pl to filename with a new loader and broadcasts PLAYLIST_SAVED; on bad input or an
     * IOException it sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist pl, String filename)	{

        if (pl == null || filename == null || "".equals(filename))	{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced so a later CANCEL or onDestroy sees the saving one; onDestroy
        // leaves it running because the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(pl);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(Audio337627_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field used in broadcasts and the persisted value used by readStatus; commit
     * writes synchronously, so another reader sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.pelberix.soundeffects.Audio337627.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the current status field, so each caller sets the status first; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
