/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports every
 * outcome by broadcast. Each step records its status both in the volatile field and in private
 * SharedPreferences, so the static helpers can query it with any ContextWrapper, even when no
 * instance is running. A load stores its result in the static currentPlaylist. An expand rebuilds
 * that playlist from four string-array resources, replaces it, and can then save it. A save writes
 * currentPlaylist to the named file, so an expand or save needs a prior load or
 * setCurrentPlaylist, or it ends in an error status. Cancel requests are handled on the main
 * thread in onStartCommand, which marks the active loader or builder that the worker then checks.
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

public class Audio337637_PlaylistManager extends IntentService {

    /**
     * Preferences file that keeps the last status under PREFS_STATUS, so the status outlives a
     * single service instance.
     */
    private static final String PREFS_NAME = "com.pelberix.soundeffects.Audio337637.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337637.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337637.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337637.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337637.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337637.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and across service
     * instances; loads and expands write it on the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its value
     * at the moment they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the running load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the running expand, so a cancel can reach it through builder.cancel().
     */
    private volatile Playlist.PlaylistBuilder builder;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param current the playlist
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * The field is set first, and commit() writes synchronously on the worker thread, so a
     * readStatus called right after returns the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it maps the stored
     * enum name back with valueOf.
     */
    private static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            final String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Sends a broadcast indicating that an error occurred while managing a playlist.
     *
     * @param filename filename of the playlist
     * @param playlistId id of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The broadcast carries the status as it is when this runs, so each caller sets the error
        // or cancel status first.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    public Audio337637_PlaylistManager() {
        // IntentService needs a name for its worker thread.
        super("Audio337637_PlaylistManager");
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the current playlist from permanent storage.
     *
     * @param filename name of the file to load
     * @param maxAgeMillisecs maximum age for the file to be considered fresh
     *
     * @return a playlist object, or null on failure
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load runs, so a cancel that arrives during the load can flag
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel
                // leaves the status to the caller, which reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAge at 86,400,000 ms, a file loaded 25 h earlier has an age of
                // 90,000,000 ms and is stale. A negative age, where timestamp is after the start,
                // is also stale. A maxAge of 0 or less turns the check off.
                final long ageMillisecs = startMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename writes nothing; it sets ERROR_SAVING and sends
     * an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, but a running or pending
        // builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Requests run one at a time, in the order they arrive, on the single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns. A cancel flag, a cancelled loader, or a
                // cancelled builder left from an earlier expand all discard the result, even one
                // that was read successfully.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a change to currentPlaylist during this expand
                // does not affect it.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;
                // An absent id extra reads as 0, so callers must supply all four resource ids.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag set and a non-empty name. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before building, so a cancel request can call
                        // cancel() on this builder while addTracks or build runs.
                        this.builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (this.builder != null) {
                            final String[] filenames =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions;
                            descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes;
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the original's dates, flags and type; id
                            // and name come through the constructor.
                            this.builder.createdAt = originalPlaylist.createdAt;
                            this.builder.modifiedAt = originalPlaylist.modifiedAt;
                            this.builder.flags = originalPlaylist.flags;
                            this.builder.type = originalPlaylist.type;
                            playlist = this.builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder takes precedence, even if build returned a playlist.
                if (this.builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(resultIntent);
                    }
                    // The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
                    // ERROR_SAVING status then replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist either sets SAVING again or, for a missing playlist or filename,
                // sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any running or pending builder,
                // and also the loader unless a save is in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
