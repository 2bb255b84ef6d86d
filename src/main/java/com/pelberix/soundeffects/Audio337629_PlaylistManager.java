/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one static current playlist that LOAD and EXPAND replace and that EXPAND and SAVE read.
 * Each step records its progress both in the volatile status field and in private shared
 * preferences, so other components can poll it through the static is… helpers without reaching the
 * service instance. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved or error. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it reaches a load or expansion
 * already running instead of waiting in the queue behind it.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337629_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the persisted status; broadcastError reads it, so callers set the specific status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the loader or builder in use so onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it outlives a single service instance; other code can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio337629_PlaylistManager() {
		super("Audio337629_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when it loads without cancel or failure and passes the age check;
	 * otherwise null with NOT_FOUND, STALE or ERROR_LOADING stored. FileNotFoundException is
	 * caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the file's own load time does not count toward its age.
				long nowTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = nowTime - loader.timestamp;
					// A maxAge of 0 or less disables the check; a negative age, meaning a
					// timestamp later than now, counts as too old. Example: max 86400000, age
					// 90000000 gives STALE and nothing is read.
					boolean tooOld = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
					if (!tooOld) {
						result = loader.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled load leaves the status unchanged
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return result;
	}
	
	/**
	 * A null or empty playlist or filename stores ERROR_SAVING and broadcasts an error without
	 * touching the loader. Otherwise the loader is replaced by one wrapping the playlist. Success
	 * stores SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException stores
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that we've finished saving the playlist
				Intent intent = new Intent();
				intent.setAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the new value is persisted before the next step of the
	 * request runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.Audio337629.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor preferenceEditor = prefs.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must treat both
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * The three helpers read the persisted value rather than the field, so they work from any
	 * ContextWrapper in the app.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.pelberix.soundeffects.Audio337629.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so a save in progress is not interrupted; a
		// running or pending builder is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.LOAD".equals(action)) {
			// Stored before validation so isLoadingOrExpanding reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			
			// Maximum age of the saved playlist in milliseconds
			// 24 hours = 86400000 milliseconds
			long maxAgeMillisecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loadPlaylist returns, so a cancel overrides whatever status it stored
			// with CANCELLED_LOADING. On success the status stays FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (result == null) {
				// The playlist file was not found, was too old, or was unable to be parsed completely
				Intent outIntent = new Intent();
				outIntent.setAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever loadPlaylist stored: NOT_FOUND, STALE or ERROR_LOADING.
				outIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
				outIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(outIntent);
			} else {
				// Broadcast that we've finished loading the playlist
				if (result != null) {
					Intent outIntent = new Intent();
					outIntent.setAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers that call getCurrentPlaylist already see the
					// new playlist.
					setCurrentPlaylist(result);
					outIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(outIntent);
				}
			}
			
		} else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.EXPAND".equals(action)) {
			// Expansion needs a current playlist, normally set by an earlier LOAD; without one it
			// ends in ERROR_EXPANDING with neither filename nor id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			Playlist current = getCurrentPlaylist();
			String playlistId = null;
			if (current != null) {
				playlistId = current.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistBuilder(current.id, current.name);
					if (builder != null) {
						// Each id extra must name a string-array resource; absent extras default
						// to 0.
						int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						
						// Source type and the three extras are copied so the expanded playlist
						// keeps them along with the id and name given to the constructor.
						builder.sourceType = current.sourceType;
						builder.extraTwo = current.extraTwo;
						builder.extraOne = current.extraOne;
						builder.extraThree = current.extraThree;
						result = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			
			// A cancel takes precedence over any result the builder returned.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Broadcast that we've finished expanding the playlist
				if (result != null) {
					Intent outIntent = new Intent();
					outIntent.setAction("com.pelberix.soundeffects.Audio337629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(result);
					outIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", result.id);
					sendBroadcast(outIntent);
				}
				
				// Saving is optional and follows only a successful expansion. An empty filename
				// skips it; a missing one reaches savePlaylist, which stores ERROR_SAVING.
				final boolean saveAfterExpanding = intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (saveAfterExpanding) {
					String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					if (!"".equals(filename)) {
						savePlaylist(result, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever is the static current playlist; if there is none, or no filename,
			// savePlaylist stores ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
			
		} else if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so setting the flag and cancelling
		// here reach work already in progress on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337629.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to super and queued; a queued CANCEL does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
