/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file into the
 * static current playlist. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can then save it. SAVE writes the current playlist to a file. The handlers record
 * each phase as a PlaylistStatus, both in a field that error broadcasts read and in private shared
 * preferences that the static isLoading, isSaving and isExpanding queries read from any context.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the loader and builder the
 * worker may be using, and results go out as broadcasts with the default category.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist,
 * reporting its progress through broadcasts and a shared status preference.
 */
public class Audio337655_PlaylistManager extends IntentService {

    /**
     * The loader used by the current load or save. It is replaced on each call and read by
     * onStartCommand and onDestroy, on another thread, to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion, which onStartCommand and onDestroy cancel from outside
     * the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status given to setStatus; error and not-loaded broadcasts copy its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so later LOAD intents on the same instance
     * end as CANCELLED_LOADING and EXPAND intents as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it on success, SAVE
     * and EXPAND read it, and other classes reach it through the getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio337655_PlaylistManager() {
        super("Audio337655_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. On cancel the status is left
     * unchanged; a failure sets ERROR_LOADING, which the caller's broadcast carries.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so that the age reflects when the request started, not how
                // long the load took.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // The age check is skipped when maxAge is zero or negative. Otherwise a timestamp
                // in the future (negative age) or one older than maxAge is stale: now 10000,
                // timestamp 4000 and maxAge 5000 give age 6000, so the result is STALE and null.
                final long age = now - loader.timestamp;
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after readPlaylist returns, so an IOException thrown while
                // reading ends as ERROR_LOADING instead.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sends PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                // While the status is SAVING, onDestroy does not mark the loader cancelled.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                        // Returning here skips the shared failure path below.
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field and in private preferences. commit() writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337655.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; otherwise it maps the stored enum
     * name back with valueOf.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus statusToReport = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper
                .getSharedPreferences(
                        "com.pelberix.soundeffects.Audio337655.PlaylistManager",
                        MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            statusToReport = PlaylistStatus
                    .valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return statusToReport;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left untouched; otherwise a running or pending
        // loader is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(
                        "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, even when a playlist was read. A
                // CANCEL that arrives late still discards the result and reports
                // CANCELLED_LOADING, leaving currentPlaylist unchanged.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra carries whatever loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                // Expansion works from a snapshot of the current playlist. With none, it ends
                // below as ERROR_EXPANDING and the broadcast carries no ids.
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int fileListId = intent.getIntExtra(
                            "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsId = intent.getIntExtra(
                            "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra(
                            "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                            .getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty. A null filename
                    // still reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    // oldPlaylist is non-null at this point, so the else branch is reached only
                    // when a cancel has been flagged.
                    if (!this.cancelled && (oldPlaylist != null)) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the old playlist's id and name, and author,
                            // creation time, description and location are copied below. Only the
                            // track list comes from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(fileListId);
                                final String[] titles = resources
                                        .getStringArray(titlesId);
                                final String[] descrs = resources
                                        .getStringArray(descrsId);
                                final String[] types = resources
                                        .getStringArray(typesId);
                                expander.author = oldPlaylist.author;
                                expander.created = oldPlaylist.created;
                                expander.description = oldPlaylist.description;
                                expander.location = oldPlaylist.location;
                                // The arrays are passed in the order files, titles, descriptions,
                                // types.
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descrs, types).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    // A cancel that lands during addTracks or build discards the built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.pelberix.soundeffects.Audio337655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers read the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the PLAYLIST_EXPANDED broadcast, so receivers get that
                        // first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel request is handled in onStartCommand().
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // IntentService calls this on the main thread before queueing the intent, so a CANCEL
        // takes effect while the worker is still handling an earlier intent. It then stops the
        // service, whose onDestroy cancels again. If the CANCEL intent reaches onHandleIntent,
        // nothing is done there.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337655.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}
