/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The working playlist sits in a static field shared by
 * every instance: a successful load or expand replaces it, and expand and save read it. Each step
 * writes its status both to a volatile field and to private SharedPreferences, so other components
 * can poll it through the static isX helpers and error broadcasts can carry it. Expand builds a
 * new playlist from the current one plus four string-array resources, and it can then save the
 * result. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker is still busy.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337645_PlaylistManager extends IntentService {
	
	// Constants
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337645.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337645.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337645.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD = "com.pelberix.soundeffects.Audio337645.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337645.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelberix.soundeffects.Audio337645.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337645.PlaylistManager.action.CANCEL";
	/**
	 * Public extra keys, read by receivers of this service's broadcasts and used by callers to
	 * fill request intents.
	 */
	public static final String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, or 24 hours, applied when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = ( 1000 * 60 * 60 * 24 );
	/**
	 * The status is kept in this preferences file under SP_STATUS, so it can be read from any
	 * ContextWrapper without a reference to the service.
	 */
	private static final String SP_NAME = "com.pelberix.soundeffects.Audio337645.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	
	public Audio337645_PlaylistManager() {
		super("Audio337645_PlaylistManager");
	}
	
	/**
	 * Static, so it outlives each service instance.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel request sets this, nothing in this class resets it, so later intents handled
	 * by the same instance take the cancelled branch.
	 */
	private volatile boolean cancelled = false;
	
	// Returns the current playlist, which is held in a static field
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Sets the current playlist. Listeners can pick up changes through
	// the BROADCAST_PLAYLIST_LOADED broadcast
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the in-memory field, so it works from any context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ( status == PlaylistStatus.EXPANDING )
			isExpanding = true;
		return isExpanding;
	}

	/**
	 * True for LOADING or EXPANDING as last persisted by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
			isLoadingOrExpanding = true;
		return isLoadingOrExpanding;
	}

	/**
	 * True for SAVING or EXPANDING as last persisted by setStatus.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
			isSavingOrExpanding = true;
		return isSavingOrExpanding;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if ( settings != null && settings.contains(SP_STATUS) ) {
			status = PlaylistStatus.valueOf(settings.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If the playlist loader is running and not saving, tell it to cancel now
		if ( status != PlaylistStatus.SAVING 
				&& playlistLoader != null )
		{
			if ( playlistLoader.isPending() 
					|| playlistLoader.isRunning() )
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// if there's an expander running, cancel it
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() 
					||  playlistExpander.isRunning() )
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Handles the load, expand and save actions and broadcasts their results
    @Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			
			// Load playlist action
			if ( ACTION_LOAD.equals(action) ) {
				// Set before any work, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
		        Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
			        // A cancel from any source counts: the service flag, the loader or the
			        // expander. This check comes before the null test because loadPlaylist also
			        // returns null after a cancel.
			        if ( !cancelled &&
			        		(playlistLoader == null || !playlistLoader.isCancelled()) &&
			        		(playlistExpander == null || !playlistExpander.isCancelled()) ) {
				        if ( playlist != null ) {
							// Publish a broadcast
							if ( playlist != null ) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistIntent);
							}
				        }
				        else {
				        	// EXTRA_STATUS tells receivers why nothing loaded, for example STALE
				        	// or NOT_FOUND as set inside loadPlaylist.
				        	Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistIntent.putExtra(EXTRA_STATUS, status.name());	
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
				        }
			        }
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand playlist action
			// Expanding a playlist using resource IDs for the array resources: files, titles, descriptions and track types
			else if ( ACTION_EXPAND.equals(action) ) {				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;			
				// This local shadows the static field, which is why the success path writes the
				// static through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null ) {
					String playlistId = currentPlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null fileName passes this test, so saving can be requested with no name;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if ( !"".equals(fileName) )
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The status set here is what the later CANCELLED_EXPANDING check finds, which
					// stops the error from being broadcast twice.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if ( currentPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// Stored in the field before building, so onStartCommand and onDestroy
							// can cancel it while addTracks and build run.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					        if ( playlistExpander != null ) {
					        	// Extract the metadata arrays
					    		String[] filesArr = res.getStringArray(filesResID);
					    		String[] titlesArr = res.getStringArray(titlesResID);
					    		String[] descriptionsArr = res.getStringArray(descriptionsResID);
					    		String[] trackTypesArr = res.getStringArray(trackTypesResID);
					    		// Copy the playlist settings, apply the resource 
					    		// arrays then do the expansion
					    		Playlist.PlaylistBuilder expander = playlistExpander;
					    		// Only id and name go through the constructor; these four settings
					    		// are copied so the expanded playlist keeps them.
					    		expander.refTime = currentPlaylist.refTime;
					    		expander.log = currentPlaylist.log;
					    		expander.playlistGroup = currentPlaylist.playlistGroup;
					    		expander.authors = currentPlaylist.authors;
					        	playlist = 
					        	expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr)
					        	.build();
					        }
						}
					}
			        // Cancellation is checked first, so a cancel wins even if build() returned a
			        // playlist.
			        if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
			        	// Already set and broadcast before the expander was created
			        }
			        else if ( playlistExpander != null && playlistExpander.isCancelled() ) {
			        	// The builder was cancelled while it was running; any playlist that
			        	// build() returned is dropped.
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
				    else if ( playlist != null ) {
				    	// EXPANDED is set before the broadcast and the optional save; a save then
				    	// moves the status on to SAVING and SAVED or ERROR_SAVING.
				    	setStatus(PlaylistStatus.EXPANDED);
				        // Publish a broadcast
						if ( playlist != null ) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio337645_PlaylistManager.currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistIntent);
						}
				    	if ( saveAfterExpanding ) {
				        	// Write the data to the specified file
							savePlaylist(playlist, fileName);
				        }
				    }
				    else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save current playlist as specified file
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING along with an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel action
			else if ( ACTION_CANCEL.equals(action) ) {
				// Handled in onStartCommand
			}
		}
    }
    
    // Loads the named playlist file; returns null if it is stale, cancelled or cannot be read
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
	    // Kept in the field so a cancel request or onDestroy can mark it CANCELLED during load.
	    playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
        	PlaylistStatus errorStatus = null;
        	try {
        		// Taken before load, so the age is measured from the start of the request.
        		// Example: with the 86,400,000 ms default, a timestamp 25 hours older than now
        		// gives an age of 90,000,000, which is over the limit, so the result is STALE.
        		long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Don't process an incomplete object graph after cancellation or failure
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					// Age of the loaded playlist
					long age = now - playlistLoader.timestamp;
					// A negative age, or one older than the specified maximum,
					// makes the playlist stale
					if ( maxAgeMillisecs > 0 
						 && ( age <0 || age > maxAgeMillisecs ) ) 
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is only read after the freshness check passes; if
						// readPlaylist throws IOException, the catch sets ERROR_LOADING and null
						// is returned.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
					errorStatus = playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
	        } catch (FileNotFoundException e) {
	        	// NOT_FOUND reaches callers through EXTRA_STATUS on the PLAYLIST_NOT_LOADED
	        	// broadcast, unless a cancel happened first.
	        	errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	            e.printStackTrace();
	            errorStatus = PlaylistStatus.ERROR_LOADING;
	        }
        	// A cancelled or failed load sets CANCELLED_LOADING or ERROR_LOADING and
        	// returns null.
        	if ( errorStatus != null ) 
        		setStatus(errorStatus);
        }
        return playlist;
	}
    
    // Saves the playlist to the named file and broadcasts the result
    private void savePlaylist(Playlist playlist, String filename) {
    	// Needs a playlist and a non-empty filename; otherwise control drops to the error steps at
    	// the end.
    	if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
	    	// This replaces the load-time loader in the field. With status at SAVING, onDestroy
	    	// leaves its state unchanged.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if ( playlistLoader == null )
	        	return;
	        try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        // Publish a broadcast
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistIntent);
				// The return skips the error steps below, which are reached only on IOException or
				// invalid arguments.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this
     * method; otherwise receivers see the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
		// Publish a broadcast
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());	
		if ( filename != null )
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(playlistIntent);
    }
    
    // Cancel requests act at once instead of waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, so it can flag the work that onHandleIntent is blocked on.
    	// stopSelf leads to onDestroy, which also cancels.
    	if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
    		cancelled = true;
    		if ( playlistLoader != null )
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if ( playlistExpander != null )
    			playlistExpander.cancel();
    		stopSelf();
    	}
        // The cancel intent is still queued by the superclass; onHandleIntent ignores
        // ACTION_CANCEL when it gets to it.
        return super.onStartCommand(intent, flags, startId);
    }    
}
