/*
 * Background service that handles one request at a time on the IntentService worker thread. LOAD
 * reads a playlist file and rejects it if too old, EXPAND rebuilds the current playlist with
 * tracks from string-array resources and may then save it, and SAVE writes the current playlist.
 * Each step records a status in a field and in private shared preferences, which the static query
 * methods read without a service instance. Results go out as broadcasts, and the loaded or
 * expanded playlist is kept in a static field. A CANCEL intent takes effect at once in
 * onStartCommand.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelberix.soundeffects.Playlist.PlaylistBuilder;
import com.pelberix.soundeffects.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337623_PlaylistManager extends IntentService {

	/**
	 * Kept equal to the value setStatus stores; volatile because onHandleIntent writes it on the
	 * worker thread while onDestroy and onStartCommand run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save; onStartCommand and onDestroy may set its state to CANCELLED
	 * from the main thread while the worker uses it.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;
	
	/**
	 * Shared by all instances of the service: set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so a LOAD or EXPAND handled
	 * later by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio337623_PlaylistManager() {
		super("Audio337623_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and is young
	 * enough. Every other path returns null with a status that tells why (NOT_FOUND, STALE,
	 * ERROR_LOADING), except cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				final long now = System.currentTimeMillis();
				loader.load(this,filename);
				// Cancellation returns without a new status, leaving LOADING; the caller sees
				// loader.isCancelled() and records CANCELLED_LOADING.
				if (loader.isCancelled()) return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long lastModified = loader.timestamp;
				final long age = now - lastModified;
				// A max age of 0 or less turns the check off. Example: max 86400000 and a file
				// saved 25 hours ago gives age 90000000, which is STALE. A timestamp later than
				// now gives a negative age, also STALE.
				if ((maxAgeInMillis > 0L) && ((age < 0L) || (age > maxAgeInMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after readPlaylist returns; if it throws IOException the catch
				// records ERROR_LOADING instead.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
			
	/**
	 * Saves through a new loader, then broadcasts PLAYLIST_SAVED with the file name. A null
	 * playlist, a null or empty name, or an IOException records ERROR_SAVING and sends an error
	 * broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field means onDestroy finds it, but it leaves it
			// alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.pelberix.soundeffects.Audio337623.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
		
	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus playStatus) {
		status = playStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.Audio337623.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first. File name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.pelberix.soundeffects.Audio337623.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the stored preference, not the field, so they report the last status
	 * committed, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf accepts the stored text because
	 * setStatus is the only writer in this class and stores name().
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelberix.soundeffects.Audio337623.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			final String readStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(readStatus);
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancels an active loader unless a save is under way, and cancels an active expander in
		// every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
			if ("com.pelberix.soundeffects.Audio337623.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeInMillis = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L); // 24 hours as default
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,maxAgeInMillis);
				// An expander left over from an earlier EXPAND in this instance also counts. Any
				// cancellation replaces the status loadPlaylist set with CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.pelberix.soundeffects.Audio337623.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							notifyIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notifyIntent);
						}
					} else {
						// The STATUS extra holds what loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.pelberix.soundeffects.Audio337623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
						notifyIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notifyIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337623.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist listCurrent = currentPlaylist;
				if (listCurrent != null) {
					final String playlistId = listCurrent.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
					// A null file name passes this test (!"".equals(null) is true), so the extra
					// decides. If it is true, savePlaylist then gets null and records
					// ERROR_SAVING. Only an empty name turns saving off here.
					boolean saveAfterExpand = !"".equals(filename);
					if (saveAfterExpand) {
						saveAfterExpand = intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,listCurrent.id);
						return;
					} else if (listCurrent != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current one's id, name, created time,
							// source type, source and extra data, with tracks added from the four
							// resource arrays.
							expander = new PlaylistBuilder(listCurrent.id,listCurrent.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistBuilder builder = expander;
								builder.createdTime = listCurrent.createdTime;
								builder.sourceType = listCurrent.sourceType;
								builder.source = listCurrent.source;
								builder.extraData = listCurrent.extraData;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that arrived while the build ran is seen here, and the built
					// playlist is thrown away.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						// EXPANDED is set and broadcast before any save, which then moves the
						// status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.pelberix.soundeffects.Audio337623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notifyIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(notifyIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(playlist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// Without a current playlist, such as before any LOAD, the error broadcast
					// carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ("com.pelberix.soundeffects.Audio337623.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME"));
			} else if ("com.pelberix.soundeffects.Audio337623.PlaylistManager.action.CANCEL".equals(action)) { 
				// DO NOTHING
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts while a long request
		// is still running on the worker. The intent is still passed to super, where
		// onHandleIntent treats it as a no-op, and stopSelf asks the service to stop, which leads
		// to onDestroy.
		if ((intent != null) && ("com.pelberix.soundeffects.Audio337623.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, startFlags, startId);
	}
}
