/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads and sets. Each step's
 * status is kept in a volatile field and also written to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from outside the service. Results go out
 * as broadcasts: loaded, not loaded, expanded, saved or error. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the running loader and builder while queued work
 * continues. Expanding needs a current playlist set by an earlier load or by setCurrentPlaylist.
 */
package com.pelberix.soundeffects;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelberix.soundeffects.Playlist.PlaylistBuilder;
import com.pelberix.soundeffects.Playlist.PlaylistLoader;
import com.pelberix.soundeffects.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337653_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread while the worker may still be using it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and kept for the rest of this service instance, so later loads
	 * in the same queue report CANCELLED_LOADING and expands stop early.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio337653_PlaylistManager() {
		super("Audio337653_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale file or I/O error, with the status field telling
	 * which case happened; only a fresh read returns a playlist.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancel no status is set here; onHandleIntent records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Loading was stopped before it finished
					return playlist;
				}
				
				// Example: a timestamp one hour before now gives an age of 3,600,000 ms, under the
				// default 86,400,000, so the playlist counts as FRESH.
				long age = now - loader.timestamp;
				
				// A max age of zero or less turns the age check off; a negative age, meaning a
				// timestamp in the future, counts as STALE.
				if (maxAgeMilliSecs > 0
						&& (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					// Returning here keeps a successful save out of the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelberix.soundeffects.Audio337653.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelberix.soundeffects.Audio337653.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; only a loader that is running or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day when the intent gives none.
				long maxAgeMilliSecs = intent.getLongExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);
					
					// Any one of the cancel flag, a cancelled loader or a cancelled builder turns
					// the result into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
					        	broadcastIntent.setAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The shared playlist is replaced only when a load succeeds.
					        	currentPlaylist = playlist;
					        	broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The status tells receivers why nothing was loaded, such as STALE,
				        	// NOT_FOUND or ERROR_LOADING.
				        	broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS", status.name());
				        	broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", filename);
				        	sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The expanded playlist later replaces this template as the current playlist.
				Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				String playlistId = template.id;
				Playlist playlist = null;
				// Each resource id defaults to 0 when the intent does not supply it.
				int filesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				
				// A null filename passes this check, so saving may be requested; savePlaylist then
				// reports ERROR_SAVING for it.
				if (! "".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,template.id);
					return;
				} else {
					if (template != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							
							// The builder keeps the template's id, name, description, image, logo
							// and url, and takes its tracks from four parallel string arrays.
							expander = new PlaylistBuilder(template.id, template.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								PlaylistBuilder builder = expander;
								builder.description = template.description;
								builder.imageName = template.imageName;
								builder.logoName = template.logoName;
								builder.url = template.url;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The builder may be cancelled from the main thread while build runs, so a cancel
				// here wins over a built playlist.
				if ((expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction("com.pelberix.soundeffects.Audio337653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = playlist;
			        	broadcastIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// The EXPANDED broadcast goes out before saving; savePlaylist then moves the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled; the intent is still passed on to the queue, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.pelberix.soundeffects.Audio337653.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also brings onDestroy, which cancels a pending builder
				// again.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
