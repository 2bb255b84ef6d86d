/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the service's worker thread. The
 * static current playlist is what every action reads or replaces. Each action moves the volatile
 * status through in-progress and outcome values, and setStatus copies each value into private
 * shared preferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any context. Results reach the rest of the app only as broadcasts: loaded, expanded, saved, not
 * loaded, or a generic error carrying the status name. A CANCEL start command flags the service,
 * cancels the active loader or builder and stops the service.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337661_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance, starting as UNKNOWN. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held across service instances. LOAD and a successful EXPAND replace it; EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the most recent load or save, kept in a field so cancellation on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the most recent expand, kept in a field so cancellation on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once a CANCEL start command sets this flag, nothing in this class clears it, so every later
     * LOAD or EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio337661_PlaylistManager() {
        super("Audio337661_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because queued intents wait behind the one
        // that is running. The intent is still passed to super below, so it is also queued, and
        // onHandleIntent then ignores it.
        if (intent != null && "com.pelberix.soundeffects.Audio337661.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // running or pending work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left to finish writing; in any other status a
        // running or pending loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the file and fails if it is older than the max age, which defaults to
            // 86400000 ms (one day). On success it replaces the current playlist.
            if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename;
                long maxAgeMilliseconds;
                filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                maxAgeMilliseconds = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist;
                // A missing or empty filename fails before any loader is created; when the
                // filename is null, the error broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    // No filename provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation overrides the load result. A CANCEL flag, or a loader or builder
                // left in a cancelled state, turns even a successfully loaded playlist into
                // CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist == null) {
                        // loadPlaylist may already have set NOT_FOUND, STALE or ERROR_LOADING.
                        // Only a status still at LOADING is overwritten, so the broadcast carries
                        // the specific reason.
                        if (status == PlaylistStatus.LOADING) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if ((loadedPlaylist != null)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays at whatever loadPlaylist set, which is FRESH after a
                            // successful read.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;

            } else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one's id, name and metadata plus
                // the tracks in four string-array resources, then optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;
                final int FilesArrayResourceId, TitlesArrayResourceId, DescriptionsArrayResourceId, TrackTypesArrayResourceId;
                Resources appResources;
                String filename;
                boolean saveAfterExpanding;
                FilesArrayResourceId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
                TitlesArrayResourceId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
                DescriptionsArrayResourceId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                TrackTypesArrayResourceId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test, for example null with the flag true gives true, and
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    appResources = getResources();
                    if (appResources != null) {
                        // The builder is stored in the field before building so a CANCEL on the
                        // main thread can reach it mid-build.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] Files, Titles, Descriptions, TrackTypes;
                            Files = appResources.getStringArray(FilesArrayResourceId);
                            Titles = appResources.getStringArray(TitlesArrayResourceId);
                            Descriptions = appResources.getStringArray(DescriptionsArrayResourceId);
                            TrackTypes = appResources.getStringArray(TrackTypesArrayResourceId);

                            // The metadata is copied onto the builder before build so the expanded
                            // playlist keeps the old description, author, category and creation
                            // value.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.created = oldPlaylist.created;

                            newPlaylist = expander.addTracks(Files, Titles, Descriptions, TrackTypes).build();
                        }
                    }
                }
                // The builder's cancel state is checked after build, so a cancel during building
                // discards any result and reports CANCELLED_EXPANDING with the old id.
                if (!(expander != null && expander.isCancelled())) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker thread after the expand broadcast, moving
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

            } else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist; a null playlist or a missing filename becomes
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;

            } else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already handled in onStartCommand, so there is nothing left to do on
                // the worker thread.
                return;
            }


        }
    }

    /**
     * Every failure and cancellation shares this one broadcast. Receivers tell the cases apart by
     * the STATUS name, and FILENAME or PLAYLIST_ID is added only when the caller passes a non-null
     * value.
     */
    private void broadcastError(final String filename, final String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Because the loader is kept in the field while status is SAVING, onDestroy leaves this
        // save running.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Attempts to load the playlist from the specified filename.
     * If the playlist is stale or cannot be loaded, the reason
     * is recorded as the service status.
     *
     * @return Playlist object or null if the playlist could not be loaded for ANY reason
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis, modificationDifferenceMillis;
                // The current time is taken before loading, so the time spent loading does not
                // count toward the file's measured age.
                nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null without changing status. The caller then
                // reports it as CANCELLED_LOADING through its cancel check, or as ERROR_LOADING
                // through its LOADING check.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                modificationDifferenceMillis = nowMillis - loader.timestamp;
                // A max age of zero or less turns off the age check, and a timestamp in the future
                // also counts as stale. Example: with a max age of 86400000 and a timestamp
                // 90000000 ms before now, the difference is over the limit, so the status is
                // STALE.
                if (maxAgeMilliseconds > 0 && (modificationDifferenceMillis < 0 || modificationDifferenceMillis > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // A missing file is recorded separately from other I/O errors, so the not-loaded
                // broadcast can report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * The status is written with commit, which blocks until it is stored, so a getStatus call from
     * another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337661.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Is the playlist currently being expanded into multiple files
     * from one file?
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being loaded?
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading here.
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Is a playlist currently being saved?
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as saving too, since an expand can end in a save.
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Reads the stored status rather than the field, so it reflects the last value any instance
     * stored. It returns UNKNOWN when nothing has been stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pelberix.soundeffects.Audio337661.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }
}
