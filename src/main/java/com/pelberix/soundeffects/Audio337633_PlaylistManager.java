/*
 * Loads a playlist file on a worker thread, expands a loaded playlist with tracks taken from
 * string-array resources, and saves a playlist, reporting each outcome by broadcast. The static
 * sharedPlaylist carries results from one request to the next: a successful LOAD sets it, EXPAND
 * reads it and replaces it, and SAVE writes it out. Each step's status is written both to a field
 * and to SharedPreferences, so other components can query it through the static is... helpers.
 * CANCEL is handled in onStartCommand on the main thread, where it sets a flag and cancels the
 * current loader and builder.
 */
package com.pelberix.soundeffects;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337633_PlaylistManager extends IntentService {


  //The most recent Playlist loaded or expanded by this service.
  private static Playlist sharedPlaylist;

  static Playlist getSharedPlaylist()
  { return sharedPlaylist; }

  static void setSharedPlaylist(Playlist playlist)
  { sharedPlaylist=playlist; }


  /**
   * LOAD, EXPAND and SAVE run in order on the worker thread in onHandleIntent; CANCEL takes effect
   * in onStartCommand.
   */
  public static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.CANCEL";

  /**
   * Every broadcast adds CATEGORY_DEFAULT, so receivers filter on these actions.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.ERROR";

  /**
   * PREF_STATUS in this preferences file holds a PlaylistStatus name.
   */
  public static final String PREFS_PLAYLIST_MANAGER = "com.pelberix.soundeffects.Audio337633.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";

  public static final String EXTRA_FILENAME =
      "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
      "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =
      "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID =
      "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Missing means AlarmManager.INTERVAL_DAY; zero or negative turns off the age check in
   * loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";


  /**
   * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
   * read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * In the code shown, nothing sets this back to false, so after a CANCEL every later LOAD or
   * EXPAND handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * broadcastError copies this into EXTRA_STATUS, so it must be set before that call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  public Audio337633_PlaylistManager() { super("Audio337633_PlaylistManager"); }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }


  /**
   * Returns a playlist only when the file loads and is fresh; otherwise it returns null and sets
   * STALE, NOT_FOUND or ERROR_LOADING, and if the loader was cancelled without failing, the status
   * stays as the caller left it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist=null;

    playlistFile=new Playlist.PlaylistLoader();

    if(playlistFile==null) return null;

    try
    {
      // The time is taken before loading, so the load time is not counted in the age. With maxAge
      // 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and the result is
      // STALE.
      long now=System.currentTimeMillis();
      playlistFile.load(this,filename);

      if(!playlistFile.isCancelled()&&!playlistFile.hasFailed())
      {
        long age=now - playlistFile.timestamp;

        //A file older than maxAgeMilliSecs, or dated in the future, is not used.
        if(maxAgeMilliSecs>0&&(age<0||age>maxAgeMilliSecs))
        { setStatus(PlaylistStatus.STALE); }
        else
        {
          playlist=playlistFile.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
      else if(playlistFile.hasFailed())
      { setStatus(PlaylistStatus.ERROR_LOADING); }
    }
    catch(FileNotFoundException e)
    {
      // This catch must come before IOException because FileNotFoundException is a subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
     }
    catch(IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
     }

    return playlist;
   }


  /**
   * Success broadcasts SAVED and returns early; a null playlist, a null or empty filename, or an
   * IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist!=null&&filename!=null&&!"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      playlistFile=new Playlist.PlaylistLoader(playlist);

      if(playlistFile==null) return;

      try
      {
        playlistFile.save(this,filename);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent=new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);

        sendBroadcast(broadcastIntent);
        return;
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename,null);
  }


  //Keeps the status in a field and in SharedPreferences, so other components can read it.
  private void setStatus(PlaylistStatus status)
  {
    // commit() writes synchronously, so readStatus in another component sees the new value once
    // this returns.
    this.status=status;

    SharedPreferences prefs=getSharedPreferences(PREFS_PLAYLIST_MANAGER,
        Context.MODE_PRIVATE);

    if(prefs!=null)
    {
      SharedPreferences.Editor editor=prefs.edit();

      if(editor!=null)
      {
        editor.putString(PREF_STATUS,status.name());
        editor.commit();
      }
    }
  }


  /**
   * The current status goes with the error so receivers can tell which operation failed; the
   * filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent=new Intent();

    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS,status.name());

    if(filename!=null) broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    if(playlistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

    sendBroadcast(broadcastIntent);
  }


  /**
   * These helpers read the persisted status, so callers need no binding to the service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=readStatus(contextWrapper);
    return status==PlaylistStatus.EXPANDING;    //All other values return false.
  }


  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=readStatus(contextWrapper);
    return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=readStatus(contextWrapper);
    return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
  }


  /**
   * Returns UNKNOWN when the key has never been written.
   */
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;

    SharedPreferences prefs=contextWrapper.getSharedPreferences(
        PREFS_PLAYLIST_MANAGER,Context.MODE_PRIVATE);

    if(prefs!=null&&prefs.contains(PREF_STATUS))
    {
      status=PlaylistStatus.valueOf(
          prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }


  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is not cancelled, so a save in progress is not cut short by the
    // service stopping.
    if(status!=PlaylistStatus.SAVING)
    {
      if(playlistFile!=null&&(playlistFile.isPending()||playlistFile.isRunning()))
      {
        playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if(expander!=null&&(expander.isRunning()||expander.isPending()))
    { expander.cancel(); }

    super.onDestroy();
   }


  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent==null) return;

    String action=intent.getAction();

    if(ACTION_LOAD.equals(action))
    {
      // The status is set before the filename is checked, so isLoadingOrExpanding reports true for
      // the whole request.
      setStatus(PlaylistStatus.LOADING);

      String filename=intent.getStringExtra(EXTRA_FILENAME);

      long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        AlarmManager.INTERVAL_DAY);

      Playlist playlist=null;
      if(filename!=null&&!"".equals(filename))
        playlist=loadPlaylist(filename,maxAgeMilliSecs);
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,null);
        return;
      }

      // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even if a
      // playlist was read.
      if(!cancelled&&(playlistFile==null||!playlistFile.isCancelled())
          &&(expander==null||!expander.isCancelled()))
      {
        if(playlist!=null)
        {
          if(playlist!=null)
          {
            Intent broadcastIntent=new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is set before the broadcast so receivers calling
            // getSharedPlaylist see the new one.
            sharedPlaylist=playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);

            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // the receiver can tell why nothing loaded.
          Intent broadcastIntent=new Intent();

          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS,status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME,filename);

          sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename,null);
      }
    }
    else if(ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Requires a playlist from an earlier LOAD or EXPAND, or from setSharedPlaylist.
      Playlist original=sharedPlaylist;

      if(original==null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
        return;
      }

      // The id is kept so error broadcasts can name the playlist even when no expanded result
      // exists.
      String playlistId=original.id;

      // Missing extras default to 0; the four arrays are passed together, and addTracks decides
      // how their entries pair up.
      int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0),
          titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0),
          descsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
          typesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

      String filename=intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns off saving; a null filename does not, and savePlaylist then
      // reports ERROR_SAVING.
      boolean saveImmediately="".equals(filename)?false:intent.getBooleanExtra(
         EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist playlist=null;

      if(cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null,original.id);
        return;
      }

      else if(original!=null)
      {
        Resources resources=getResources();

        if(resources!=null)
        {
          // The builder is stored in a field before use so CANCEL and onDestroy can reach it. It
          // copies the original's id, name, source fields and flags, so only the tracks differ.
          expander=new Playlist.PlaylistBuilder(original.id,original.name);

          if(expander!=null)
          {
            String[] files=resources.getStringArray(filesResId);
            String[] titles=resources.getStringArray(titlesResId);
            String[] descriptions=resources.getStringArray(descsResId);
            String[] types=resources.getStringArray(typesResId);

            expander.sourceType=original.sourceType;
            expander.sourceFile=original.sourceFile;
            expander.sourceUrl=original.sourceUrl;
            expander.flags=original.flags;

            playlist=expander.addTracks(files,titles,descriptions,types).build();
          }
        }
      }

      // Cancellation is checked before the result, so a playlist built after a cancel is
      // discarded.
      if(expander!=null&&expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null,playlistId);
      }
      else if(playlist!=null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        if(playlist!=null)
        {
            Intent broadcastIntent=new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the shared playlist means a later SAVE writes the expanded version.
            sharedPlaylist=playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

            sendBroadcast(broadcastIntent);
        }
        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
        // SAVED or an error.
        if(saveImmediately) savePlaylist(playlist,filename);
      }

      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,playlistId);
      }

      return;
    }
    else if(ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again only for valid input; otherwise the status moves straight
      // to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      Playlist playlist=sharedPlaylist;
      String filename=intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist,filename);
    }
}


  //Cancellation is handled here, because onHandleIntent runs queued on the worker thread.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, not queued behind the current job, so the cancel reaches work
    // already in progress. The intent is still passed to super and queued, but onHandleIntent has
    // no branch for ACTION_CANCEL.
    if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled=true;
      if(playlistFile!=null)
        playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if(expander!=null) expander.cancel();
      stopSelf();
    }

    return super.onStartCommand(intent,flags,startId);
  }
}
