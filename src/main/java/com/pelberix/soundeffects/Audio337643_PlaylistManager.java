/*
 * Runs playlist work on the IntentService's single background worker: a load request reads a saved
 * playlist and rejects it when it is older than a maximum age, an expand request rebuilds the held
 * playlist from four string-array resources, and a save request writes the held playlist to a
 * file. The loaded or expanded playlist lives in a static field that callers reach through
 * getPlaylist and setPlaylist, so only one playlist is held at a time. Every status change goes
 * through setStatus, which also persists it to private shared preferences, so isLoading,
 * isExpanding and isSaving can read progress from any context without binding to the service.
 * Results leave the service only as broadcasts. A cancel intent is handled in onStartCommand on
 * the calling thread, which flags the running loader or builder before the intent is queued.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337643_PlaylistManager extends IntentService {

	/**
	 * Private preferences file whose only key here is PREF_STATUS; the service writes it and the
	 * static status queries read it.
	 */
	private static final String PREFS_FILENAME		= "com.pelberix.soundeffects.Audio337643.PlaylistManager";
	/**
	 * Holds the name() of a PlaylistStatus, so readStatus can turn it back with valueOf.
	 */
	static final String PREF_STATUS					= "STATUS";
	
	public static final String ACTION_LOAD	 		= "com.pelberix.soundeffects.Audio337643.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND		= "com.pelberix.soundeffects.Audio337643.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE			= "com.pelberix.soundeffects.Audio337643.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL		= "com.pelberix.soundeffects.Audio337643.PlaylistManager.action.CANCEL";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.pelberix.soundeffects.Audio337643.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.pelberix.soundeffects.Audio337643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.pelberix.soundeffects.Audio337643.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.pelberix.soundeffects.Audio337643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR					= "com.pelberix.soundeffects.Audio337643.PlaylistManager.broadcast.ERROR";
			
	
	/**
	 * These extra keys are private, so code outside this class can read them from broadcasts only
	 * by value, not by constant.
	 */
	private static final String EXTRA_FILENAME 				= "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS			= "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS				= "com.pelberix.soundeffects.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID			= "com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID";
		
	private static final String EXTRA_FILES_RES_ID			= "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * With an expand request, when this is true and the filename is not empty, the expanded
	 * playlist is saved straight after expanding.
	 */
	public static final String EXTRA_SAVE					= "com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Written by onStartCommand and read by the worker in onHandleIntent, so it is volatile to
	 * keep the write visible across threads.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static so the playlist outlives each service instance and can be read by getPlaylist without
	 * a running service.
	 */
	private static Playlist playlist;
	
	
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast report this
	 * value, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current loader and builder are kept in fields so that onStartCommand and onDestroy can
	 * cancel whichever job is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	
	public Audio337643_PlaylistManager() {
		super("Audio337643_PlaylistManager");
	}

	
	/**
	 * Return the playlist currently loaded by the playlist manager.
	 * 
	 * @return the playlist
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns the unmarshalled playlist, or null with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; FRESH is set only when a playlist is read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		
		if ((loader != null)) {
			
			Playlist playlist = null;
			
			try {
				// The time is taken before the load, so the age is measured against the moment of
				// the request rather than the end of the read.
				final long now = System.currentTimeMillis();
				
				// Tell the loader to load the playlist.
				loader.load(this /* context */, filename);
				
				// On cancel or loader error the status becomes ERROR_LOADING and the method
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long then = loader.timestamp;
					final long age = now - then;
					
					// Stale?
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Unmarshall the playlist.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (final FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (final IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
									
			return playlist;
		}
		
		return null;
	}
	
	
	/**
	 * Set the playlist held by the playlist manager.
	 * 
	 * @param newPlaylist the playlist
	 */
	static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	
	/**
	 * Writes the playlist through a new loader that wraps it and replaces the loader field. On
	 * success it broadcasts SAVED with the filename. A null playlist, a null or empty filename, or
	 * an IOException leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		boolean success = false;
		
		// Save the new Playlist.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {

					// Write it!
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
				
				if (success) {
					// Broadcast results.
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				}
			} else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a status query made right after this call sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// Save status in shared preferences.
		
		// Get named shared prefs file.
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		
		if (prefs != null) {
			// Get editor.
			final SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null) {
				// Remember status.
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers set the error status first and then
	 * broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		sendBroadcast(intent);
	}
	
	/**
	 * Is the playlist currently being expanded?
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Fetch status from shared preferences.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently being loaded?
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		// Fetch status from shared preferences.
		final PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING also counts as loading here and as saving below, because an expand request can
		// end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist currently being saved?
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		// Fetch status from shared preferences.
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Read the status of playlists from shared preferences.
	 * 
	 * @param contextWrapper the context to read the preferences from
	 * @return the status
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		// With no stored key the status stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate(); 
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default of 24 × 60 × 60 × 1000 gives 86,400,000 ms.
				final long maxAgeMs = intent.getLongExtra(
												EXTRA_MAX_AGE_MS, (24 * 60 * 60 * 1000 /* 24 hrs */));
							
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation is checked after loadPlaylist returns and wins over its result, so
				// a playlist read before the cancel is dropped and not stored.
				if (cancelled || 
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				
				} else {
					if (playlist != null) {
						
						// Remember the loaded playlist.
						setPlaylist(playlist);
												
						// Broadcast results.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// Broadcast failure.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells the receiver why no playlist came back: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getPlaylist();
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is taken before expanding, so error broadcasts can still name the
				// playlist when expansion yields nothing.
				final String playlistId = playlist.id;
				
				// Each resource id defaults to 0 when the extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0 /* default? */);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 /* default? */);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 /* default? */);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 /* default? */);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
				final boolean save = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE, false /* default */);
				
				Playlist expanded = null;

				if (cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The builder is stored in the field before the arrays are read and
							// built, so a cancel that arrives in the meantime reaches it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the held playlist, so only the track
								// list differs in the expanded result.
								expander.name = playlist.name;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.version = playlist.version;
								
								// The four arrays are passed together to addTracks, and build
								// produces the new playlist.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A builder cancel takes precedence over a built result, so a playlist built after
				// a cancel is not stored.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expanded != null) {
						// Remember the expanded playlist.
						setPlaylist(expanded);
						
						// Broadcast results.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(broadcast);
					}
					
					// Saving sets SAVING and then SAVED or ERROR_SAVING, which replaces EXPANDED
					// as the stored status.
					if (save) {
						savePlaylist(expanded, filename);
						return;
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist getPlaylist holds at this moment, which may be one set
				// earlier by a load or an expand.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getPlaylist();
				savePlaylist(playlist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing (onStartCommand will handle it).
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// If this is a service stop request, then stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
