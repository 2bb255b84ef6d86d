/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A load reads a named file and rejects it when it is older
 * than a maximum age. An expansion rebuilds the static current playlist from four string-array
 * resources and can then save it, and a save writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, which the static
 * isLoading, isSaving and isExpanding methods read from outside the service. A cancel request is
 * acted on in onStartCommand, before it is queued, by flagging the service and cancelling the
 * active loader or builder.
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

public class Audio337630_PlaylistManager extends IntentService {
	
	// Default maximum age of a loaded playlist
	final static private long PLAYLIST_TOO_OLD = 1440 * 60 * 1000; // One day

	/**
	 * Shared by every instance of the service: set after a successful load or expansion, and read
	 * by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	// extras 
	public final static String EXTRA_FILENAME = "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";	
	public final static String EXTRA_PLAYLIST_ID = "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";	
	public final static String EXTRA_FILES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";	
	public final static String EXTRA_TITLES_RES_ID = "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";	
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
	// actions 
	public final static String ACTION_EXPAND = "com.pelberix.soundeffects.Audio337630.PlaylistManager.action.EXPAND";
	public final static String ACTION_LOAD = "com.pelberix.soundeffects.Audio337630.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.pelberix.soundeffects.Audio337630.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.pelberix.soundeffects.Audio337630.PlaylistManager.action.CANCEL";
	// broadcasts
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelberix.soundeffects.Audio337630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// preferences
	private static final String PREF_FILE = "com.pelberix.soundeffects.Audio337630.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the builder of the latest expansion and the loader of the latest load or save, so that
	 * onStartCommand and onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	// getter and setter for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}	

	 public Audio337630_PlaylistManager( ) {
	      super( "Audio337630_PlaylistManager" );
	 }
	 
	 @Override
	 public void onCreate ( ) {
		 super.onCreate();
	 }
	 
	@Override 
	 public void onDestroy( ) {
		 // Cancel loading if it is happening, unless a save is in progress. 
		 if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
			// savePlaylist reuses the loader field, which is why a SAVING status must leave it
			// untouched.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 // Cancel expansion if it is happening. 
		 if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		 }

		 super.onDestroy( );
	 }	    
	     
	 @Override
	 protected void onHandleIntent( Intent intent ) {
		 if ( intent != null ) {
			 	String action = intent.getAction();					
			 	if ( ACTION_LOAD.equals(action) ) {						
			 		// The status stays LOADING until loadPlaylist sets FRESH, STALE, NOT_FOUND or
			 		// ERROR_LOADING, and a cancel overrides it below.
			 		setStatus(PlaylistStatus.LOADING);
			 		String filename = intent.getStringExtra(EXTRA_FILENAME);
			 		// A non-positive age passed here turns off the staleness check in
			 		// loadPlaylist.
			 		long stalePlaylistCutoff = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TOO_OLD);
					Playlist requestedPlaylist = null;
					if (filename != null && !"".equals(filename) )  {
						requestedPlaylist = loadPlaylist( filename, stalePlaylistCutoff);
					} else { // Filename is missing			
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError( filename, null);
						return;
					}
					// Checked after the load returns, so a cancel that arrives late still discards
					// a loaded playlist; an expander cancelled by an earlier request also counts.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {		
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null);
						return;
					}
					if (requestedPlaylist != null ) {				    		
				    	if (requestedPlaylist != null) {
							// Notify interested parties
				    	    Intent broadcastIntent = new Intent();
				    	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The loaded playlist replaces the shared one before receivers are
				    		// told, and the status stays FRESH as loadPlaylist left it.
				    		currentPlaylist = requestedPlaylist;
				    		broadcastIntent.putExtra( EXTRA_FILENAME, filename);
				    	    sendBroadcast(broadcastIntent);	
				    	}		
				    	return;
					} else { 
						// Broadcast failure to load
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
				    	// loadPlaylist.
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra( EXTRA_FILENAME, filename);
				    	sendBroadcast(broadcastIntent);	
					}
					return;			 		
			 	} 

			    // Expansion needs a current playlist, normally set by an earlier load, and keeps
			    // that playlist's id and name.
			    if ( ACTION_EXPAND.equals(action) ) {
			    	setStatus(PlaylistStatus.EXPANDING);
			    	String playlistId = null;
			    	Playlist playlist = currentPlaylist;
			    	if (playlist != null) {
				    	playlistId = playlist.id;    	
			    	} else { // Without a current playlist there is nothing to expand, so broadcast the error. 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);		
						return;
			    	}
			    	
			    	boolean saveAfterExpanding = false;				
			    	// All four array ids must be passed, because the default 0 is not a valid
			    	// resource id.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A save is requested only for a non-empty name; a null filename also passes
			    	// this test, and savePlaylist then reports ERROR_SAVING.
			    	if ( !"".equals(filename) ) {
			    		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	}
					Playlist requestedPlaylist = null;

					// Checked before building and again after it, since a cancel from
					// onStartCommand can arrive while addTracks runs.
					if ( cancelled ) {		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before any work so onStartCommand
							// can cancel it; the tracks come only from the four arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								// Expand the list.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Preserve the fields from the original playlist.
								expander.name = playlist.name;
								expander.description = playlist.description;
								expander.iconUri = playlist.iconUri;
								expander.largeIconUri = playlist.largeIconUri;
								requestedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
															.build();					
							}
						}															
					}
					
					boolean listExpansionCancelled = (expander != null && expander.isCancelled());							
					if ( listExpansionCancelled ) {		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
						return;
					}
					if (requestedPlaylist != null ) {
						// EXPANDED is set before the broadcast. When a save follows, savePlaylist
						// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Advise interested listeners that the list has been expanded.
						if (requestedPlaylist != null) {
							// Notify interested parties
				    	    Intent broadcastIntent = new Intent();
				    	    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = requestedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, requestedPlaylist.id);
				    	    sendBroadcast(broadcastIntent);	
				    	}					
						if ( saveAfterExpanding ) {
							savePlaylist( requestedPlaylist, filename);
						}						
					} else { // requestedPlaylist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId);		
					}			
			      	return;			   
			    }
			    		    
			    // Saves whatever the shared playlist is at this moment; if there is none,
			    // savePlaylist reports ERROR_SAVING.
			    if ( ACTION_SAVE.equals(action) ) {		
			    	setStatus(PlaylistStatus.SAVING);
			    	savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			    	return;
			    }
			    
			    if ( ACTION_CANCEL.equals(action) ) {
			    	// Cancellation is handled in onStartCommand.
			    	return;
			    }			      
		 }
	 }

	 @Override
	 public int onStartCommand ( Intent intent, int flags, int startId ) {
		 if ( intent != null ) {
			 	String action = intent.getAction();
				// Cancel is acted on here because onStartCommand runs on the main thread at once,
				// whereas onHandleIntent takes intents one by one and would reach this one only
				// after the current job ends.
				if ( ACTION_CANCEL.equals(action) ) {
					cancelled = true;
					
					if (loader != null) {
						// Cancel loading if it is happening. 
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					
			        if (expander != null) {
			        	// Cancel file expansion if it is happening. 
			        	expander.cancel();
			        }
			        
					stopSelf();  // Actually stop the service. 
				}
		 }			 
	      // The superclass still queues the cancel intent, and onHandleIntent ignores it.
	      return super.onStartCommand( intent, flags, startId );
	 }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or I/O fails.
     * Only success sets FRESH, a failure sets ERROR_LOADING, and a cancel leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeInMilliseconds ) {
    	Playlist playlist = null;
    	   	
    	loader  = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		} else {					
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				long timeStampBeforeLoading = System.currentTimeMillis();
				loader.load( this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// Nothing to return.
					if ( loader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					boolean isTooOld = false;
					if (maxAgeInMilliseconds > 0) {
						// A non-positive maximum age means the playlist is never too old.
						long youngestAgeOfPlaylist = timeStampBeforeLoading - loader.timestamp;
						isTooOld =  ( youngestAgeOfPlaylist < 0 || 
					                  youngestAgeOfPlaylist > maxAgeInMilliseconds );
					}
					if ( !isTooOld ) {	
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    /**
     * Saves the playlist to the named file. 
     * 
     */
    private void savePlaylist( Playlist playlist, String filename ) {
		// Any missing input ends with ERROR_SAVING and an error broadcast, without touching the
		// loader field.
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field with one wrapping the playlist; the SAVING status set just
    	// before tells onDestroy not to cancel it.
    	loader = new Playlist.PlaylistLoader( playlist );

    	if (loader == null) {
    		return;
		}
		try {
			loader.save( this, filename );
			setStatus(PlaylistStatus.SAVED);
	    	// Notify interested parties that the list has been saved.
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    sendBroadcast(broadcastIntent);		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
		}
    }
    
    /**
     * Keeps the status in the volatile field for this instance and in shared preferences for the
     * static getters. Because commit writes synchronously, a reader sees the new value as soon as
     * this returns.
     */
    private void setStatus( PlaylistStatus newStatus ) {
    	status = newStatus;
    	
    	SharedPreferences preferences = getSharedPreferences( PREF_FILE, Context.MODE_PRIVATE );
    	if ( preferences != null ) {
    		SharedPreferences.Editor editor = preferences.edit( );
    		if ( editor != null ) {
    			editor.putString( PREF_STATUS, newStatus.name() );
    			editor.commit();
		    }
        }    	
    }
    
	private void broadcastError( String filename, String playlistId ) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction( BROADCAST_ERROR );
    	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	// The status names the cause, so setStatus must run before every call.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    sendBroadcast(broadcastIntent);			
	}    
	
	// Static methods that can be called outside of this class to get the persisted status.
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion counts as both loading and saving for these checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Stored values come from setStatus writing an
	 * enum name, which valueOf turns back into a constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences( PREF_FILE, Context.MODE_PRIVATE );
    	if ( preferences != null && preferences.contains(PREF_STATUS) ) {
    		String statusAsString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusAsString);
    	}    
    	return status;
	}		
}
