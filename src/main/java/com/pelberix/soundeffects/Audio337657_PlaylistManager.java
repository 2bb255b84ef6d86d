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
 * IntentService runs each intent one at a time on a worker thread. The current status is also
 * written to shared preferences, so the static helpers below can read it with no service instance
 * running.
 */
public class Audio337657_PlaylistManager extends IntentService {

  /** The value of the <code>action</code> parameter in the <code>Intent</code>
   *  that starts the <code>PlaylistManager</code> to load a <code>Playlist</code>
   *  from a file. */
  static final String ACTION_LOAD_PLAYLIST =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.action" +
    ".LOAD";
  
  /** The value of the <code>action</code> parameter in the <code>Intent</code>
   *  that starts the <code>PlaylistManager</code> to expand a <code>Playlist</code>
   *  from the resources bundled in the app. */
  static final String ACTION_EXPAND_PLAYLIST =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.action" +
    ".EXPAND";
  
  /** The value of the <code>action</code> parameter in the <code>Intent</code>
   *  that starts the <code>PlaylistManager</code> to save a <code>Playlist</code>
   *  to a file. */
  static final String ACTION_SAVE_PLAYLIST =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.action" +
    ".SAVE";
  
  /** The value of the <code>action</code> parameter in the <code>Intent</code>
   *  that starts the <code>PlaylistManager</code> to cancel loading,
   *  expanding, or saving the <code>Playlist</code>. */
  static final String ACTION_CANCEL_PLAYLIST =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.action" +
    ".CANCEL";
  
  /** The <code>Intent</code> indicating that a <code>Playlist</code> loaded
   *  successfully. */
  static final String BROADCAST_PLAYLIST_LOADED =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast" +
    ".PLAYLIST_LOADED";
  
  /** The <code>Intent</code> indicating that a <code>Playlist</code> was not
   *  loaded. */
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast" +
    ".PLAYLIST_NOT_LOADED";
  
  /** The <code>Intent</code> indicating that a <code>Playlist</code> expanded
   *  successfully. */
  static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast" +
    ".PLAYLIST_EXPANDED";
  
  /** The <code>Intent</code> indicating that a <code>Playlist</code> saved
   *  successfully. */
  static final String BROADCAST_PLAYLIST_SAVED =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast" +
    ".PLAYLIST_SAVED";
  
  /** The <code>Intent</code> indicating that a <code>Playlist</code> could not
   *  be loaded, expanded, or saved. */
  static final String BROADCAST_PLAYLIST_ERROR =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager.broadcast" +
    ".ERROR";
  
  /** The <code>extra</code> that contains the name of a file that contains a
   *  serialized <code>Playlist</code>. */
  static final String EXTRA_FILENAME =
    "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
  
  /** The <code>extra</code> that indicates whether a <code>Playlist</code> is
   *  stale. If the playlift is older than the number of milliseconds in the
   *  extra, it will not be loaded. */
  static final String EXTRA_MAX_AGE_MILLISECS =
    "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /** The <code>extra</code> that contains the resource ID of an array of names
   *  of <code>AudioItem</code> MP3 files. */
  static final String EXTRA_FILES_RES_ID =
    "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
  
  /** The <code>extra</code> that contains the resource ID of an array of titles
   *  for <code>AudioItem</code>s in an array of titles for an "expand"
   *  operation on builtin audio.  */
  static final String EXTRA_TITLES_RES_ID =
    "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
  
  /** The <code>extra</code> that contains the resource ID of an array of
   *  descriptions for <code>AudioItem</code>s in an array supplied in an
   *  "expand" operation on builtin audio.  */
  static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /** The <code>extra</code> that contains the resource ID of an array of
   *  track types for <code>AudioItem</code>s in an array supplied in an
   *  "expand" operation on builtin audio.  */
  static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /** The <code>extra</code> that contains the playlist ID in the broadcast
   *  sent when a playlist has been expanded, and in error broadcasts. */
  static final String EXTRA_PLAYLIST_ID =
    "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
  
  /** The <code>extra</code> that indicates whether a <code>Playlist</code>
   *  should be saved to a file after it is expanded. */
  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.pelberix.soundeffects.PlaylistManager.extra" +
    ".SAVE_AFTER_EXPANDING";
  
  /** The <code>extra</code> that contains the status of a
   *  <code>PlaylistManager</code> operation. */
  static final String EXTRA_STATUS =
    "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
  
  /**
   * The preferences file and key that hold the status. The value is a PlaylistStatus constant
   * name, which readStatus parses back with valueOf.
   */
  private static final String PREFS_NAME =
    "com.pelberix.soundeffects.Audio337657.PlaylistManager";
  
  private static final String PREFS_STATUS = "STATUS";
  
  /**
   * This is volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent uses it on the worker thread. Both load and save use it.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  /** Whether cancellation of operations has been requested. */
  private volatile boolean cancelled;
  
  /** The status of the loader, expander, and saver.  */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** The playlist that has most recently been loaded or expanded, or set
   *  through <code>setCurrentPlaylist</code>. */
  private static Playlist currentPlaylist;

  public Audio337657_PlaylistManager() {
    super("Audio337657_PlaylistManager");
  }
  
  /**
   * This is static, so every service instance and any caller share it. It stays null until a load
   * or expand succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns null when the load is cancelled, failed, stale, missing or unreadable. A
   * maxAgeMilliseconds of zero or less turns off the age check.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMilliseconds) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader == null)
      return null;
    try {
      // The time is taken before the load, so the time spent reading does not count toward the
      // age.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancel leaves the status as the caller set it (LOADING), and the caller checks for
      // cancellation itself. A failure sets ERROR_LOADING.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      final long age = now - loader.timestamp;
      // With a max age of 86400000 and a file saved 90000000 ms ago, the playlist is STALE. A
      // negative age, where timestamp is after now, is also STALE.
      if (0 < maxAgeMilliseconds && 
        (age < 0 || age > maxAgeMilliseconds)) {
        setStatus(PlaylistStatus.STALE);
        playlist = null;
      } else {
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Every path ends in a broadcast: SAVED on success, or an error with ERROR_SAVING. A null or
   * empty filename is rejected before anything is written.
   */
  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The saver is kept in loader so that a cancel request can reach it. onDestroy leaves it
    // running while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(broadcast);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The field is updated first for broadcasts. commit() writes synchronously, so readStatus sees
   * the new value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus value) {
    status = value;
    SharedPreferences prefs =
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null == prefs)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (null == editor)
      return;
    editor.putString(PREFS_STATUS, value.name());
    editor.commit();
  }
  
  /**
   * Call setStatus first, because the broadcast carries the current status name. The filename and
   * id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != filename)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (null != id)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    sendBroadcast(broadcast);
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  private static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs &&
      prefs.contains(PREFS_STATUS)) {
      storedStatus = PlaylistStatus.valueOf(prefs.getString(
        PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * Only a pending or running load is cancelled here. A loader used for saving is left alone while
   * the status is SAVING.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING)
      if (loader != null &&
        (loader.isPending() || loader.isRunning()))
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null &&
      (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  /**
   * A cancel intent reaches this method but needs no work here, since onStartCommand already acted
   * on it on the main thread.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is 86400000 ms, which is 24 hours. Passing zero or less disables the age
      // check.
      final long maxAgeMilliseconds = intent.getLongExtra(
        EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // An empty filename still moves the status through LOADING to ERROR_LOADING.
      if (null == filename || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
      // Cancellation is checked after the load and wins over any result. It is reported as an
      // error with CANCELLED_LOADING, not as NOT_LOADED.
      if (cancelled || 
        (loader != null && loader.isCancelled()) ||
        (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Receivers read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING apart.
      if (null == playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
      } else {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // This is set before the broadcast, so receivers calling getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
      }
    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding keeps the current playlist's id and metadata, and replaces its items with the
      // items from the resource arrays.
      Playlist maybePlaylist = currentPlaylist;
      if (null == maybePlaylist) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist playlist = null;
      String id = maybePlaylist.id;
      // All four IDs must be supplied. A missing one defaults to 0, and getStringArray then throws
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test. savePlaylist then rejects it and broadcasts
      // ERROR_SAVING.
      boolean savePlaylist =
        !"".equals(filename) &&
        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        // nothing is built, so only the cancellation is reported
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, maybePlaylist.id);
        return;
      } else {
        Resources resources = getResources();
        if (resources != null) {
          // This is held in a field so that onStartCommand or onDestroy can cancel it during the
          // build.
          expander = new Playlist.PlaylistBuilder(maybePlaylist.id,
                                                  maybePlaylist.name);
          if (expander != null) {
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // populate the PlaylistBuilder with the other Playlist variables
            expander.description = maybePlaylist.description;
            expander.category = maybePlaylist.category;
            expander.author = maybePlaylist.author;
            expander.link = maybePlaylist.link;
            playlist = expander.addTracks(filenames,
                                         titles,
                                         descriptions,
                                         trackTypes).build();
          }
        }
      }
      // A cancel that arrives during the build wins over a built playlist. The id was taken before
      // building.
      if (null != expander && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
        return;
      }
      if (null != playlist) {
        setStatus(PlaylistStatus.EXPANDED);
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          sendBroadcast(broadcast);
        }
        // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING and
        // then SAVED or ERROR_SAVING.
        if (savePlaylist)
          savePlaylist(playlist, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null current playlist sends ERROR_SAVING through savePlaylist.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }
  
  /**
   * This runs on the main thread as soon as the intent arrives, so a cancel takes effect without
   * waiting behind the job on the worker thread. The intent is still passed on to super.
   */
  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {
    if (null != intent && 
      ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
      this.cancelled = true;
      if (null != loader)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (null != expander)
        expander.cancel();
      // Stopping the service also calls onDestroy, which cancels any pending or running work.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
