/*
 * Runs playlist load, expand and save jobs that arrive as intents, and keeps the result in one
 * static playlist shared by every caller. A LOAD reads a file through a PlaylistLoader and rejects
 * the file when it is older than a maximum age. An EXPAND rebuilds the current playlist through a
 * PlaylistBuilder, adding tracks from four string-array resources, and can then save it. A SAVE
 * writes the current playlist to a file. Each step records its status in a field and in private
 * shared preferences, so other components can ask whether work is in progress, and each outcome is
 * announced by a broadcast; a CANCEL is acted on as soon as it arrives.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337648_PlaylistManager extends IntentService {
    /**
     * Set by successful LOAD and EXPAND jobs and read by EXPAND and SAVE; because it is static, it
     * outlives this service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and the running job must see a CANCEL.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this, and nothing here clears it, so a job still queued in the same
     * instance is also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio337648_PlaylistManager() {
        super("Audio337648_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough; every
     * other path returns null after setting a status that gives the reason. A maxAgeMillis of zero
     * or less turns the age check off.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        final Playlist ret = null;

        this.store = new Playlist.PlaylistLoader();
        if (this.store == null) { return ret; }

        try {
            // Taken before loading, so the time the load itself takes is not added to the file's
            // age.
            final long timeNow = System.currentTimeMillis();
            this.store.load(this, playlistFilename);
            if (this.store.isCancelled()) { return ret; }
            if (this.store.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return ret;
            }

            // Example: with a limit of 86400000 and a loader timestamp 36 hours old, the age is
            // 129600000, which is over the limit, so the status is STALE. A timestamp later than
            // now gives a negative age and is also treated as stale.
            final long fileAgeMillis = timeNow - this.store.timestamp;
            if (maxAgeMillis > 0
                    && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            final Playlist playlist = this.store.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);

            return playlist;

        } catch (final FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return ret;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio337648_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or a write error ends in ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);

        } else {

            this.setStatus(PlaylistStatus.SAVING);

            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) { return; }

            try {
                this.store.save(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
                this.sendBroadcast(broadcast);

            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Mirrors the status into private preferences so the static queries below can read it from any
     * context; commit writes synchronously, so the value is stored before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences pref = this.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337648.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status first. A
     * null filename or ID is left out of the intent.
     */
    private void broadcastError(final String playlistFilename, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());

        if (playlistFilename != null) {
            broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistID != null) {
            broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        this.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. A stored name must match a
     * PlaylistStatus constant for valueOf to accept it.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337648.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // service life-cycle

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled; a pending or running load or expand is stopped.
        if (this.status != PlaylistStatus.SAVING
                && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) { return; }

        final String action = intent.getAction();
        if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // The default of 86400000 milliseconds is 24 hours.
            final long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(playlistFilename, null);
                return;
            }

            final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);

            // Three kinds of cancellation are checked before the result is used, so a playlist
            // loaded just before a CANCEL is not published. The expander check can see a builder
            // kept from an earlier EXPAND in the same instance.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFilename, null);

            } else if (this.store != null && this.store.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFilename, null);

            } else if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFilename, null);

            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // get the new playlist.
                    Audio337648_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);

                    this.sendBroadcast(broadcast);
                }
            } else {
                // The STATUS extra tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
                this.sendBroadcast(broadcast);
            }

        } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            final Playlist partial = Audio337648_PlaylistManager.currentPlaylist;
            if (partial == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Captured here because currentPlaylist is replaced on success, and error broadcasts
            // must name the playlist that was being expanded.
            final String playlistID = partial.id;

            // All four IDs default to 0, which names no resource, so callers must supply every one
            // for getStringArray to find its array.
            final int filesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResID = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            // A missing filename is null, which passes the empty-string test. With the flag set,
            // savePlaylist still runs and reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(playlistFilename)
                    && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, partial.id);
                return;

            } else if (partial != null) {
                final Resources resources = this.getResources();

                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(partial.id, partial.name);

                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);

                        // The builder starts with only the id and name, so the rest of the
                        // metadata is copied from the partial playlist.
                        this.expander.description = partial.description;
                        this.expander.author = partial.author;
                        this.expander.category = partial.category;
                        this.expander.version = partial.version;

                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistID);

            } else if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);

                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelberix.soundeffects.Audio337648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio337648_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    this.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast, so the status then moves to SAVING
                // and on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, playlistFilename);
                }

            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistID);
            }

        } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when no playlist is loaded or
            // the filename is missing.
            this.setStatus(PlaylistStatus.SAVING);
            final String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
            this.savePlaylist(Audio337648_PlaylistManager.currentPlaylist, playlistFilename);

        } else if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
     * reaches the running job without waiting behind it. The CANCEL intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing. stopSelf ends the service,
     * and onDestroy then also stops any active loader or builder.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337648.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
