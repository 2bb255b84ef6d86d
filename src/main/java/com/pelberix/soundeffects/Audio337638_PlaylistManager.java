/*
 * Runs playlist jobs (load from file, expand with tracks from string-array resources, save to
 * file) one intent at a time on the IntentService worker thread, and reports each outcome by
 * broadcast. Each status change is written to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from any Context. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which ACTION_SAVE and ACTION_EXPAND take as
 * input, so a load normally comes first. Cancellation arrives through onStartCommand on the main
 * thread and reaches the running job through the volatile cancel flag, loader and expander fields.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelberix.soundeffects.Playlist.PlaylistBuilder;
import com.pelberix.soundeffects.Playlist.PlaylistLoader;
import com.pelberix.soundeffects.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337638_PlaylistManager extends IntentService
{

	/**
	 * Handled mainly in onStartCommand, before the intent is queued, so it can stop a job already
	 * running instead of waiting behind it.
	 */
	public static final String ACTION_CANCEL =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.action.SAVE";
	
	/**
	 * Success broadcasts carry EXTRA_FILENAME or EXTRA_PLAYLIST_ID; the error and not-loaded
	 * broadcasts also carry EXTRA_STATUS as a PlaylistStatus name.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLISTBUILDER_ERROR =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS =
		"com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_FILENAME =
		"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID =
		"com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
	
	// Name of the parameter that specifies the maximum age of the playlist
	// specified by EXTRA_FILENAME. If you omit this parameter, then
	// MAX_AGE_MILLISECS_DEFAULT will be used.
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
		"com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default value for the maximum age of the playlist specified by
	// EXTRA_FILENAME, used when EXTRA_MAX_AGE_MILLISECS is omitted.
	public static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000L;
	
	private static final String PREFS_NAME =
		"com.pelberix.soundeffects.Audio337638.PlaylistManager";
	
	/**
	 * Holds PlaylistStatus.name(), which getStoredStatus turns back into the enum with valueOf.
	 */
	public static final String PREF_STATUS = "STATUS";

	// Playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Set only by onStartCommand; checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	
	private volatile PlaylistLoader loader;

	/**
	 * In-memory copy of the last persisted status; broadcastError reads it for EXTRA_STATUS, so
	 * setStatus must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio337638_PlaylistManager()
	{
		super("Audio337638_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or the load was cancelled, with
	 * status set to NOT_FOUND, STALE or ERROR_LOADING; a cancelled load leaves status at LOADING
	 * for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistLoader loader = new PlaylistLoader();
		// Published before load starts so onStartCommand or onDestroy can mark it CANCELLED while
		// it runs.
		this.loader = loader;
		if (loader != null)
		{
			try
			{
				// Load playlist.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    
			        // Check file age.
	                long saved = loader.timestamp;
	                // The current time is taken before load, so time spent loading does not count
	                // toward the age.
	                long millisecsSinceSaved = now - saved;
	                // A maxAge of zero or less disables the check; a negative age (timestamp ahead
	                // of the clock) counts as stale. Example: default maxAge 86,400,000 and a file
	                // saved 25 hours ago gives 90,000,000, so STALE.
	                if (maxAgeMillisecs > 0 &&
	                    (millisecsSinceSaved < 0 ||
	                     millisecsSinceSaved > maxAgeMillisecs))
	                {
	                    this.setStatus(PlaylistStatus.STALE);
	                    playlist = null;
	                }
	                else {
				        // The playlist body is read only after the age check passes.
				        playlist = loader.readPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
	                }
				}
				else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
		    }
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	// This does not broadcast any event.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it; onDestroy skips cancelling the loader
			// while status is SAVING, letting the save finish.
			this.loader = new PlaylistLoader(playlist);
			
			PlaylistLoader loader = this.loader;
			if (loader == null){
				return;
			}
			
			try
			{
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Uses commit(), which writes synchronously, so a status query right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLISTBUILDER_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Audio337638_PlaylistManager.getStoredStatus(context) ==
			   PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status =
			Audio337638_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status =
			Audio337638_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gives UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));	
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * The loader is left alone during a save so the file is not cut off midway; a pending or
	 * running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = LoaderState.CANCELLED;
		}
		
		if (this.expander != null &&
			(this.expander.isPending() ||
			 this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		// ACTION_LOAD ==============================================
		
		if (ACTION_LOAD.equals(action))
		{	
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours when the extra is absent.
			long maxAgeMillisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						            MAX_AGE_MILLISECS_DEFAULT);
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive at any point during it; a
				// cancel takes precedence over any loaded result.
				if (this.cancelRequested ||
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
				{
				    // Besides the cancel flag, check the loader and the
				    // expander, which onStartCommand may have stopped while
				    // the playlist was loading.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					// A null result is reported with the status loadPlaylist set, letting
					// receivers tell STALE from NOT_FOUND from ERROR_LOADING.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Updated before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		
		// ACTION_EXPAND ============================================
		
		else if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// Read once into a local so the whole expand works on one playlist even if the static
			// field changes.
			Playlist current = currentPlaylist;
			if (current != null)
			{
				// Track data is read from string-array resources whose ids
				// are passed as extras.
				String playlistId = current.id;
				// An absent resource id extra defaults to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = (!"".equals(filename) &&
						        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
				if (this.cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
				}
				else if (current != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// Create a PlaylistBuilder.
						PlaylistBuilder expander = 
							new PlaylistBuilder(current.id, current.name);
						// Published so a cancel from the main thread can reach the builder while
						// tracks are added.
						this.expander = expander;
						if (expander != null)
						{
							// Get track data.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the prefixes of the current playlist into
							// the new playlist.
							expander.folderPath = current.folderPath;
							expander.titlePrefix = current.titlePrefix;
							expander.descriptionPrefix = current.descriptionPrefix;
							expander.trackTypePrefix = current.trackTypePrefix;

							// Add tracks to the new playlist.
							PlaylistBuilder builder = 
								expander.addTracks(files, titles, descriptions, trackTypes);
							
							// Build the new Playlist.
							playlist = builder.build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
				
				// Already reported when the cancel flag was seen, so no second broadcast is sent.
				if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
				{
					// Already reported when the cancel flag was seen.
				}
				else if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the expanded broadcast, moving status from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (save)
					{
						this.savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Expanding needs a current playlist, so without one the error carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		// ACTION_SAVE ==============================================
		
		else if (ACTION_SAVE.equals(action))
		{	
			// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(currentPlaylist, filename);
		}

		// ACTION_CANCEL ============================================
		
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do here; onStartCommand handles cancellation.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is how a cancel reaches a job
	 * that onHandleIntent is still running; the cancel intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null) {

    		final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	    	{
    			this.cancelRequested = true;
	    	    if (this.loader != null) {
	    	        this.loader.state = LoaderState.CANCELLED;
	    	    }
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	    		// Asks the service to stop, which leads to onDestroy repeating the cancellation
	    		// for anything still pending or running.
	    		this.stopSelf();
	    	}
	    }
    	return super.onStartCommand(intent, flags, startId);
	}

}
