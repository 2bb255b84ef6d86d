/*
 * Runs playlist requests one at a time on a worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. The process-wide static
 * currentPlaylist links these steps, because LOAD and EXPAND replace it and SAVE and EXPAND read
 * it, so EXPAND needs a prior LOAD or setCurrentPlaylist. Each outcome is announced by a broadcast
 * in CATEGORY_DEFAULT. Each step's status is kept in a field and also committed to private
 * SharedPreferences, so the static is* helpers can read it from any component. CANCEL is acted on
 * in onStartCommand on the main thread, because onHandleIntent would only see it after the running
 * request finished.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337650_PlaylistManager extends IntentService {

    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL also takes effect earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337650.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337650.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337650.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337650.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts: NOT_LOADED covers a stale or missing file, and ERROR covers failures and
     * cancels; both carry EXTRA_STATUS with the status name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extras; the four *_RES_ID extras must name string-array resources for EXPAND.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.pelberix.soundeffects.Audio337650.PlaylistManager";

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader last created by loadPlaylist or savePlaylist, so cancel and onDestroy can
     * reach it while it works.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, by ACTION_CANCEL; each new service instance starts with false.
     */
    private volatile boolean cancelled;

    public Audio337650_PlaylistManager() {
        super("Audio337650_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so an activity can ask without a service
     * instance; for example, a stored EXPANDING gives true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader created for a save is left alone while the status is SAVING, so destroying the
        // service does not mark a save in progress as cancelled.
        if (PlaylistStatus.SAVING != status && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // With a null intent nothing is done here, and the call passes straight to super.
        if (null != intent) {
            final String action = intent.getAction();
            // Handled here because IntentService queues intents behind the running one; setting
            // these flags lets the worker see the cancel after loading or before building.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so it is queued and later reaches
                // onHandleIntent, where CANCEL does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first so that isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist may be up to one day old.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name skips loading and sends ERROR with ERROR_LOADING; a null
                // name is then left out of the broadcast.
                if (null != fileName && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Checked before the null test, because loadPlaylist returns null on cancel
                    // without setting a status; this sends ERROR with CANCELLED_LOADING instead of
                    // NOT_LOADED.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {

                        if (null != playlist) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist; the status stays FRESH as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy of the static, so a setCurrentPlaylist call during expansion cannot
                // change which skeleton is used; its id, name, text, background, path and base URL
                // carry over.
                final Playlist skeletonPlaylist = currentPlaylist;
                if (null != skeletonPlaylist) {
                    final String playlistId = skeletonPlaylist.id;
                    // A missing extra gives 0, which names no resource; getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, so the empty-string test passes and a save can
                    // be requested with it; savePlaylist then rejects null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building stops here and reports the skeleton's
                    // id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    } else if (null != skeletonPlaylist) {

                        final Resources res = getResources();
                        if (null != res) {
                            // Stored in the field before building, so CANCEL or onDestroy can
                            // cancel it while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(
                                    skeletonPlaylist.id,
                                    skeletonPlaylist.name);
                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = expander;
                                builder.defaultText = skeletonPlaylist.defaultText;
                                builder.background = skeletonPlaylist.background;
                                builder.path = skeletonPlaylist.path;
                                builder.baseUrl = skeletonPlaylist.baseUrl;
                                playlist = builder
                                        .addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();

                            }
                        }
                    }

                    // A cancelled expander wins even if build returned a playlist; currentPlaylist
                    // then stays the skeleton.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != playlist) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast; a save that follows moves the status
                            // on from EXPANDED to SAVED or ERROR_SAVING.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playListFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with no playlist or an empty name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playListFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a successful save returns early; invalid input and an IOException both fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String playListFileName) {
        if (null != playlist && null != playListFileName
                && !"".equals(playListFileName)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field; onDestroy checks for SAVING so that it does
            // not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, playListFileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, playListFileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playListFileName, null);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException; status is set
     * for each case except cancel (a failure sets ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }

        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();

            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            final long ageMilliSecs = now - loader.timestamp;
            // A max age of zero or less turns the check off. With a one-day limit (86,400,000 ms),
            // a timestamp 90,000,000 ms old is STALE, and so is a timestamp in the future, which
            // gives a negative age.
            if (maxAgeMilliSecs > 0
                    && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Takes EXTRA_STATUS from the current status field, so callers set the status before calling;
     * the file name and id are added only when non-null.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        final Intent brokenIntent = new Intent();
        brokenIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        brokenIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brokenIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            brokenIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            brokenIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(brokenIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * its enum constant with valueOf.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            final String statusName = prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
}
