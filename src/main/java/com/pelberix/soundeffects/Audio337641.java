package com.pelberix.soundeffects;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio tracks from the given playlist and plays them using
 * appropriate audio players.
 */

public class Audio337641 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {	
	
	// Playlist path
	static final String PLAYLIST_PATH = 
			"Audio337641/playlist_815366_686137_337641";
	
	// Playlist file name
	static final String PLAYLIST_FILE_NAME = "Audio337641_playlist.json";
	
	// Intent extras
	static final String TRACK_INDEX_EXTRA = "com.pelberix.soundeffects.extra.TRACK_INDEX";
	
	// States
	private static final String STATUS_TEXT_STATE = "StatusText";
	
	private static boolean firstRun = true;
	
	// Checks whether the parent activity can be reached
	private static AndromoActivity.ActivityHelper parentNavigation =
			new AndromoActivity.ActivityHelper();
	
	// Current timer flash state
	private boolean blinkVisible = false;
	
	// Station information
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int fallbackNameId = -1;
	private int toolbarColor;
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	
	// Service
	private boolean serviceBound = false;		// Whether we are bound to the service
	private boolean serviceBindRequested = false;
	private PlayerType playerType = PlayerType.STREAM;
	private final Handler handler = new Handler();
	private Toast toast = null;
	
	// Status text
	private String statusText;

	// UI elements
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private int lastRotation = -1;

	// Data members
	private Playlist playlist;
	
	// Services
	private AudioService audioService;				// service instance
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSession pendingCacheTask;

	// Context menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;

	// Receivers
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Cache synchronization task
	private CacheSyncTask cacheSyncTask;
	
	// Track information
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private boolean showShareAction = true;
	
	/**
	 * Gets now playing text.
	 * @param audioItem an audioItem
	 * @return now playing text
	 */
	
	private String getNowPlayingText(AudioItem audioItem) {
		String currentTitle = "";
		
		if (audioItem != null) {
			// Get now playing text
			String text = audioItem.title;
	
			// This builds "title (album, artist, year)" from whichever parts are present. Album
			// "A" with year "1999" gives "Song (A, 1999)"; artist "B" alone gives "Song (B)".
			if (text != null && text.length() > 0) {
				// Create a "listening to" message that includes album, song
				// artist and year if available.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				if (gotAlbum || gotArtist || gotYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(text).append(" (");
					if (gotAlbum) {
						builder.append(album);

						if (gotArtist) {
							builder.append(", ").append(artist);
						}

						if (gotYear) {
							builder.append(", ").append(year);
						}
					}
					else if (gotArtist) {
						builder.append(artist);

						if (gotYear) {
							builder.append(", ").append(year);
						}
					}
					else if (gotYear) {
						builder.append(year);
					}

					builder.append(")");
					text = builder.toString();
				}

				// Add the track URI if the item shares it.
				if (audioItem.shareWithUri()) {
					// The URI follows after a single space, for example "Song (B) " and then the
					// URI.
					if (text.length() > 0) {
						text += " ";
					}
					
					text += audioItem.uri;
				}

				currentTitle = text;
			}
			else {
				// Without a title the URI alone is used. With neither a title nor a URI, the name
				// stays empty.
				text = audioItem.uri;
				
				if (text != null && text.length() > 0) {
					currentTitle = audioItem.uri;
				}
			}
		}

		// The text is wrapped in the listening_to string; with no name at all it is empty.
		return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
	}

	/**
	 * A value of -1 in either field means no sound request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;

	/**
	 * Sets an audio file as a sound with permission. Prompts the user to
	 * allow or disallow the operation if needed. 
	 * @param permissionType the permission type (1 ringtone, 2 notification, 3 alarm)
	 * @param position ringtone position on the playlist
	 */
	
	private void setAsSoundWithPermission(final int permissionType, final int position) {
		// Both pending fields keep a sound request alive across the asynchronous dialog,
		// permission prompt or settings screen. onRequestPermissionsResult and onActivityResult
		// read them back, and every exit path resets them to -1.
		pendingPermissionType = permissionType;
		pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an asynchronous explanation, then try again
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface i, int buttonId) {
							switch (buttonId) {
								// The permission type 1, 2 or 3 doubles as the request code, so
								// onRequestPermissionsResult can tell which sound type to set once
								// the user answers.
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission.
									ActivityCompat.requestPermissions(Audio337641.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);

									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// Declining, or pressing any other button, drops the pending
								// request so a later return from the settings screen cannot resume
								// it.
								default:
									// Reset state
									pendingPermissionType = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface i) {
							// Reset state
							pendingPermissionType = -1;
							pendingPosition = -1;
						}
					}
				);
			}
			else {			
				// No explanation needed, we must request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionType);
			}
		}
		else {
			// Storage access is already granted, so act at once. Type 1 maps to TYPE_RINGTONE, 2
			// to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value sets nothing but still
			// clears the pending state.
			switch (permissionType) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
	
			// Reset state
			pendingPermissionType = -1;
			pendingPosition = -1;
		}		
	}

	/**
	 * Shows track information.
	 * @param item the audio item
	 * @param metadata the {@link TrackMetadata} object
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing these first means onSaveInstanceState no longer records a pending fetch, and
		// cancelling dialog 3 has nothing left to stop.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null) {
			// The dialog swap is posted to the handler. Progress dialog 3 is removed and info
			// dialog 2 is shown once the caller has returned.
			Runnable showInfo = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
	
					// Title
					String lineSeparator = System.getProperty("line.separator"); 
					// TrackMetadata.empty() is compared by reference, so callers signal "no
					// metadata" by passing that very object.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// The stream's song title follows a blank line. Title "Station" with song
						// "Track" gives "Station", an empty line, then "Track".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator + lineSeparator + metadata.getSongTitle();				
						}
						else {
							trackInfoTitle = item.title;
						}
						
						// Format and show shoutcast metadata
						trackInfoShoutcast = getString(metadata.status != 0 ? 
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						// Without metadata the shoutcast section stays empty, and onPrepareDialog
						// hides it.
						trackInfoShoutcast = "";
					}
					
					// Artist
					trackInfoArtist = "";

					// Album
					trackInfoAlbum = "";
					
					// Year
					trackInfoYear = "";
					
					// Description
					trackInfoDescription = item.description;
					
					// Show dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
		      	}
			};
			
			handler.post(showInfo);
		}
	}
	
	/**
	 * Sets shuffle mode.
	 * @param mode shuffle mode
	 * @param toastText text to show in a toast if toastText is not null.
	 */
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			// If you turn shuffle on, re-shuffle even if the same mode is set
			// again. NOTE: re-shuffling changes the play order but does not
			// actually change the playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The activity's playlist is reshuffled even if SHUFFLE was already set.
				playlist.shuffle();
			}
		}
		
		// Set on the service
		Playlist service_playlist = null; 
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}
		
		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;

			// Re-shuffle the service playlist unless it already shares the
			// play order of our playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// This skips a second shuffle when the service playlist already has the
					// activity's order. That happens when onServiceConnected made both fields
					// refer to one object, which the shuffle above already reordered.
					if (!service_playlist.hasSameOrder(playlist)) {
						service_playlist.shuffle();
					}						
				}
				else {
					// No playlist in activity, re-shuffle.
					service_playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences preferences =
				getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
						Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// The mode is stored as the enum name. getShuffleMode reads it back with valueOf
				// from the same preference file and key, so both names must match there.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}		
	}	

	/**
	 * Updates the shuffle indicator on the action bar.
	 * @param shuffle the shuffle mode
	 */
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffle_indicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);

		if (shuffle_indicator != null) {
			switch (shuffle) {
				case SHUFFLE:
					shuffle_indicator.setColorFilter(
							activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffle_indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle_indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle_indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle_indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}		
	}
	
	/**
	 * Sets repeat mode.
	 * @param mode repeat mode
	 * @param toastText text to show in a toast if toastText is not null.
	 */
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		// Save preference
		SharedPreferences preferences =
				getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
						Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// Stored as the enum name and read back by getRepeatMode with valueOf, so the file
				// name and key must match.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}		
	}

	/**
	 * Updates the repeat indicator on the action bar.
	 * @param repeat the repeat mode
	 */
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeat_indicator = (ImageView)
				findViewById(R.id.indicator_repeat);

		if (repeat_indicator != null) {
			switch (repeat) {
			case ONE_TRACK:
				repeat_indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat_indicator.setColorFilter(
						activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat_indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeat_indicator.setColorFilter(
						activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeat_indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(
					inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat_indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(
						inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Shows a confirmation dialog with the provided message.
	 * @param message the message text
	 * @param yesNoListener an {@link android.content.DialogInterface.OnClickListener}
	 * @param cancelListener an {@link android.content.DialogInterface.OnCancelListener}
	 */
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
		        .setPositiveButton(android.R.string.ok, yesNoListener)
		        .setNegativeButton(android.R.string.cancel, yesNoListener)
		        .setOnCancelListener(cancelListener)
		        .create()
		        .show();		
	}
	
	/**
	 * Updates play/pause button visibility based on whether we playing.
	 * @param isPlaying whether we are playing
	 */
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Is there a playback session active?
		boolean playbackActive = isPlaying;
		if (playbackActive) {
			// Playing counts only when the service holds this playlist. Exactly one of the play
			// and pause buttons is visible.
			playbackActive = isPlaybackActive();
		}

		// Hide or show the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playbackActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Show or hide the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playbackActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns whether a file is cached for the passed URI.
	 * @param uriString a URI string for a file
	 * @return whether a file is cached
	 */
	
	private boolean hasCachedFile(String uriString) {
		// Get the local file name
		boolean fileExists = false;
		
		// The result is false while the cache service is unbound or the URI is empty. It is true
		// only when a file exists at the path the service reports.
		if (audioCacheService != null) {
			if (uriString != null && uriString.length() > 0) {
				// Is the file there?
				String path = audioCacheService.getCacheFilePath(uriString);
				File fileToOpen = new File(path);

				if (fileToOpen.exists()) {
					fileExists = true;
				}
			}
		}
		
		return fileExists;
	}
	
	/**
	 * Determines if the provided HTML is different from
	 * the last bad HTML we saw.
	 * @param html an HTML string
	 * @return whether the HTML is different from the last bad HTML we saw
	 */
	
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				// New page
				isNewHtml = true;
			}
		}

		// Return result
		return isNewHtml;
	}
		
	/**
	 * Requests permission to modify system settings.
	 * @param permissionType the permission type we want to use
	 * @param position the ringtone index
	 */
	
	private void requestWriteSettingsPermission(final int permissionType, final int position) {
		pendingPermissionType = permissionType;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface i, int buttonId) {
					switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							// Create the intent to invoke the settings screen.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// This package URI opens the settings page for this app.
							intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
							// Request code 50 is matched in onActivityResult, which resumes the
							// pending request once write access is granted.
							startActivityForResult(intent, 50);
							
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset state
							pendingPermissionType = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface i) {
					// Reset state
					pendingPermissionType = -1;
					pendingPosition = -1;
				}
			}
		);
	}
		
	/**
	 * Applies the provided playlist to the currently playing playlist.
	 * @param incomingPlaylist the playlist to apply
	 */
	
	private void applyPlaylist(Playlist incomingPlaylist) {
		// Nothing happens until the service is bound and a playlist is supplied.
		if (audioService != null && incomingPlaylist != null) {
			// Get playlist
			Playlist tempPlaylist = audioService.getPlaylist();

			// A null service playlist skips the matching below, and the incoming playlist is
			// installed as is.
			if (tempPlaylist != null) {
				Playlist.sync();

				// When the service holds a playlist other than the activity's, it is replaced only
				// if that playlist comes from the same source as the incoming one. A service
				// playing another playlist is left untouched.
				if (!tempPlaylist.isEquivalentTo(playlist)) {
					// Playlists are different. Leave the service alone if
					// it is playing another playlist.
					if (!tempPlaylist.isSameAs(incomingPlaylist)) {
						return;
					}

					// Keep the track that is playing now
					int currentTrack = tempPlaylist.getCurrentIndex();
					// This carries the playing track over. If the service's current index does
					// not point, in the incoming playlist, at the item the service reports as
					// playing, that item is
					// looked up in the incoming playlist, first by identity and then by URI. A
					// reloaded list can hold it at another position, for example index 3 before
					// and index 5 after.
					if (currentTrack == -1
							|| !AudioItem.areSame(
									incomingPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrack = incomingPlaylist.indexOf(currentItem);

							if (currentTrack == -1) {
								currentTrack = incomingPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// An item that was not found leaves -1, which is rejected here, so the
					// incoming playlist keeps its own current index.
					if (incomingPlaylist.isValidIndex(currentTrack)) {
						incomingPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Take over the playback state of the service
				incomingPlaylist.playerState = audioService.getState();
			}

			// Set the playlist on the service
			audioService.setPlaylist(incomingPlaylist);
			// startPosition is zeroed every time a playlist is handed to the service. The other
			// hand-over sites do the same.
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Shows a toast.
	 * @param text the text of the toast
	 */
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused, so a new message replaces the text of the
			// current one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the provided colors.
	 * @param themeColor the theme color, or -1 to use the toolbar theme
	 */

	private void applyThemeColors(int themeColor) {
		// Update theme color
		if (themeColor == -1) {
			int theme_resource_id =
					ThemeUtils.resolveResourceId(this,
							R.attr.toolbar_theme);
			// Without a toolbar theme attribute, activeTint keeps its previous value.
			if (theme_resource_id != 0) {
				this.activeTint =
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
									theme_resource_id));
			}
		}		
		else {
			this.activeTint = themeColor;
		}
		// The inactive tint starts equal to the active one. It is the toolbar theme's secondary
		// text colour only when a toolbar theme exists.
		this.inactiveTint = this.activeTint; 
		
		int theme_resource_id =
				ThemeUtils.resolveResourceId(this,
						R.attr.toolbar_theme);
		if (theme_resource_id != 0) {
			int inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
								theme_resource_id),
							this.activeTint);
			this.inactiveTint = inactiveColor;
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeTint);
		}
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeTint);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeTint);
		}		
	}
	
	/**
	 * Sets a sound for the audio item at the given position.
	 * @param position audio item position
	 * @param soundType the sound type
	 */
	
	private void setAsRingtone(int position, int soundType) {
		// First thing we do, is check to make sure the SD card is accessible.
		String state = Environment.getExternalStorageState();
		// Checks run in this order: storage mounted, playlist present, valid position, not a live
		// stream, and a device with telephony for ringtones. Each failure shows a toast and sets
		// nothing.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position) == true)
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream()) {
						String soundTypeName = getRingtoneTypeName(soundType);
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								soundTypeName), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony()
							&& soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Schedule ringtone change using a service
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService does the actual setting from the item, the playlist's
					// audio folder and the RingtoneManager type. SetRingtoneReceiver listens for
					// its RINGTONE_SET and ERROR broadcasts.
					serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(serviceIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Get the sound type for the toast text.
			String soundTypeName = getRingtoneTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the proper string for the passed sound type. 
	 * @param type the sound type
	 * @return proper string for the sound type 
	 */
	
	private String getRingtoneTypeName(int type) {
		int ringtoneTypeStringId;
		
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeStringId = R.string.ringtone;		
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeStringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeStringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(ringtoneTypeStringId);		
	}
	
	/**
	 * Sets the total time text view to the provided text. 
	 * @param time total time text
	 */
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Plays the given track index with appropriate track info display.
	 * @param trackIndex track index to play
	 */

	private void playTrackAt(int trackIndex) {
		// Set the track on the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// Without an adapter item or a bound service, only the playlist's current index changes.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex); 
		}
		
		if (item != null && audioService != null) {
			// Set the playlist on the service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			
			// Start playback at the given track
			intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
			
			startService(intent);

			// Reset title in case track info changes to track info view
			trackTitleView = null;

			// Start or reconnect to service
			if (!serviceBound) {
				// Marking the request stops onStart from binding a second time before
				// onServiceConnected sets serviceBound.
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Sets the currently playing time text view to the provided text. 
	 * @param time currently playing time text
	 */
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Gets the analytics event name constant.
	 * @return the analytics event name constant
	 */
	
	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}	
	
	/**
	 * Plays the track the user clicked on.
	 * @param position the track position
	 */

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu of a track.
	 * @param menu the context menu
	 * @param position the track position
	 */

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, which is the same
			// condition setAsRingtone enforces.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Gets the activity type for analytics.
	 * @return the activity type for analytics
	 */

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";		
	}
	
	/**
	 * Gets the parent class names array.
	 * @return the parent class names array
	 */
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().
				getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Gets the activity title for analytics.
	 * @return the activity title for analytics
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio337641_activity_title);
	}

	/**
	 * Sets the content view.
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Returns true to handle custom window colors false if the host
	 * activity handles custom window colors. 
	 * @return true to handle custom window colors false if the host
	 * activity handles custom window colors
	 */
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A call-back for when the user presses the back button.
	 */
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Event handler for button click events.
	 * @param v the sender object
	 */

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null) {
					// Set the playlist on the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Go off to play
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					// Get track position
					int position = 0;

					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}

					// Start service
					intent.putExtra(TRACK_INDEX_EXTRA, position);
					intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					// Pause
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					// Stop
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service isn't running, just move the selection.
				if (!isPlaybackActive()) {
					// Without playback of this playlist, only the selection moves and no command
					// goes to the service. The adapter redraw shows the new current track.
					if (playlist != null) {
						playlist.previous();

						// Update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					return;
				}

				// Go off to play
				Intent intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());

				// isPlaybackActive() returned true, so audioService is non-null here.
				startService(intent);
			}
			else if (id == R.id.next)
			{
				// If the service isn't running, just move the selection.
				if (!isPlaybackActive()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					return;
				}

				// Go off to play
				Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());

				startService(intent);
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Handle context menu item selection.
	 * @param menuItem selected menu item
	 */

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Validate selection
		int selectedItemId = menuItem.getItemId();
		
		// onCreateItemContextMenu adds each entry with the playlist position as its item id, so
		// selectedItemId is the track index for every group below.
		if (selectedItemId != -1) {
			int groupId = menuItem.getGroupId();

			// Group 6 is the track info entry. Groups 1 to 4 match the entries added in
			// onCreateItemContextMenu, and the numbers must stay in step with it.
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						// Ringtone
						if (ringtoneEnabled) {
							// Show the system settings screen if we may not
							// write settings.
							if (canWriteSettings()) {
								setAsSoundWithPermission(1, selectedItemId);
							}
							else {
								requestWriteSettingsPermission(1, selectedItemId);
							}
							return true;
						}
						break;
					case 2:
						// Notification sound
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setAsSoundWithPermission(2, selectedItemId);
							}
							else {
								requestWriteSettingsPermission(2, selectedItemId);
							}
							return true;
						}
						break;
					case 3:
						// Alarm sound
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setAsSoundWithPermission(3, selectedItemId);
							}
							else {
								requestWriteSettingsPermission(3, selectedItemId);
							}
							return true;
						}
						break;
					case 4:
						// Share
						if (shareContextEnabled) {
							Intent sendIntent = null;
							String trackTitle = null;

							if (playlist != null) {
								// Get audioItem
								AudioItem audioItem = playlist.getItem(selectedItemId);

								if (audioItem != null) {
									trackTitle = getNowPlayingText(audioItem);
									if (trackTitle.length() == 0) {
										trackTitle = getString(R.string.listening_to,
												StationNames.getName(this,
														fallbackNameId));
									}

									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT,
											trackTitle);
								}
								else {
									Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}

							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
						break;
					case 11:
						// Download to the cache with autoplay
						if (playlist != null) {
							AudioItem item = playlist.getItem(selectedItemId);

							// Only cacheable items that are not live streams are downloaded.
							// Without a bound cache service, the request goes to AudioCacheService
							// as a DOWNLOAD intent carrying the same URI and autoplay flag.
							if (item != null &&
									item.isCacheable() &&
									!item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true);
								}
								else {
									Intent intent = new Intent(
										"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra(
										"com.pelberix.soundeffects.extra.FROM_URI",
										item.uri);
									intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
										true);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						break;
					case 12:
						// Download to the cache with no autoplay
						if (playlist != null) {
							AudioItem item = playlist.getItem(selectedItemId);

							if (item != null &&
									item.isCacheable() &&
									!item.type.isLiveStream()) {
								// Group 12 behaves like group 11 but without autoplay, and it
								// returns true on both paths.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, false);
									return true;
								}

								Intent intent = new Intent(
									"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.pelberix.soundeffects.extra.FROM_URI",
									item.uri);
								intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
									false);
								startService(intent);
								return true;
							}
						}
						break;
					case 13:
						// Cancel the download
						if (playlist != null && audioCacheService != null) {
							AudioItem item = playlist.getItem(selectedItemId);

							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					case 14:
					// Groups 14 and 15 both play the selected entry at once.
					case 15:
						// Play now
						playTrackAt(selectedItemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause if the selected entry is currently playing
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedItemId)) {
							// Pause and stop apply only when the selected entry is the current
							// track of a playlist from the same source as the service's.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							// Pause
							Intent intent = new Intent(
									audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case 17:
						// Stop if the selected entry is currently playing
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedItemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							// Stop
							Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case 18:
						// Rewind the selected entry to its start
						if (audioService != null && playlist != null) {
							boolean rewound = false;

							// Only the entry now playing is rewound in the service. Any other
							// entry just has its saved cache position set to 0, which requires a
							// bound cache service.
							if (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(selectedItemId)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService.setPosition(
											playlist.getUri(selectedItemId), 0);
								}
								rewound = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setPosition(
										playlist.getUri(selectedItemId), 0);
								rewound = true;
							}

							if (rewound) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						// Delete the cached track
						if (playlist != null) {
							AudioItem item = playlist.getItem(selectedItemId);

							if (item != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(item.uri);
									return true;
								}

								// Fire off service
								Intent intent = new Intent(
										"com.pelberix.soundeffects.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
										item.uri);
								startService(intent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			}
			else if (playlist != null) {
				// Track info
				AudioItem item = playlist.getItem(selectedItemId);
				
				if (item != null) {
					item.type.isLiveStream();
					gettingTrackInfoItem = item;
					// The fetch itself starts in onPrepareDialog for dialog 3, which reads
					// gettingTrackInfoItem set just above.
					showDialog(3);
				}
			}

			// Every selection with a valid id reports handled, including groups whose condition
			// failed.
			return true;
		}
		
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Creates the Activity.
	 * @param savedInstanceState previous state bundle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call base class method first
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio337641_activity_title);
		
		// Inflate the music controls
		ViewStub controls_view_stub = (ViewStub)findViewById(R.id.music_controls);
		if (controls_view_stub != null) {
			controls_view_stub.setLayoutResource(R.layout.music_controls);
			controls_view_stub.setInflatedId(View.NO_ID);
			
			// Inflate
			View inflated_view = controls_view_stub.inflate();
			if (inflated_view == null) {
				controls_view_stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}		
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}		
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Get the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// playTrackAt, onClick and AudioServiceReceiver use recyclerView directly, so
		// R.id.recycler must exist in the audio_main layout.
		recyclerView.setHasFixedSize(true);

		// Set its layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the default station name
		if (fallbackNameId == -1) {
			// fallbackNameId is later passed to StationNames.getName as the fallback share text, so it
			// gets a default id here.
			fallbackNameId = StationNames.getDefaultId(this);
		}

		// Restore the app state
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			// Restored keys must match those written in onSaveInstanceState.
			trackInfoRequested = savedInstanceState.
					getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoRequested;
			this.lastBadHtml = savedInstanceState.
					getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.
					getParcelable("GettingTrackInfo");
			// A fetch still in flight at save time counts as a track info request. The playlist
			// load below then uses a maximum age of 0.
			if (gettingTrackInfoItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}

		// Pending autoplay
		pendingAutoPlay = savedInstanceState == null;

		// Load playlist
		if (!Audio337641_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio337641_track_types,
					R.array.Audio337641_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			}
			
			// An expandable playlist loads through the playlist manager. 86,400,000 ms is 24
			// hours; 0 is passed while track info is shown or being fetched.
			if (playlistExpandable) {
				// Asynchronously load the playlist
				long maxAgeMillis = !this.showingTrackInfo && !trackInfoRequested
						? 86400000L : 0L;

				Intent intent = new Intent(
					"com.pelberix.soundeffects.Audio337641.PlaylistManager.action.LOAD", null,
					this, Audio337641_PlaylistManager.class);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
						Audio337641.PLAYLIST_FILE_NAME);
				intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAgeMillis);
				startService(intent);
			}
			else {
				// Read in the playlist from local files
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// A non-expandable playlist is built synchronously from the resource arrays. Its
				// shuffle and repeat modes come from saved preferences.
				builder.id = Audio337641.PLAYLIST_PATH;
		
				Playlist.PlaylistBuilder resourceBuilder = builder.
						fromResources(this,
							R.array.Audio337641_track_files,
							R.array.Audio337641_track_titles,
							R.array.Audio337641_track_descriptions,
							R.array.Audio337641_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = Audio337641.this.getClass().getName();
				playlist = resourceBuilder.build();

				// Update the UI
				refreshList();					
			}
		}
		else {
			// The manager is still busy with an earlier request. A recreated activity keeps its
			// restored expandable and refresh flags; only a fresh launch recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio337641_track_types,
						R.array.Audio337641_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is already being expanded, show progress
			if (Audio337641_PlaylistManager.isExpanding(this)) {
				// If the refresh item does not exist yet, this only sets progressWhenReady, which
				// onCreateOptionsMenu honours.
				startRefreshProgress();
			}
		}
		
		// Set volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
		
		// Remember the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply colors
		applyThemeColors(-1);
	}	
	
	/**
	 * Creates and returns a Dialog of the requested ID.
	 * @param id dialog ID
	 * @return Dialog of the requested ID.
	 */
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		// Dialog 3 is the progress shown while metadata is fetched, and dialog 2 is the track
		// info. The same IDs are used by the showDialog and removeDialog calls elsewhere.
		switch (id) {
			case 3:
				// Getting track info
				ProgressDialog ptd = new ProgressDialog(this);

				ptd.setMessage(getString(R.string.getting_track_info));
				ptd.setIndeterminate(true);

				ptd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface i) {
							// If fetch metadata task is running,
							// stop it.
							if (trackInfoTask != null) {
								// Cancelling cancels the fetch and removes dialog 3, so it is
								// created again the next time it is shown.
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}                                
						}
					});

				dlg = ptd;
				break;
			case 2:
				// Track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info,
						null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio337641.this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface i, int buttonId) {
								// Cleared on dismissal so a recreated activity does not reopen the
								// info.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface i) {
										showingTrackInfo = false;
									}
								});

				dlg = builder.create();
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}
		
	/**
	 * Creates the options menu.
	 * @param menu the menu
	 * @return whether the menu should be displayed
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get a Menu inflater
		MenuInflater inflater = getMenuInflater();

		// Inflate
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Fix-up share
		if (showShareAction) {
			MenuItem shareActionMenu = menu.findItem(R.id.share);

			if (shareActionMenu != null) {
				shareActionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareActionMenu != null) {
					shareActionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}        		
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh appears only for an expandable playlist. Keeping refreshMenuItem null makes
		// startRefreshProgress fall back to the progressWhenReady flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// This picks up a progress request made before the menu existed.
			if (progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Handler called after a configurable interval to load the ad.
	 */
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Set up ad
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}	
	
	/**
	 * Handles destruction of the activity.
	 */

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel track info get
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		
		this.audioService = null;
	}
	
	/**
	 * Handle action bar item clicks via the options menu.
	 * @param item the item the user selected
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int selectedItemId = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode mode = null;
		Playlist.RepeatMode repeat = null;
		
		switch (selectedItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so after the mode is set the item is also
			// passed to the base class.
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			// The repeat entries do nothing without a playlist and then fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop
					Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Save position in case reloading takes a while
				saveListState();

				// Expand the playlist
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				
				if (audioService != null &&
						audioService.hasTrack()) {
					String serviceTitle = audioService.getNowPlayingText();
					
					// The service's text is used unless it equals the no_track placeholder. The
					// track URI is appended when the item allows sharing it.
					if (serviceTitle != null &&
							serviceTitle.length() > 0 &&
							!serviceTitle.equals(
							getString(
							R.string.no_track))) {
						nowPlaying = getString(
							R.string.listening_to,
							serviceTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null &&
							audioItem.shareWithUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying.concat(" ");
						}

						nowPlaying = nowPlaying.concat(audioItem.uri);
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				// The last fallback uses the station name of fallbackNameId.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this,
									fallbackNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		// Let the base class handle anything else
		if (!handled) {
			// Handled items return true. All others return the base class result.
			if (!super.onOptionsItemSelected(item)) {
				return false;				
			}
		}
		else {
			return true;
		}

		// Return result
		return true;
	}
	
	/**
	 * Handles an activity pause.
	 */
	
	@Override
	protected void onPause() {
		// Call base class method first
		super.onPause();
		
		saveListState();
		retainingInstance = false;
	}
	
	/**
	 * Prepares a dialog for display or re-display.
	 * @param id the dialog ID
	 * @param dialog the dialog object
	 */
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Call base class method first
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Fields come from showTrackInfo, the TrackInfoListener or restored state. An empty or
			// null field hides its heading, line and text.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleText = (TextView) trackInfoView.
						findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(
								R.string.track_has_no_title));
					}
				}
				
				// Artist
				View artistHeading = trackInfoView.
						findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.
						findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.
						findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.
						findViewById(R.id.album_heading);
				View albumLine = trackInfoView.
						findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.
						findViewById(R.id.year_heading);
				View yearLine = trackInfoView.
						findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata
				View shoutcastHeading = trackInfoView.
						findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.
						findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Station description
				View descriptionHeading = trackInfoView.
						findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.
						findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView theScrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (theScrollView != null) {
							// Delay to post so layout is complete
							theScrollView.post(new Runnable() {
								@Override
								public void run() {
									theScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Set by the context menu before showDialog(3), and restored after recreation.
			// Preparing dialog 3 again therefore restarts the fetch for the same item.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// the info without shoutcast metadata.
					if (isNewHtml(item.uri)) {
						// Remember item
						gettingTrackInfoItem = item;
						
						// Live stream: fetch the shoutcast metadata.
						MetadataFetchTask.ActionCallback listener =
								new MetadataFetchTask.ActionCallback() {
							@Override
							public void onResult(
								TrackMetadata returnedMetadata) {
								showTrackInfo(item, returnedMetadata);
							}

							@Override
							public void onError(String urlString, int code) {
								// Codes -3 and -1 (no page, unreadable page) remember the URL in
								// lastBadHtml, so isNewHtml skips the fetch next time.
								if (code == -3 || code == -1) {
									lastBadHtml = urlString;
								}
							}
						};
						
						MetadataFetchTask metadataTask = new
								MetadataFetchTask(listener);
						// Kept so that cancelling dialog 3, or onDestroy, can cancel the fetch.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// Remember item
				gettingTrackInfoItem = item;

				TrackInfoListener infoListener =
						new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);

						// A missing or empty title from the track falls back to the playlist
						// item's title.
						trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0
								? trackInfo.title : item.title;
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;

						// Show dialog
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				
				// Assets live under the playlist's audio folder. Folder "sounds" with uri "a.mp3"
				// opens "sounds/a.mp3"; a null or empty folder opens the uri as is.
				if (item.isAsset()) {
					// Playing local asset. Use asset info to get metadata.
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					
					try {
						String fileName = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null &&
								!"".equals(audioFolder)) {
							fileName = audioFolder + "/" + fileName;
						}
						AssetFileDescriptor afd =
								getAssets().openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[] { afd });
						return;
					}
					catch (IOException e) {
						// The asset could not be opened. The info dialog is still shown, with the
						// item's title and description but no metadata.
						e.printStackTrace();
						
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				// Not a local asset. Read the metadata from the stream.
				StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
			}
			else {
				// With no item there is nothing to fetch. The removal is posted so it runs after
				// onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Called to prepare menus for showing.
	 * @param menu the Menu object
	 * @return whether to continue with processing the menu, or false
	 * to cancel
	 */
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		
		if (shuffle != null) {
			SubMenu subMenu = shuffle.getSubMenu();
			
			if (subMenu != null) {
				// Check the correct item
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem toCheck = subMenu.findItem(id);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		// Repeat mode
		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();

			if (subMenu != null) {
				// Check the correct item
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem toCheck = subMenu.findItem(id);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		// Call base class method now that user can see the menu
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called to process ringtone permission response.
	 * @param requestCode the request code
	 * @param permissions a list of permissions
	 * @param grantResults results of requests
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from setAsSoundWithPermission and equal the permission type.
		// An empty grantResults array means the prompt was dismissed, and nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPosition is the playlist position that setAsSoundWithPermission
					// saved before the prompt.
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reset state
		pendingPermissionType = -1;
		pendingPosition = -1;
	}
	
	/**
	 * Called to process the result of a permission request.
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data data associated with the result.
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			// Returning from the write settings screen
			case 50: {
				// Resume only when write access was actually granted and a request from
				// requestWriteSettingsPermission is still pending. setAsSoundWithPermission then
				// continues with the storage permission step.
				if (canWriteSettings()) {
					// Continue only if a request is pending
					if (pendingPermissionType != -1
							&& pendingPosition != -1) {
						setAsSoundWithPermission(
								pendingPermissionType, pendingPosition);
					}
				}
				else {
					// Reset state
					pendingPermissionType = -1;
					pendingPosition = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles a restart.
	 */

	@Override
	protected void onRestart() {		
		// Call base class method first
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
		}
	}
	
	/**
	 * Restores instance state such as the selected track.
	 * @param savedInstanceState previous state bundle
	 */

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call the superclass's method first.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Handles resuming a paused activity.
	 */
	
	@Override
	protected void onResume() {
		// Call base class method first
		super.onResume();
	}

	/**
	 * Retains instance state during configuration changes, typically
	 * a screen orientation switch.
	 * @return retained data
	 */
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the Activity state.
	 * @param outState Bundle to save the state in
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call base class method first
		super.onSaveInstanceState(outState);
		
		// Track info task
		if (gettingTrackInfoItem != null) {
			// Saved so that a recreated activity restarts the fetch for the same item.
			outState.putParcelable("GettingTrackInfo",
				gettingTrackInfoItem);
		}

		// Last bad metadata
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Track info scroll position
		if (showingTrackInfo) {
			// The scroll offset is saved only while the info dialog is showing. Otherwise the key
			// is absent and onCreate restores 0.
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		
		outState.putString("TrackInfoArtist", trackInfoArtist);
		
		outState.putString("TrackInfoYear", trackInfoYear);
		
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Status text
		outState.putString(STATUS_TEXT_STATE, statusText);		
	}
	
	/**
	 * Handles the Activity start event.
	 */
	
	@Override
	protected void onStart() {
		// Call base class method first
		super.onStart();
		
		// Get player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Start/reconnect to player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.pelberix.soundeffects.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound through cacheConnection, which opens this screen's index.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receiver for responses from service
		if (audioServiceReceiver == null) {
			// Each receiver registered here is unregistered and nulled in onStop. The null checks
			// keep registration to once per start.
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Receiver for callbacks from ringtone manager
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Receiver for callbacks from playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();		
	}

	/**
	 * Handles the Activity stop event.
	 */
	
	@Override
	protected void onStop() {
		// Call base class method first
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// Only expandable playlists are saved, and not while the manager is still saving an
			// earlier copy.
			if (!Audio337641_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// Clear the cache synchronization
		if (this.cacheSyncTask != null) {
			// The sync task reads activity fields from a background thread, so it is cancelled
			// before the service is unbound.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbind the service
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Stop blinking; onServiceConnected starts it again after the next bind if still paused
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		// Nulled so that the next setTrackTitle looks the view up again. updateSeekBar looks up
		// its view on every call.
		trackTitleView = null;
		seekBar = null;
		
		// Hide the refresh action icon
		stopRefreshProgress();
	}
	
	/**
	 * Applies the given theme colors to the UI.
	 * @param toolbarColor the toolbar color
	 * @param themeColor theme color int
	 */
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// Updating toolbar requires valid color
		if (toolbarColor != -1) {
			// Save toolbar color
			this.toolbarColor = toolbarColor;
			
			// Update playback control color
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			// A toolbarColor of -1 leaves the controls' background unchanged, but themeColor is
			// still applied.
			if (view != null) {
				view.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// Apply
		applyThemeColors(themeColor);
	}

	
	/**
	 * User has left the activity.
	 */
	
	@Override
	protected void onUserLeaveHint() {
	}
		
	/**
	 * Class that performs post-startup cache synchronization.
	 */
	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute. The task reads the activity's playlist and services
		 * from a background thread.
		 */
		Audio337641 audioActivity;
		
		/**
		 * Synchronizes the cache states of the playlist items with the
		 * cache settings and the playback state.
		 * @param params [Not used]
		 * @return whether any cache state changed
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = audioActivity.playlist;
			boolean changed = false;
			
			if (playlist != null
					&& audioActivity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (audioActivity.audioService != null) {
					// Remember whether the playlist we are playing is ours.
					// If so, remember the playing item.
					boolean samePlaylist = audioActivity.playlist.isSameAs(
							audioActivity.audioService.getPlaylist());
					// When the service holds another playlist, currentItem is an empty item, so no
					// entry counts as the one playing.
					AudioItem currentItem = samePlaylist
							? audioActivity.audioService.getCurrentItem()
							: AudioItem.empty();

					int playlistSize = audioActivity.playlist.size();
					for (int j = 0; j < playlistSize && !isCancelled(); j++) {
						AudioItem item = audioActivity.playlist.getItem(j);
						if (item != null) {
							String uriString = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// See if we already cached this file
							if (audioActivity.audioCacheService.contains(uriString)) {
								CacheItem cacheItem = audioActivity.audioCacheService.
										getItem(uriString);

								// Drop the cached flag if caching is off or
								// the file is missing.
								if (cacheItem.cached &&
										!(cacheEnabled &&
											audioActivity.hasCachedFile(uriString))) {
									audioActivity.audioCacheService.setCached(uriString, false);
									changed = true;
								}

								// Process cache states in our playlist.
								CacheItem.CacheState cacheState = cacheItem.state;

								// With download-all enabled, queued items that are cacheable and
								// not live streams are downloaded without autoplay.
								if (autoDownloadEnabled &&
										cacheState == CacheItem.CacheState.QUEUED) {
									// Request the download of the queued item
									if (item.isCacheable() &&
											!item.type.isLiveStream()) {
										audioActivity.audioCacheService.download(item.uri,
											false, false);
									}
								}
								else if ((cacheState ==
										CacheItem.CacheState.PLAYING ||
									cacheState ==
										CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !isCurrent)) {
									// The item is not playing anymore
									audioActivity.audioCacheService.setState(uriString,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Set the cache state of the playing item
							if (samePlaylist && isCurrent) {
								// When playback is stopped, the state of the current item is left
								// unchanged.
								if (audioActivity.audioService.isPlaying()) {
									if (audioActivity.audioService.isStreaming()) {
										audioActivity.audioCacheService.setState(uriString,
											CacheItem.CacheState.STREAMING);
									}
									else {
										audioActivity.audioCacheService.setState(uriString,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioActivity.audioService.isPaused()) {
									audioActivity.audioCacheService.setState(uriString,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the cached flags are checked; playback
					// states are left alone.
					int playlistSize = audioActivity.playlist.size();
					for (int j = 0; j < playlistSize && !isCancelled(); j++) {
						AudioItem item = audioActivity.playlist.getItem(j);
						if (item != null) {
							String uriString = item.uri;

							if (audioActivity.audioCacheService.contains(uriString)
									&& audioActivity.audioCacheService.getItem(uriString).cached
									&& !(cacheEnabled && audioActivity.hasCachedFile(uriString))) {
								audioActivity.audioCacheService.setCached(uriString, false);
								changed = true;
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		/**
		 * Handler for user cancellation.
		 */
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Handler called when the task is about to finish.
		 * @param result the result passed from doInBackground()
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			
			// The list is redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && changed && audioActivity.recyclerView != null) {
				// Update all the list audioItems
				RecyclerView.Adapter adapter = audioActivity.
						recyclerView.getAdapter();

				if (adapter != null) {
					// Update
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Binder for connections to the player service.
	 */
	
	private ServiceConnection playerConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused on this playlist starts the time blinking as soon
			// as the activity connects.
			if (audioService.getState() ==
				AudioService.PlaybackState.Paused && isPlaybackActive()) {
				// Blink the time while paused
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service playlist counts as none. When the service already holds our
				// source, its object is adopted so that the shuffle order and current track match.
				// From then on both fields refer to one playlist.
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the identical playlist in the service,
						// as it is most likely to be in proper shuffle state.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)
							recyclerView.getAdapter();
						if (adapter != null) {
							// Update the UI
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no tracks, so it takes the activity's playlist. A non-empty
					// service playlist from another source is left alone.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// Autoplay is requested only on a fresh launch, when there is no saved state. It
				// is consumed by whichever of this callback or refreshList first sees both a
				// playlist and a service.
				if (pendingAutoPlay) {
					// Start playing, under the same rule as in refreshList
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| audioService.isPaused() && !currentPlaylist) {
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Binder for connections to the cache service.
	 */
	
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService)
					serviceBinder.serviceReference.get();
			// Cache entries load as soon as the service connects. Until then, hasCachedFile
			// reports false and the context menu's downloads go through startService intents.
			cacheServiceBound = true;
			// Load the cache file
			audioCacheService.loadCache("Audio337641_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The pending cache task is dropped together with the connection.
			pendingCacheTask = null;
		}
	};
	
	/**
	 * Blink Runnable.
	 */
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Is current timer shown?
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				// Each tick flips visibility. The receiver ends blinking through BlinkTimer.stop.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Updates the seek bar with state info from the audio service.
	 */
	
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Disable seeking if we aren't playing
			boolean playbackActive = false;
			if (audioService != null) {
				playbackActive = isPlaybackActive();
			}

			// Seeking stays disabled unless the service holds this playlist.
			if (!playbackActive) {
				seekBar.setEnabled(false);

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// Set max and progress
				seekBar.setMax(audioService.getDuration());

				// Set track name
				if (trackTitleView == null) {
					setTrackTitle(audioService.
							getNowPlayingText());
				}
				
				int seekPosition = audioService.getCurrentPosition();
				String currentTime = null;

				// A position of -1 shows "0:00" with progress 0.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);

					// Display time the timer is currently at
					currentTime = TimeFormatter.format(seekPosition);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);

				// Display the total time of the track
				int duration = audioService.getDuration();
				String totalTime = null;

				if (duration != -1) {
					totalTime = TimeFormatter.format(duration);
				}
				else {
					totalTime = "0:00";
				}

				// Write the time strings to TextView objects
				setTotalTimeText(totalTime);

				// Start progress bar updater if playing
				if (audioService.isPlaying()) {
					// progressUpdater then reschedules itself every 1000 ms for as long as the
					// service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Use the setOnSeekBarChange Listener to do something when the
			// position is changed by the user.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only react to user changes and only if we have a connection
					if (fromUser && audioService != null) {
						// If we are playing, seek
						if (isPlaybackActive()) {
							audioService.seekTo(progress);
						}

						// Update time display
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// playbackActive was true, so audioService is non-null here.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
							
	/**
	 * Runnable for updating the progress bar.
	 */
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Only send commands if we have a connection
			if (audioService != null) {
				// Update seek bar if shown
				if (seekBar != null) {
					// Update seek bar
					int audioTime = audioService.getCurrentPosition();
					String currentTime = null;

					if (audioTime != -1) {
						seekBar.setProgress(audioTime);

						// Display time the timer is currently at
						currentTime = TimeFormatter.format(audioTime);
					}
					else {
						seekBar.setProgress(audioTime);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					// Reschedule update for 1 seconds if still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Saves the current playlist.
	 */
	
	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent(
			"com.pelberix.soundeffects.Audio337641.PlaylistManager.action.SAVE", null,
			this, Audio337641_PlaylistManager.class);

		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				Audio337641.PLAYLIST_FILE_NAME);
		
		// Must be set before startService, because the SAVE intent names only the file.
		Audio337641_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);		
	}
	
	/**
	 * Refreshes the list UI.
	 */
	
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// Get the adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, 
					R.layout.audio_list_row_audio337641));
		}
		else {
			// Update the UI
			PlaylistAdapter typedAdapter = (PlaylistAdapter) adapter;
			if (typedAdapter != null) {
				typedAdapter.setPlaylist(playlist);
			}
		}
		
		// Restore position
		SharedPreferences preferences = this.getPreferences(
			Context.MODE_PRIVATE);

		if (preferences != null) {
			// listIndex is written by saveListState on pause and before a refresh. The default 0
			// scrolls to the top.
			int firstVisiblePosition = preferences.getInt("listIndex", 0);
		
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
		
		if (pendingAutoPlay && playlist != null && audioService != null) {
			boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			
			// By operator precedence this reads isStopped() || (isPaused() && !currentPlaylist). A
			// stopped service always starts track 0. A paused one starts only when it was paused
			// on another playlist.
			if (audioService.isStopped()
					|| audioService.isPaused() && !currentPlaylist) {
				playTrackAt(0);
			}
			
			// The flag is cleared even when playback did not start, so autoplay happens at most
			// once per launch.
			pendingAutoPlay = false;
		}				
	}
	
	/**
	 * Gets the repeat mode.
	 * @return the repeat mode
	 */
	
	private Playlist.RepeatMode getRepeatMode() {
		// First look at the preferences
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences =
				getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
						Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final String repeatString =
					preferences.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());

			// The stored string must be a RepeatMode constant name as written by setRepeatMode. An
			// absent key defaults to OFF.
			mode = Playlist.RepeatMode.valueOf(repeatString);
		}
		
		if (mode == null) {
			// Next, check the playlist
			if (playlist != null) {
				return playlist.repeatMode;
			}

			// If no playlist, check audio service
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			
			// Return OFF if we can't get status
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;		
	}	
	
	/**
	 * Gets the shuffle mode.
	 * @return the shuffle mode
	 */
	
	private Playlist.ShuffleMode getShuffleMode() {
		// First look at the preferences
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences =
				getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
						Context.MODE_PRIVATE);

		if (preferences != null) {
			final String shuffleString =
					preferences.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());

			// The stored string must be a ShuffleMode constant name as written by setShuffleMode.
			// An absent key defaults to SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		
		// If no mode, check the playlist
		if (mode == null) {			
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			// If no playlist, check audio service
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			
			// Return SEQUENTIAL if we can't get status
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Process a response from the Audio playlist manager.
	 */
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Processes information from a playlist manager.
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if the service plays it
				boolean currentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// currentPlaylist above is computed against the old playlist, before the
				// assignment below. The modes are read from preferences first, so the loaded
				// playlist takes the user's saved modes rather than its own.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist updatedPlaylist = Audio337641_PlaylistManager.getLoadedPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Apply playlist
					applyPlaylist(playlist);

					// Make the view reflect the changes
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Be sure to save the loaded playlist
					savePlaylist();
				
					// The service gets the playlist again only if it had none or held one from the
					// same source. applyPlaylist may already have installed it.
					if (currentPlaylist) {
						// Set the playlist on the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				
					// Update the UI
					updateSeekBar();
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() ==
								AudioService.PlaybackState.Paused) {
						// Blink the time while paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { 
				// A playlist that could not be loaded is rebuilt by expansion, which saves it
				// afterwards.
				expandPlaylist();
			}
			else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service only if the service plays it
				boolean currentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist updatedPlaylist = Audio337641_PlaylistManager.getLoadedPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Apply playlist
					applyPlaylist(playlist);

					// Make the view reflect the changes
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					// Unlike the loaded case, there is no savePlaylist call here, because
					// expandPlaylist asks the manager to save after expanding.
					if (currentPlaylist) {
						// Set the playlist on the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide the refresh action icon
				stopRefreshProgress();
			}
			else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelberix.soundeffects.Audio337641.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
					"com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(
							statusString);
					
					// Only an expansion error ends the refresh progress indicator. Save and load
					// errors are ignored here.
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Hide the refresh action icon
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	//**************************************
	// Inner Class: SetRingtoneReceiver
	//**************************************
	/**
	 * Process a response from the SetRingtoneService.
	 */
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Processes information from a ringtone manager.
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}	
	
	//**************************************
	// Inner Class: AudioServiceReceiver
	//**************************************
	/**
	 * Process a response from the audio service.
	 */
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes information from an audio service.
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// We have no business processing updates when we aren't playing.
			boolean currentPlaylist = isPlaybackActive();
			
			// Every broadcast, including errors, is ignored while the service is unbound or holds
			// a playlist from another source.
			if (!currentPlaylist) {
				return;
			}
			
			if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.pelberix.soundeffects.extra.STATE");
				intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
								
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						// Stop blinking
						if (blinkTimer != null && currentTimeView != null) {
							// Stopping the timer can leave the time view invisible from the last
							// blink, so each stop path forces it visible.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// Reset the seek bar to the beginning of the file
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						// Reset the time text to 0
						setCurrentTimeText("0:00");
						
						break;
					case Stopped:
						// Reset the seek bar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);

						// Stop blinking
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the track name when audio really stops
						if (statusText != null &&
							!statusText.
							equals(
							getString(
							R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					case Playing:
						// Change button to pause
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Change button to play
						updatePlayPauseButtons(false);
						
						// Blink the time while paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						
						break;
					default:
						break;
				}
				
				// Update the playlist view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				
				return;
			}
			else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
    			if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.pelberix.soundeffects.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					
					setCurrentTimeText(
									TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. Non-empty text that arrives while the
				// service is stopped is blanked, so the title cleared on Stopped stays cleared.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Keep the title cleared while the audio is stopped
					if (audioService != null &&
							audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"com.pelberix.soundeffects.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}		
	}
	
	//**************************************
	// Inner Class: AudioCacheServiceReceiver
	//**************************************
	/**
	 * Broadcast receiver for {@link AudioCacheService} information.
	 */
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes information from an audio cache service.
		 * @param context The context in which the receiver is running.
		 * @param intent The intent being received.
		 */
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}	
	
	/**
	 * Sets the track title.
	 * @param text track title status text
	 */
	
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}	
	
	/**
	 * Returns whether the service is playing our playlist.
	 * @return whether the service is playing our playlist
	 */
	
	private boolean isPlaybackActive()
	{
		if (audioService == null || playlist == null) {
			return false;
		}

		// "Active" means the service holds a playlist from the same source, whether it is playing,
		// paused or stopped.
		return playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Expands the current playlist.
	 */
	
	private void expandPlaylist() {
		// Expand the playlist
		Intent intent = new Intent(
				"com.pelberix.soundeffects.Audio337641.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio337641_PlaylistManager.class);
		
		// Set playlist
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.id = Audio337641.PLAYLIST_PATH;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		// The manager receives the playlist through a static setter before the EXPAND intent
		// starts it. This playlist is built without the resource arrays; the intent passes those
		// as ids.
		Audio337641_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio337641_track_files);
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio337641_track_titles);
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio337641_track_descriptions);
		intent.putExtra(
				"com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio337641_track_types);
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
				Audio337641.PLAYLIST_FILE_NAME);
		// This flag is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Show the refresh progress indicator if we have a refresh menu item
		startRefreshProgress();
	}
	
	/**
	 * Starts showing the refresh progress indicator.
	 */
	
	private void startRefreshProgress() {
		// Before onCreateOptionsMenu has run, refreshMenuItem is null and the request is parked in
		// progressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
			progressWhenReady = false;			
		}
		else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Stops showing the refresh progress indicator.
	 */
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		// This also clears a parked request, so a later menu creation does not show progress.
		progressWhenReady = false;
	}
	
	/**
	 * Saves the current playlist list state.
	 */
	
	private void saveListState() {
		// Save position
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			
			// NO_POSITION, for example when no row is completely visible, is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			
			SharedPreferences preferences = this.getPreferences(
				Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor =
					preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);

					// Remember state
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
		
	
	/**
	 * Whether Settings.System.canWrite() returns true on Android 6 or newer.
	 * Older versions may always write settings.
	 * @return whether the app may write system settings
	 */
	
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23 (M). Earlier versions report write
		// access as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}		
	}
	
	/**
	 * Determines whether the device has the telephony feature. If no phone
	 * type is returned then the device does not have telephony.
	 * @return whether the device has the telephony feature
	 */
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// false.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
		
}
