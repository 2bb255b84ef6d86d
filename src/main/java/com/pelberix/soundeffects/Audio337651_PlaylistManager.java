/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent handles LOAD, EXPAND
 * and SAVE intents one at a time and reports each outcome by broadcast. A successful LOAD or
 * EXPAND stores its result in a static field, which other components read through getPlaylist;
 * EXPAND builds on that field and SAVE writes it. Every status change is kept in a volatile field
 * and also committed to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries work from any context. CANCEL is acted on in onStartCommand on the main
 * thread, before queueing, by flagging the running loader or expander; onDestroy cancels such work
 * the same way.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337651_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and thread through getPlaylist and setPlaylist; it is replaced only
	 * after a successful LOAD or EXPAND.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by CANCEL in onStartCommand, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this for their STATUS extra, so
	 * setStatus has to run before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	// ----------------------------------------------------------------------

	public Audio337651_PlaylistManager() {
		super("Audio337651_PlaylistManager");
	}

	// ----------------------------------------------------------------------
	
	static Playlist getPlaylist() {
		return playlist;
	}

	// ----------------------------------------------------------------------
		
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null whenever no playlist is produced (cancel, failure, stale, missing or
		// IOException), and the status then records the reason.
		Playlist tempPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before the load so the age is measured from when loading began.
				long currentTime = System.currentTimeMillis(); 
				loader.load(this, filename);
				// On cancel the status is left as set by the caller (LOADING); a failure sets
				// ERROR_LOADING. onHandleIntent then decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Loading was cancelled or failed.
					return tempPlaylist;
				}
				
				long fileTime = loader.timestamp;
				long age = currentTime - fileTime;
				// A maxAge of 0 or less turns the check off. Example: with the default maxAge of
				// 86400000 and a file two days old, age is 172800000, which exceeds maxAge, so the
				// result is STALE.
				if ((0 < maxAge) && ((0 > age) || (maxAge < age))) {
					// If a maximum age is specified and the playlist is older
					// than the specified maximum age (or dated in the future),
					// then mark it as stale and return null.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// The contents are read only once the timestamp has passed the age check.
				tempPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	// ----------------------------------------------------------------------
	
	static void setPlaylist(Playlist newValue) {
		playlist = newValue;
	}
	
	// ----------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without touching the file.
		if ((null == playlist) ||
				(null == filename) ||
				("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field so onDestroy can see it; onDestroy does not cancel the loader
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);		
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_SAVED");		
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ----------------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so once this returns, getStatus from another context
		// already sees the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.pelberix.soundeffects.Audio337651.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (null != prefsEd) {
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null, and STATUS comes from the
	 * current status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.ERROR");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.STATUS",
				status.name());
		if (null != filename) {
			intent.putExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (null != playlistId) {
			intent.putExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctxtWrapper ) {
		return getStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper ctxtWrapper ) {
		PlaylistStatus playlistStatus = getStatus(ctxtWrapper);
		boolean loading =
			(playlistStatus == PlaylistStatus.LOADING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
		return loading;
	}
	
	static boolean isSaving(ContextWrapper ctxtWrapper ) {
		PlaylistStatus playlistStatus = getStatus(ctxtWrapper);
		boolean saving =
			(playlistStatus == PlaylistStatus.SAVING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
		return saving;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(
				"com.pelberix.soundeffects.Audio337651.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	// ----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// ----------------------------------------------------------------------
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, while a
		// running or pending expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) &&
				(null != loader) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((null != expander) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// ----------------------------------------------------------------------
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		String action = intent.getAction();
		if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.action.LOAD".equals(action)) {
			// Set first so isLoading is true for the whole load, including the filename check.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, or one day.
			long maxAge = intent.getLongExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// Checked after loading whatever the result, so a cancel that arrives during the load
			// overrides even a successful read and is reported as CANCELLED_LOADING.
			if (cancelled ||
					((null != loader) && loader.isCancelled()) ||
					((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != loadedPlaylist) {
				if (null != loadedPlaylist) {
					Intent newIntent = new Intent();
					newIntent.setAction(
							"com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_LOADED");		
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getPlaylist get the new one.
					playlist = loadedPlaylist;
					newIntent.putExtra(
							"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(newIntent);
				}
				return;
			}
			
			// If execution reaches this point, then the playlist was not
			// loaded, e.g. because it was stale, missing or unreadable;
			// the status extra tells which.
			Intent newIntent = new Intent();
			newIntent.setAction(
					"com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");		
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.STATUS",
					status.name());
			newIntent.putExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(newIntent);
			return;
		} else if (
				"com.pelberix.soundeffects.Audio337651.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND needs a playlist already loaded; without one it reports ERROR_EXPANDING with
			// no filename or id.
			setStatus(PlaylistStatus.EXPANDING);
			if (null == this.playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The local copy and its id stay fixed for this run even if the static field is
			// replaced meanwhile.
			Playlist playlist = this.playlist;
			String playlistId = playlist.id;

			// Each missing id extra defaults to 0, which getStringArray cannot resolve, so it
			// throws Resources.NotFoundException.
			int filesResId =
				intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
						0);
			int titlesResId =
				intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
						0);
			int descriptionsResId =
				intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
			int trackTypesResId =
				intent.getIntExtra(
						"com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
			String filename = intent.getStringExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test; if saving is requested, savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (null == playlist) {
				;
			} else {
				Resources res = this.getResources();
				if (null == res) {
					;
				} else {
					// Stored in the field so CANCEL and onDestroy can cancel it; the builder
					// starts from the current id and name, copies the metadata, then adds tracks
					// from the four parallel resource arrays.
					expander =
						new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (null != expander) {
						String[] files =
							res.getStringArray(filesResId);
						String[] titles =
							res.getStringArray(titlesResId);
						String[] descriptions =
							res.getStringArray(descriptionsResId);
						String[] trackTypes =
							res.getStringArray(trackTypesResId);
						
						expander.description = playlist.description;
						expander.format = playlist.format;
						expander.version = playlist.version;
						expander.extras = playlist.extras;						
						Playlist.PlaylistBuilder newExpander = expander.addTracks(
								files, titles,
								descriptions, trackTypes);
						expandedPlaylist = newExpander.build();
					}
				}
			}
			// Cancellation is checked first, so a cancel wins even when a playlist was built.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null == expandedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				if (null != expandedPlaylist) {
					Intent newIntent = new Intent();
					newIntent.setAction(
							"com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");		
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, as in LOAD, so receivers read the expanded
					// playlist.
					Audio337651_PlaylistManager.playlist = expandedPlaylist;
					newIntent.putExtra(
							"com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					sendBroadcast(newIntent);
				}
				if (saveAfterExpanding) {
					// No need to check return status, because this method
					// will transmit its own notification.
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (
				"com.pelberix.soundeffects.Audio337651.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the current static playlist; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if (
				"com.pelberix.soundeffects.Audio337651.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}
	
	
	// ----------------------------------------------------------------------
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a load or
		// expansion that is still running in onHandleIntent; stopSelf then leads to onDestroy.
		if (null != intent) {
			String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
	// ----------------------------------------------------------------------
	
}
