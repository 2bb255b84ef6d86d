/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. The static currentPlaylist is shared
 * across requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so an EXPAND or SAVE
 * acts on whatever the last successful LOAD or EXPAND produced. Every step writes its status both
 * to a field and to shared preferences, so the static query helpers can read it from any Context
 * without a service instance. Cancellation arrives through onStartCommand on the main thread,
 * which flags the service and cancels the current loader or builder; onHandleIntent checks these
 * after each piece of work.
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

// This class manages all playlist-related background IO and processing, including loading,
// expanding, and saving playlists. Since the actions performed by this class are implemented using
// a single IntentService, each playlist operation is performed asynchronously.
public class Audio337652_PlaylistManager extends IntentService {

    /**
     * Static, so it lives as long as the class stays loaded and is visible to other components
     * through getCurrentPlaylist, not just to this service instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the loader of the most recent load
     * or save.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Holds the builder of the latest EXPAND and is not cleared afterwards, so the cancellation
     * check in a later LOAD also consults it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later LOAD and EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts take their status
     * extra from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio337652_PlaylistManager() {
        super("Audio337652_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancel
     * after the header read leaves the status as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist newPlaylist = null;

        // A fresh loader per call, stored in the field so that a CANCEL arriving on the main
        // thread reaches the loader that is actually running.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {
                // The clock is read before the load, so the age is measured from when loading
                // started rather than from when it finished.
                long currentTimeMillis = System.currentTimeMillis();
                fileLoader.load(this, playlistFilename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long ageMillis = currentTimeMillis - fileLoader.timestamp;
                    // A maxAgeMillis of zero or less disables the age check. Example with the
                    // default 86400000: a timestamp two hours old gives age 7200000, which is
                    // within range, so the playlist is read; a timestamp in the future gives a
                    // negative age and is treated as STALE.
                    if (maxAgeMillis <= 0 || !(ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // readPlaylist is called only when the age check passes.
                        newPlaylist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, String playlistFilename) {
        if (!(thePlaylist == null || playlistFilename == null || "".equals(playlistFilename))) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field, but onDestroy leaves it running while status is SAVING
            // so a save in progress can finish.
            fileLoader = new Playlist.PlaylistLoader(thePlaylist);

            if (null == fileLoader)
                return;

            try {
                fileLoader.save(this, playlistFilename);
                // SAVED is set before the broadcast, so receivers that query the status see the
                // final value.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelberix.soundeffects.Audio337652.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcastIntent);

                // Returning here is what keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when the save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Every status change goes through here. commit writes synchronously, so by the time this
     * returns, readStatus in another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.pelberix.soundeffects.Audio337652.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (null != sharedPreferencesEditor) {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must set the status before calling this.
     * The filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent serviceResultIntent = new Intent();
        serviceResultIntent.setAction("com.pelberix.soundeffects.Audio337652.PlaylistManager.broadcast.ERROR");
        serviceResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistId != null)
            serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(serviceResultIntent);
    }

    /**
     * The static helpers read the persisted status rather than the field because their callers
     * hold only a Context; a stored value stays in place until the next setStatus, even after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((PlaylistStatus.LOADING == currentStatus)
                || (PlaylistStatus.EXPANDING == currentStatus));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((PlaylistStatus.SAVING == currentStatus)
                || (PlaylistStatus.EXPANDING == currentStatus));
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a constant's name makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.pelberix.soundeffects.Audio337652.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != sharedPreferences) && sharedPreferences.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any background file I/O that is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (null != fileLoader && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests are handled strictly in
     * arrival order; unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337652.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Checked before the result, so a cancelled load reports CANCELLED_LOADING and
                    // sends neither the loaded nor the not-loaded broadcast. Because the expander
                    // is kept, a cancelled earlier expansion also marks this load as cancelled.
                    if (cancelled || ((null != fileLoader) && fileLoader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            Intent serviceResultIntent = new Intent();
                            serviceResultIntent.setAction("com.pelberix.soundeffects.Audio337652.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            serviceResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist already get the new playlist.
                            currentPlaylist = loadedPlaylist;

                            serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);

                            sendBroadcast(serviceResultIntent);
                        }
                    } else {
                        Intent serviceResultIntent = new Intent();
                        serviceResultIntent.setAction("com.pelberix.soundeffects.Audio337652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        serviceResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
                        serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", playlistFilename);

                        sendBroadcast(serviceResultIntent);
                    }

                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.pelberix.soundeffects.Audio337652.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared playlist, so a reassignment during the
                // expansion does not change its source.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;

                if (sourcePlaylist != null) {

                    // Kept separately so the cancel and error broadcasts below can name the
                    // playlist.
                    expandedPlaylistId = sourcePlaylist.id;

                    // The four resource ids default to 0 and must name string array resources,
                    // since getStringArray throws Resources.NotFoundException for an id that does
                    // not exist.
                    int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String expandedPlaylistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
                    // A missing filename extra gives null, and "".equals(null) is false, so the
                    // flag can still be true; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) &&
                            intent.getBooleanExtra(
                                    "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {

                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the source playlist's details to the expander.
                                expander.name = sourcePlaylist.name;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.version = sourcePlaylist.version;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL received while the build was running is caught here, before the
                    // result is published, so a cancelled expansion never becomes the current
                    // playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // If a save follows, it overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, so the final stored status reflects the save.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent serviceResultIntent = new Intent();
                            serviceResultIntent.setAction(
                                    "com.pelberix.soundeffects.Audio337652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            serviceResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            serviceResultIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(serviceResultIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs synchronously on the worker thread and finishes before
                            // the next queued intent is handled.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        // Reached when no resources were available or the builder produced
                        // nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist exists, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelberix.soundeffects.Audio337652.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // SAVE always writes the shared current playlist; SAVING is set here and again
                // inside savePlaylist.
                Playlist thePlaylist = currentPlaylist;
                String playlistFilename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");

                savePlaylist(thePlaylist, playlistFilename);

            } else if ("com.pelberix.soundeffects.Audio337652.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a CANCEL take effect while a
     * long load or expansion is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Respond to cancellation request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337652.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != fileLoader)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }

        }

        // A CANCEL is still passed on and queued like any other intent; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
