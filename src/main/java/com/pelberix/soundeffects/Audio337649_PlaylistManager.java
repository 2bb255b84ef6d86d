/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: load a playlist from
 * a file, expand it with tracks from resource string arrays, or save it to a file, reporting
 * outcomes as broadcasts with CATEGORY_DEFAULT. The playlist being worked on lives in a static
 * field shared by all jobs. LOAD and EXPAND replace it, and EXPAND and SAVE read it, so those two
 * need an earlier successful LOAD. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, which the static query methods read from any context. A CANCEL
 * intent is caught in onStartCommand on the main thread and sets flags that the running job
 * checks.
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

public class Audio337649_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337649.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337649.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337649.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337649.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME, EXTRA_LOAD_FILENAME, EXTRA_EXPAND_FILENAME and EXTRA_SAVE_FILENAME share one
     * key string, so a filename put under any of them is read by all; EXTRA_STATUS carries a
     * PlaylistStatus constant name.
     */
    static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    static final String EXTRA_LOAD_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_EXPAND_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_EXPAND_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_EXPAND_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_EXPAND_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used when a LOAD intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Process-wide playlist shared between jobs and callers: replaced by a successful LOAD or
     * EXPAND, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so after that every LOAD or EXPAND handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader; // kept so the loading task can be cancelled
    private volatile Playlist.PlaylistBuilder expander; // kept so the expanding task can be cancelled

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving because savePlaylist reuses this field for the
        // save loader; a pending or running load or expansion is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    public Audio337649_PlaylistManager() {
        super("Audio337649_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
            // A max age of zero or less turns off the staleness check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation overrides the load's own result: a cancelled loader makes loadPlaylist
            // set ERROR_LOADING, and this check then replaces it with CANCELLED_LOADING before
            // broadcasting.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Covers STALE, NOT_FOUND and ERROR_LOADING. If the header read failed, the status
            // is ERROR_LOADING.
            if (loadedPlaylist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the shared current one before the broadcast is sent,
                // so receivers can fetch it through getCurrentPlaylist.
                Audio337649_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the current playlist, so a prior LOAD or EXPAND must have set
            // it; otherwise the ERROR_EXPANDING broadcast carries neither filename nor playlist
            // id.
            final Playlist current = getCurrentPlaylist();
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String plId = current.id;
            // Missing resource-id extras default to 0, which is passed unchanged to
            // getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);
            // An empty filename turns saving off, but an absent one does not: with a null filename
            // and the flag set, savePlaylist later reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            } else {
                //do expand
                final Resources res = getResources();
                if (res != null) {
                    // The builder keeps the current playlist's id and name and copies its info,
                    // settings, options and extras, then adds tracks from the four resource
                    // arrays, passed in files, titles, descriptions, track-types order.
                    expander = new Playlist.PlaylistBuilder(
                            current.id,
                            current.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.info = current.info;
                        expander.settings = current.settings;
                        expander.options = current.options;
                        expander.extras = current.extras;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A null expander (no Resources) leaves playlist null and gives ERROR_EXPANDING; a
            // builder cancelled from onStartCommand or onDestroy gives CANCELLED_EXPANDING
            // instead.
            if (expander == null || !expander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio337649_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_EXPAND_PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast, so the expansion is announced before
                // any save outcome.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
            // Saves whatever playlist is shared at this moment; if none is set, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Returns null whenever the status it sets is not FRESH, and the caller reads the reason back
     * from the status field.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist pl = null;
        try {
            // The time is taken before load(), so the age is measured against the moment loading
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return pl;
            }
            // Example with the default max of 86,400,000 ms: a timestamp 90,000,000 ms before now
            // gives age 90,000,000 > 86,400,000, so STALE; a timestamp later than now gives a
            // negative age and is STALE too.
            final long age = now - loader.timestamp;
            if (maxAgeMillis > 0
                    && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                pl = loader.readPlaylist(this);
            }
            setStatus(PlaylistStatus.FRESH);
        } catch (final FileNotFoundException fnfe) {
            pl = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            pl = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reports ERROR_SAVING for a missing playlist or filename; otherwise writes through a loader
     * wrapped around the playlist, which also becomes the loader field that onDestroy and CANCEL
     * look at.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers must set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String plId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.pelberix.soundeffects.Audio337649.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (plId != null)
            broadcast.putExtra(EXTRA_EXPAND_PLAYLIST_ID, plId);
        sendBroadcast(broadcast);
    }

    /**
     * Reads the status persisted by setStatus, so any context of the app can query it; gives
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.pelberix.soundeffects.Audio337649.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Updates the field first, then commits synchronously, so a status read from another context
     * right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences("com.pelberix.soundeffects.Audio337649.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that is
     * already running instead of waiting behind it; the intent is still passed on and reaches
     * onHandleIntent, where CANCEL does nothing.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio337649_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
