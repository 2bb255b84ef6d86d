/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with AudioCacheService
 * bound alongside for downloads and cached files. The playlist is built straight from resource
 * arrays, or, when Playlist.isExpandable holds, loaded or expanded by Audio337633_PlaylistManager
 * and returned through its static shared playlist plus a broadcast. onCreate requests the
 * playlist, onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters, so service updates reach the screen only between those calls. Shuffle and
 * repeat modes persist in shared preferences, tracks can become ringtone, notification or alarm
 * sounds after permission checks, and background tasks fill a track info dialog.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio337633
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/* Playlist and resource constants */
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Id given to every playlist this screen builds, both the one built from resources in onCreate
	 * and the one handed to the manager for expansion in startPlaylistManager.
	 */
	private static final String PLAYLIST_ID = "Audio337633/playlist_815366_686137_337633";
	/**
	 * Resource arrays describing the tracks; the four ids go to PlaylistBuilder.fromResources when
	 * the list is fixed, and travel as extras to the playlist manager when it must be expanded.
	 */
	private static final int FILES_RES_ID = R.array.Audio337633_track_files;
	private static final int TITLES_RES_ID = R.array.Audio337633_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Audio337633_track_descriptions;
	private static final int TRACK_TYPES_RES_ID = R.array.Audio337633_track_types;
	/**
	 * File the playlist manager loads from and saves to; the same name is put in the load, expand
	 * and save intents, so all three work on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio337633_playlist.json";
	/**
	 * Cache index name passed to cacheService.loadCache each time cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio337633_cache.dat";
	/**
	 * Actions sent to Audio337633_PlaylistManager; its replies come back as the PLAYLIST_*
	 * broadcasts that PlaylistManagerReceiver handles.
	 */
	private static final String PLAYLIST_MANAGER_LOAD_ACTION = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.pelberix.soundeffects.Audio337633.PlaylistManager.action.EXPAND";
	/**
	 * One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before
	 * being widened to long. onCreate sends it as the load intent's maximum age, or 0 while track
	 * info is showing or being fetched.
	 */
	private static final long PLAYLIST_MANAGER_MAX_AGE = 1 * 24 * 60 * 60 * 1000;
	/**
	 * Request code for the system write-settings screen, so onActivityResult can recognise the
	 * return from it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/* Constants for saving and loading state */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; GETTING_TRACK_INFO_KEY
	 * holds the parcelled pendingItem and is present only while a fetch was pending.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_PENDING_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static boolean sFirstRun = true;

	/**
	 * Shared by all instances; isParentReachable delegates to it with this activity and the string
	 * "material".
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	/**
	 * Texts shown in the track info dialog; set by showTrackInfo or the TrackInfoListener, saved
	 * across recreation, and each section is hidden when its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
	 * string before the title is blanked on Stopped.
	 */
	private String statusText;
	/**
	 * Track whose info is being fetched; set when the track info action is chosen, read by
	 * onPrepareDialog, and cleared when results arrive or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, kept so a cancel of the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;

	private boolean playlistExpandable;
	/**
	 * True only on a fresh start (no saved state); asks for one automatic play of track 0 once
	 * both playlist and service are present, and is then cleared.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	/**
	 * progressPending means the refresh spinner was requested before the menu item existed, and
	 * onCreateOptionsMenu starts it later; refreshPending keeps the refresh menu item, and is set
	 * only for expandable playlists.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	boolean showingTrackInfo;
	/**
	 * Holds bindService's return for the cache service, so onStop unbinds only a binding that was
	 * actually made.
	 */
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private MetadataFetchTask.ActionCallback pendingTask;
	/**
	 * Permission request code (1, 2 or 3) and playlist position waiting on an answer; -1 in both
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Uri of the last live stream whose metadata page could not be fetched; volatile, so a value
	 * written on any thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Views found lazily and cached; onStop and playTrack set titleView back to null, which lets
	 * updateSeekBar rewrite the title from the service.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Toast toast = null;
	/**
	 * Colors for enabled and disabled controls; they keep this initial value until
	 * applyThemeColors replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int swatchColor;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * bindingStarted marks a bindService call still waiting for onServiceConnected, so onStart
	 * does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Switches for the context menu actions; each is checked both when the menu is built and again
	 * when its action is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Phase of the blinking time label, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Station used by the share fallbacks; -1 means unset and is replaced in onCreate by
	 * StationNames.getDefaultId.
	 */
	int stationId = -1;

	private RepeatMode getRepeatMode()
	{
		// The stored preference wins, and its default is OFF's name, so a missing entry reads as
		// OFF. The playlist, then the service, then OFF are consulted only when no mode came from
		// preferences. A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		RepeatMode repeatMode = null;

		// Modes live in a preferences file shared by name, separate from the per-activity file
		// that getPreferences uses for the list position.
		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
			MODE_PRIVATE);

		if (null != prefs)
		{
			String prefName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(prefName);
		}

		if (null == repeatMode)
		{
			if (null != playlist)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		// Applies the mode everywhere it is kept: the service, the activity's playlist, the
		// indicator, then preferences; commit writes before returning, so a getRepeatMode right
		// after sees the new value.
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
			MODE_PRIVATE);

		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null to change the mode silently; the indicator buttons pass text to
		// confirm the change.
		if (null != toastText && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode: preference first, SEQUENTIAL when nothing is stored, and
		// an unknown stored name throws from valueOf.
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
			MODE_PRIVATE);

		if (null != prefs)
		{
			String prefName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

			shuffleMode = ShuffleMode.valueOf(prefName);
		}

		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		// Turning shuffle on reorders the activity's playlist at once; turning it off only records
		// the mode.
		if (null != playlist)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (null != audioService ? audioService.getPlaylist() : null);

		if (null != servicePlaylist)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is reshuffled only when there is no activity playlist or
			// hasSameOrder(playlist) returns false, so a service list already in the activity's
			// order is not reordered a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE
				&& (null == playlist || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity",
			MODE_PRIVATE);

		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void savePlaybackPosition()
	{
		if (null != layoutManager)
		{
			// The first row fully on screen is stored as listIndex for refreshPlaylistAdapter to
			// scroll back to; NO_POSITION, as with an empty list or no row fully visible, is
			// stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			// getPreferences is private to this activity, unlike the named file holding the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (null != editor)
				{
					editor.putInt("listIndex", position);

					// Player state and current track are stored only when a playlist exists; the
					// list position is stored regardless.
					if (null != playlist)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a bound service and a playlist both exist and the service's playlist
		// isSameAs this one; seeking, prev and next, the play/pause display and
		// AudioServiceReceiver gate on it.
		return (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasCellularRadio()
	{
		boolean hasRadio = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A radio is assumed when the telephony service is unavailable; only PHONE_TYPE_NONE
		// counts as none. Without a radio the ringtone entry is left off the context menu and
		// setAsSound refuses type 1.
		if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasRadio = false;
		}

		return hasRadio;
	}

	private void startRefreshSpinner()
	{
		// Before onCreateOptionsMenu has stored the refresh item, the request is only remembered
		// in progressPending and replayed once the item exists.
		if (null != refreshMenuItem)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		// progressPending is cleared even without a menu item, so a spinner requested earlier is
		// not started later.
		if (null != refreshMenuItem)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	private void startPlaylistManager()
	{
		// Asks the playlist manager to expand the track placeholders from the resource arrays into
		// a full playlist and save it afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR
		// in PlaylistManagerReceiver, which stops the spinner started here.
		Intent editIntent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(),
			Audio337633_PlaylistManager.class);

		// The builder gets only id, source, modes and activity class, no tracks; it is published
		// through setSharedPlaylist before the intent is sent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio337633_PlaylistManager.setSharedPlaylist(builder.build());

		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			DESCRIPTIONS_RES_ID);
		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			TRACK_TYPES_RES_ID);
		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		editIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(editIntent);

		startRefreshSpinner();
	}

	private void setAsSound(int position, int soundType)
	{
		// Each refusal shows its own toast: no mounted external storage, no playlist, an invalid
		// position, a live stream, or a ringtone on a device without a cellular radio. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the sound type (1, 2 or 4),
		// and reports back through SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (null != playlist)
			{
				AudioItem item = null;

				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (null != item)
				{
					boolean canSet = true;

					if (item.type.isLiveStream())
					{
						canSet = false;

						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && soundType == 1)
					{
						canSet = false;

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}

					if (canSet)
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra(
							"com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM",
							item);
						ringtoneIntent
							.putExtra(
								"com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
							"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE",
							soundType);

						startService(ringtoneIntent);
					}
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
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		// Maps sound types 1, 2 and 4 to display names; any other value, including the request
		// code 3, throws IllegalArgumentException, so callers translate 3 to 4 first.
		String soundTypeName;

		switch (soundType)
		{
		case 2:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case 1:
			soundTypeName = getString(R.string.ringtone);
			break;

		case 4:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	// Request codes 1, 2 and 3 stand for the ringtone, notification and alarm sound types 1, 2 and 4
	private void checkStoragePermissionThenSet(int soundType, int position)
	{
		// Recorded first, so the asynchronous permission answer in onRequestPermissionsResult
		// knows which type and row to set.
		pendingType = soundType;
		pendingIndex = position;

		int hasPerm = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasPerm != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal the rationale dialog comes first, and only its OK button
			// goes on to the system request, with pendingType as the request code. The Cancel
			// button reaches the same listener with a different which value; it and a cancel of
			// the dialog both clear the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(
										Audio337633.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				// The request code is the soundType argument (1, 2 or 3), which
				// onRequestPermissionsResult maps back to sound types 1, 2 and 4.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					soundType);
			}
		}
		else
		{
			// With permission already held, the request code is translated to a sound type (3
			// becomes alarm type 4) and the pending pair is cleared at once; any other value sets
			// nothing.
			switch (soundType)
			{
			case 1:
				setAsSound(position, 1);
				break;

			case 2:
				setAsSound(position, 2);
				break;

			case 3:
				setAsSound(position, 4);
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void requestWriteSettingsThenSet(int soundType, int position)
	{
		pendingType = soundType;
		pendingIndex = position;

		// OK opens the system screen where this package can be allowed to write settings; the
		// return arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which checks
		// canWriteSettings again and carries on into the storage permission check.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:com.pelberix.soundeffects"));

						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	private void refreshPlaylistAdapter()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist.
		if (null == recyclerView)
		{
			return;
		}

		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio337633));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (null != preferences)
		{
			// Scrolls back to the row saved by savePlaybackPosition, or 0 when nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);

			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// On a fresh start with the service bound, track 0 plays when the service is stopped or
		// paused on a different playlist; paused on this same playlist keeps its place. The flag
		// is cleared either way, so this happens once; with no service yet, onServiceConnected
		// applies the same rule.
		if (needsPlaylistRefresh && null != playlist && null != audioService)
		{
			boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
			{
				playTrack(0);
			}

			needsPlaylistRefresh = false;
		}
	}

	private void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Cleared at once, before the posted work runs, so a cancel of the progress dialog finds
		// no task to cancel.
		currentTask = null;
		pendingItem = null;

		// May be reached from a task callback, so the dialog work is posted to handler, which runs
		// it on the thread that created the activity.
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";
					String newLine = System.getProperty("line.separator");

					// Live data is used only when metadata is neither null nor the
					// TrackMetadata.empty() instance itself (a reference comparison). A song title
					// goes under the item title after two line separators: item "Radio" and song
					// "Tune" give Radio, a blank line, then Tune.
					if (null != metadata && metadata != TrackMetadata.empty())
					{
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The listener block reads online or offline (status nonzero means
						// online), current and unique listeners, peak, maximum and bitrate, one
						// per line with no separator after the last.
						String liveStatus = getString(
							metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						shoutcastInfo = liveStatus + newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)
							+ newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
							metadata.maxListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Stream metadata carries no tags here, so artist, album and year are blanked
					// and their dialog sections hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	private void applyThemeColors(int activeColor)
	{
		// -1 means no color was supplied: the active color is then the toolbar theme's text color,
		// and stays unchanged if the theme attribute does not resolve.
		if (activeColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				this.activeColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			this.activeColor = activeColor;
		}

		// Inactive defaults to the active color and is derived from the theme only when the
		// toolbar theme resolves.
		inactiveColor = this.activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
				this.activeColor);
		}

		// Transport icons and time labels take the active color; the shuffle and repeat indicators
		// start inactive and are recolored by updateShuffleIndicator and updateRepeatIndicator
		// when their mode is on.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (null != imageView)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (null != imageView)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (null != textView)
		{
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (null != textView)
		{
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (null != imageView)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (null != imageView)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (null != imageView)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != imageView)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (null != textView)
		{
			textView.setTextColor(this.activeColor);
		}
	}

	private void setCurrentTime(String timeText)
	{
		// Looked up on first use and cached; onStop does not clear this view or the total time
		// view, unlike titleView and seekBar.
		if (null == currentTimeView)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (null != currentTimeView)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (null == totalTimeView)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (null != totalTimeView)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void updateSeekBar()
	{
		// Looked up again on every call, since onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (null != seekBar)
		{
			// Enabled only while the service plays this playlist; otherwise it is disabled and its
			// values are left as they are.
			if (null != audioService && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = -1;

					// setMax(duration) and setProgress(position) keep the bar on the same scale as
					// getDuration, so a dragged progress value goes straight to seekTo.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, as
					// after onStop or playTrack.
					if (null == titleView)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();

					// -1 from the service means no position and shows as 0 and 0:00; the total
					// time treats -1 the same way.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// While playing, progressUpdater runs one second later and keeps rescheduling
					// itself until playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is the one playing;
						// the time label follows the thumb either way.
						if (fromUser)
						{
							if (null != audioService)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (null != imageView)
		{
			// SHUFFLE keeps whatever icon is set and only tints it active; every other mode resets
			// to the shuffle icon tinted inactive.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != imageView)
		{
			// OFF shows the repeat icon inactive, ALL_TRACKS the repeat icon active, ONE_TRACK the
			// repeat-one icon active.
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts only when it plays this playlist, so another screen's playback
		// shows the play button here; when both buttons are found, exactly one is visible.
		boolean expectedPlaying = (playing && isPlayingCurrentPlaylist() ? true : false);

		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (null != playButton)
		{
			if (expectedPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton)
		{
			if (expectedPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded even when the view is missing, so the text survives into the saved state.
		statusText = title;

		if (null == titleView)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (null != titleView)
		{
			titleView.setText(title);
		}
	}

	private boolean isNewLastBadHtml(String uri)
	{
		// True when the uri is set and differs from the last stream whose metadata fetch failed;
		// onPrepareDialog fetches only when this holds and otherwise shows empty metadata.
		return (null != uri && !uri.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String uri)
	{
		// False without a bound cache service or with a null or empty uri; otherwise true only if
		// a file exists at the service's cache path for the uri.
		return (null != cacheService && null != uri && uri.length() > 0
			&& new File(cacheService.getCacheFilePath(uri)).exists());
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share clickListener; callers tell them apart by which, treating anything
		// but BUTTON_POSITIVE as a refusal.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void showToast(String message)
	{
		// One Toast is reused, so rapid changes replace its text instead of queueing a toast each.
		if (null == toast)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (null != toast)
		{
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio337633_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio337633_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		// The music controls stub is inflated in place; if inflation yields nothing the stub is
		// hidden.
		if (null != viewStub)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();

			if (null == inflated)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons that are present get this activity as listener, and onClick dispatches on the
		// view id.
		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (null != prevButton)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (null != nextButton)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (null != button)
		{
			button.setOnClickListener(this);
		}

		// The recycler view is required here: it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so a fresh instance takes the default station.
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		boolean isGettingTrackInfo = false;

		// Restores the dialog and spinner state saved in onSaveInstanceState; a pendingItem in the
		// bundle means a fetch was under way, and onPrepareDialog uses it when the progress dialog
		// is prepared again.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			isGettingTrackInfo = (null != pendingItem ? true : false);

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (null != statusText)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		// Only a fresh start asks for automatic playback of track 0; a recreation keeps whatever
		// the service is doing.
		needsPlaylistRefresh = (null == savedInstanceState);

		// While the manager is already loading or expanding no new request is sent; on a fresh
		// start the refresh item is kept if the list is expandable, and a running expansion shows
		// the spinner.
		if (Audio337633_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
				refreshPending = playlistExpandable;
			}

			if (Audio337633_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

			if (playlistExpandable)
			{
				// Let the Playlist Manager load an existing playlist or
				// expand the track placeholders into a new playlist
				refreshPending = true;

				// The load reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// PlaylistManagerReceiver start an expansion instead.
				long maxAge = (!showingTrackInfo && !isGettingTrackInfo ? PLAYLIST_MANAGER_MAX_AGE
					: 0);
				Intent loadIntent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, this,
					Audio337633_PlaylistManager.class);

				loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
				loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge);

				startService(loadIntent);
			}
			else
			{
				// The playlist never changes, so create the Playlist object
				// directly
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.id = PLAYLIST_ID;
				// fromResources returns the builder that the following fields are set on and
				// build() uses.
				builder = builder.fromResources(this, FILES_RES_ID, TITLES_RES_ID,
					DESCRIPTIONS_RES_ID,
					TRACK_TYPES_RES_ID);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.loadAds();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the active color from the toolbar theme;
		// onToolbarSwatchReady later passes a muted color instead.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view)
	{
		if (null != view)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play gives the activity's playlist to the service and starts its current track
				// (0 without a playlist) from position 0; with no service the button does nothing.
				if (null != audioService)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int trackIndex = (null != playlist ? playlist.getCurrentIndex() : 0);

					startIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (null != audioService)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (null != audioService)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// For prev and next, a service playing this playlist moves tracks itself;
				// otherwise only the local playlist's cursor moves and the list is redrawn, with
				// no playback started.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());

					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());

					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from ONE_TRACK, for
				// example, a press sets ALL_TRACKS and shows repeating_all_songs.
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		AdManager.loadAds();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves list position and player state each time the screen pauses, so
		// refreshPlaylistAdapter can scroll back later.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBound turns true only in playbackConnection.onServiceConnected, so bindingStarted
		// blocks a second bind in the meantime.
		if (!serviceBound && !bindingStarted)
		{
			bindingStarted = true;

			Intent bindIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
				AudioService.class);

			bindIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound through cacheConnection, which opens this screen's index.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop, so broadcasts are handled only
		// while the screen is started; the null checks prevent double registration.
		if (null == audioReceiver)
		{
			IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");

			filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (null != audioReceiver)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (null == ringtoneReceiver)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (null != ringtoneReceiver)
			{
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (null == playlistReceiver)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter
				.addAction("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (null != playlistReceiver)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Runs with whatever service reference is held; onServiceConnected calls it again once the
		// binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding, since both write the same file.
		if (playlistExpandable && !Audio337633_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a binding still in progress; both flags reset so the next onStart
		// binds again.
		if (serviceBound || bindingStarted)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (null != audioReceiver)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes updateSeekBar and setTrackTitle look them up again after
		// a restart.
		titleView = null;
		seekBar = null;

		stopBlinking();
		stopRefreshSpinner();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes each time the menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (null != menuItem)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (null != subMenu)
			{
				MenuItem subItem = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on));

				if (null != subItem)
				{
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (null != menuItem)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (null != subMenu)
			{
				int menuId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
				case OFF:
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				}

				MenuItem subItem = subMenu.findItem(menuId);

				if (null != subItem)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareVisible the share item always sits in the action bar with the share icon;
		// otherwise it is removed.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (null != shareItem)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareItem)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while refreshPending, which is set for expandable
		// playlists; a spinner requested before the menu existed starts now.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// Context entries carry the playlist position as item id and the action as group id, so
		// both are recovered here.
		int playlistPosition = item.getItemId();

		if (playlistPosition == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 6: // Track info
			// Track info only records the item and shows the progress dialog; onPrepareDialog
			// starts the fetch.
			if (null != playlist)
			{
				AudioItem info = playlist.getItem(playlistPosition);

				if (null != info)
				{
					info.type.isLiveStream();

					pendingItem = info;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 1: // Ringtone
			// Sound types need write-settings access first and storage permission second; without
			// write access the system settings screen comes before the storage check.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(1, playlistPosition);
				}
				else
				{
					requestWriteSettingsThenSet(1, playlistPosition);
				}
			}
			break;

		case 2: // Notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(2, playlistPosition);
				}
				else
				{
					requestWriteSettingsThenSet(2, playlistPosition);
				}
			}
			break;

		case 3: // Alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(3, playlistPosition);
				}
				else
				{
					requestWriteSettingsThenSet(3, playlistPosition);
				}
			}
			break;

		case 4: // Share
			if (shareEnabled)
			{
				Intent shareIntent = null;

				if (null != playlist)
				{
					AudioItem info = playlist.getItem(playlistPosition);

					if (null != info)
					{
						// An empty text, as for an item with neither title nor uri, falls back to
						// listening_to with the station name.
						String trackName = getNowPlayingText(info);

						if (trackName.length() == 0)
						{
							trackName = getString(R.string.listening_to,
								StationNames.getName(this, stationId));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);

						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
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

				if (null != shareIntent)
				{
					startActivity(shareIntent);
				}
			}
			break;

		case 11: // Download and play
			if (null != playlist)
			{
				AudioItem info = playlist.getItem(playlistPosition);

				// Only cacheable, non-live items download; with the cache service bound it
				// downloads directly, otherwise the service is started with a DOWNLOAD intent
				// carrying the uri and autoplay true.
				if (null != info && info.isCacheable() && !info.type.isLiveStream())
				{
					if (null != cacheService)
					{
						cacheService.download(info.uri, false, true);
					}
					else
					{
						// Start AudioCacheService
						Intent cacheIntent = new Intent(
							"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", info.uri);
						cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
						startService(cacheIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12: // Download without playing
			if (null != playlist)
			{
				AudioItem info = playlist.getItem(playlistPosition);

				// Same as the download-and-play case but with autoplay false.
				if (null != info && info.isCacheable() && !info.type.isLiveStream())
				{
					if (null != cacheService)
					{
						cacheService.download(info.uri, false, false);
					}
					else
					{
						// Start AudioCacheService
						Intent cacheIntent = new Intent(
							"com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", info.uri);
						cacheIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		case 13: // Cancel download
			// Cancelling needs the bound cache service; without it nothing happens.
			if (null != playlist && null != cacheService)
			{
				AudioItem info = playlist.getItem(playlistPosition);

				if (null != info)
				{
					cacheService.cancelDownload(info.uri);
				}
			}
			break;

		case 16: // Pause
			// Acts only when the chosen row is the current track of the playlist the service is
			// playing; autoplay is turned off before the pause is sent.
			if (null != audioService && null != playlist
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());

				startService(intent);
			}
			break;

		case 17: // Stop
			if (null != audioService && null != playlist
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());

				startService(stopIntent);
			}
			break;

		case 18: // Reset to the beginning
			if (null != audioService && null != playlist)
			{
				boolean stateChanged = false;

				// For the service's current track, playback seeks to 0 and the cached position is
				// reset; for any other row only the cached position is reset, which needs the
				// cache service. The list is redrawn only when something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (null != cacheService)
					{
						cacheService.setPosition(playlist.getUri(playlistPosition), 0);
					}

					stateChanged = true;
				}
				else if (null != cacheService)
				{
					cacheService.setPosition(playlist.getUri(playlistPosition), 0);
					stateChanged = true;
				}

				if (stateChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // Delete the cached file
			if (null != playlist)
			{
				AudioItem info = playlist.getItem(playlistPosition);

				if (null != info)
				{
					if (null != cacheService)
					{
						cacheService.delete(info.uri);
					}
					else
					{
						Intent deleteIntent = new Intent(
							"com.pelberix.soundeffects.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

						deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", info.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		case 14: // Open
		case 15: // Play
			playTrack(playlistPosition);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added for an invalid position; track info needs a non-null item, and the
		// ringtone entry also needs a cellular radio.
		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (null != item)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (null != audioService)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());

				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expansion, so refreshPlaylistAdapter can scroll
			// back once PLAYLIST_EXPANDED arrives.
			savePlaybackPosition();
			startPlaylistManager();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String shareText = "";

			// With a track loaded in the service, the text is listening_to around its now-playing
			// text (skipped when that equals no_track), plus a space and the uri when shareWithUri
			// allows. Otherwise the playlist's current item goes through getNowPlayingText, and an
			// empty result falls back to listening_to with the station name.
			if (null != audioService && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();

				if (null != trackTitle && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem trackInfo = audioService.getCurrentItem();

				if (null != trackInfo && trackInfo.shareWithUri())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}

					shareText += trackInfo.uri;
				}
			}
			else if (null != playlist && playlist.getCurrentIndex() != -1)
			{
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}

			String stationName = null;

			if (shareText.length() == 0)
			{
				stationName = StationNames.getName(this, stationId);
			}

			if (null != stationName)
			{
				shareText = getString(R.string.listening_to, stationName);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.repeat_mode_off:
			// Repeat entries count as handled only with a playlist; the shuffle entries never set
			// handled, so their return value comes from super.
			if (null != playlist)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen the grant is checked again; if granted, a
		// pending request continues into the storage permission check, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					checkStoragePermissionThenSet(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from checkStoragePermissionThenSet; only a first grant result
		// of PERMISSION_GRANTED sets the sound, and an empty result array counts as refusal.
		switch (requestCode)
		{
		case 1: // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingIndex, 1);
			}
			break;

		case 2: // Notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingIndex, 2);
			}
			break;

		case 3: // Alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared on every outcome, including request codes handled by super.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int mutedColor)
	{
		// -1 means no toolbar color, so the controls background stays as it is; the muted color is
		// applied either way, and a muted value of -1 makes applyThemeColors derive it from the
		// theme.
		if (toolbarColor != -1)
		{
			swatchColor = toolbarColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (null != linearLayout)
			{
				linearLayout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(mutedColor);
	}

	/**
	 * Created when the activity is constructed, so posted work runs on the activity's main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running fetch is cancelled and the fetch references dropped when the activity is
		// destroyed.
		if (null != currentTask)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
		}
	}

	private void savePlaylist()
	{
		// The playlist is published through setSharedPlaylist before the intent is sent, and the
		// manager writes it to PLAYLIST_FILENAME.
		Intent saveIntent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null,
			Audio337633.this, Audio337633_PlaylistManager.class);
		saveIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio337633_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			// Progress dialog shown while track info is fetched; cancelling it cancels a running
			// task, clears pendingItem and removes the dialog, so it is created fresh next time.
			dialog = new ProgressDialog(this);

			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (null != currentTask)
					{
						currentTask.cancel(true);

						currentTask = null;
						pendingItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// A new view is inflated whenever the dialog is created, and trackInfoView points at
			// it for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing by OK or by cancel clears showingTrackInfo, so the saved state
						// no longer marks the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams go to MetadataFetchTask unless their uri failed before; other items
			// read tags from the asset or the stream. Without a pending item the dialog is only
			// removed, on a later pass of the message loop.
			if (null != pendingItem)
			{
				final AudioItem audioItem = pendingItem;

				if (audioItem.type.isLiveStream())
				{
					// A stream whose metadata page failed earlier skips the fetch and shows empty
					// metadata.
					if (isNewLastBadHtml(audioItem.uri))
					{
						pendingItem = audioItem;

						MetadataFetchTask.ActionCallback callbacks = new MetadataFetchTask.ActionCallback()
						{
							@Override
							public void onResult(TrackMetadata result)
							{
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// Codes -3 and -1 (no page, unreadable page): don't fetch this
								// stream's metadata page again. onResult follows with empty
								// metadata.
								if (code == -3 || code == -1)
								{
									lastBadHtml = audioItem.uri;
								}
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(callbacks);

						currentTask = fetchTask;
						// onResult runs showTrackInfo, which posts the switch from progress dialog
						// to info dialog onto the main thread.
						fetchTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = audioItem;

					TrackInfoListener callbacks = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							// Runs on the main thread. The file's tags fill artist, album and year
							// (blank without tags); the rest is set as showTrackInfo sets it.
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
							trackInfoArtist = null != result ? result.artist : "";
							trackInfoAlbum = null != result ? result.album : "";
							trackInfoYear = null != result ? result.year : "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callbacks);

						currentTask = assetTask;

						try
						{
							String uri = audioItem.uri;
							String folder = null != playlist ? playlist.folder : null;

							// Assets are opened relative to the playlist folder when it is set:
							// folder sounds and uri rain.mp3 give sounds/rain.mp3. A null or empty
							// folder leaves the uri as is.
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the dialog still appears, with only
							// title and description filled.
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							if (null != handler)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						// Non-asset items read their tags from the uri in StreamMetadataTask.
						StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);

						currentTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// Removal is posted rather than done here, since the dialog is still being
				// prepared for showing.
				if (null != handler)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;

		case DIALOG_TRACK_INFO:
			// Each section's heading, line and text are shown only when its string is non-empty
			// and hidden otherwise; an empty title shows track_has_no_title.
			if (showingTrackInfo && null != trackInfoView)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (null != textView)
				{
					textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View view = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (null != trackInfoArtist && trackInfoArtist.length() > 0)
				{
					if (null != header)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (null != view)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (null != textView)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != header)
					{
						header.setVisibility(View.GONE);
					}

					if (null != view)
					{
						view.setVisibility(View.GONE);
					}

					if (null != textView)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
				{
					if (null != header)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (null != view)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (null != textView)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != header)
					{
						header.setVisibility(View.GONE);
					}

					if (null != view)
					{
						view.setVisibility(View.GONE);
					}

					if (null != textView)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (null != trackInfoYear && trackInfoYear.length() > 0)
				{
					if (null != header)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (null != view)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (null != textView)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != header)
					{
						header.setVisibility(View.GONE);
					}

					if (null != view)
					{
						view.setVisibility(View.GONE);
					}

					if (null != textView)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
				{
					if (null != header)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (null != view)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (null != textView)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != header)
					{
						header.setVisibility(View.GONE);
					}

					if (null != view)
					{
						view.setVisibility(View.GONE);
					}

					if (null != textView)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (null != trackInfoDescription && trackInfoDescription.length() > 0)
				{
					if (null != header)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (null != view)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (null != textView)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

						if (null != scrollView)
						{
							// Scrolling is posted so it runs after the text is laid out, restoring
							// the position saved across recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (null != header)
					{
						header.setVisibility(View.GONE);
					}

					if (null != view)
					{
						view.setVisibility(View.GONE);
					}

					if (null != textView)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * Each tick flips the current time label between visible and invisible; nothing happens until
	 * currentTimeView has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * For example, title "Rain", album "Storms" and artist "Band" give "Rain (Storms, Band)".
	 * Remote items then get a space and the URI appended, and with no title the URI alone is used.
	 * A non-empty result is wrapped in listening_to; otherwise "" is returned.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String streamText = "";

		if (null != item)
		{
			String trackTitle = item.title;

			if (null != trackTitle && trackTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasYear = (null != year && year.length() > 0);

				// Album, artist and year appear in that order, comma-separated, with missing parts
				// left out; title "Rain" with only a year of 1999 gives "Rain (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					streamText = trackTitle + " (";

					if (hasAlbum)
					{
						streamText += album;

						if (hasArtist)
						{
							streamText += ", " + artist;
						}

						if (hasYear)
						{
							streamText += ", " + year;
						}
					}
					else if (hasArtist)
					{
						streamText += artist;

						if (hasYear)
						{
							streamText += ", " + year;
						}
					}
					else if (hasYear)
					{
						streamText += year;
					}

					streamText += ")";
				}
				else
				{
					streamText = trackTitle;
				}

				if (item.shareWithUri())
				{
					if (streamText.length() > 0)
					{
						streamText += " ";
					}

					streamText += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (null != url && url.length() > 0)
				{
					streamText = item.uri;
				}
			}
		}

		return streamText.length() > 0 ? getString(R.string.listening_to, streamText) : "";
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int DIALOG_TRACK_INFO = 2;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return (ACTIVITY_TYPE.toLowerCase() + "_event");
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Rescheduling stops once the service is not playing or onStop has dropped the seek
			// bar; updateSeekBar starts it again.
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void playTrack(int index)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(index);
		}

		// The row is valid only when the adapter returns an item for it; without one, or without a
		// bound service, nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (null != adapter ? (AudioItem) adapter.getItem(index) : null);
		boolean validPlaylist = (null != currentItem);

		if (validPlaylist)
		{
			if (null != audioService)
			{
				// The service gets this playlist and starts at position 0 with autoplay off, and
				// the play intent carries the index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

				playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping titleView makes the next updateSeekBar write the service's now-playing
				// text.
				titleView = null;

				// If not bound yet the same intent is used to bind, and onServiceConnected then
				// updates the seek bar.
				if (!serviceBound)
				{
					bindingStarted = true;
					bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	// Hands this activity's playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (null != audioService && null != newPlaylist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (null != servicePlaylist)
			{
				Playlist.sync();

				// Nothing is remapped when the service's playlist is equivalent to the activity's;
				// otherwise, if the service plays a playlist other than the new one, the method
				// returns early and the service keeps its own playlist.
				if (!servicePlaylist.isEquivalentTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int position = servicePlaylist.getCurrentIndex();

					// The service's index is kept only while the new playlist holds the item the
					// service is playing there. Otherwise the item is looked up in the new
					// playlist, first as the same item, then by URI. A result of NO_POSITION (-1)
					// leaves the new playlist's index unchanged.
					if (position == RecyclerView.NO_POSITION
						|| !AudioItem.areSame(newPlaylist.getItem(position),
							audioService.getCurrentItem()))
					{
						// Get the new position from the track matching the
						// most recent audio item, by item or by URI
						AudioItem serviceCurrentItem = audioService.getCurrentItem();

						if (null != serviceCurrentItem)
						{
							position = newPlaylist.indexOf(serviceCurrentItem);

							if (position == RecyclerView.NO_POSITION)
							{
								position = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						}
						else
						{
							position = RecyclerView.NO_POSITION;
						}
					}

					// For example, with the service playing item X at index 4 and the new playlist
					// holding X at index 2, getItem(4) is not X, indexOf finds 2, and
					// setCurrentIndex(2) keeps X selected.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new playlist also takes the service's playback state before the service is
				// given it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference, and the seek bar is updated
			// as soon as the service is known.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// If the service is already paused on this playlist when it connects, the time label
			// starts blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
			{
				if (null != blinker)
				{
					blinker.start();
				}
			}

			if (null != playlist && null != audioService)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service already holding this playlist (non-empty and isSameAs) becomes the
				// single copy: the activity and adapter switch to the service's object, so index
				// and state are shared. A missing or empty service playlist is replaced with the
				// activity's.
				if (null != servicePlaylist && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (null != adapter)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A fresh start plays track 0 as soon as the service connects, unless
				// refreshPlaylistAdapter has already cleared the flag, and only under the same rule
				// as there: the service is stopped, or paused on a different playlist.
				if (needsPlaylistRefresh)
				{
					boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
					{
						playTrack(0);
					}

					needsPlaylistRefresh = false;
				}
			}

			// Indicators are refreshed from the preference-backed modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// loadCache runs on every connection; a disconnect clears cacheBound but keeps the
			// service reference.
			cacheService.loadCache(CACHE_FILENAME);
		}
	};

	/**
	 * Reconciles cache records with the playlist in the background: cached flags are dropped when
	 * caching is off or the file is gone; with a service, queued items download when auto-download
	 * is on, PLAYING or STREAMING states of other tracks become STOPPED, and the current track is
	 * marked STREAMING, PLAYING or PAUSED. doInBackground returns whether anything changed, and
	 * onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Integer, Object>
	{
		Audio337633 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] items)
		{
			Boolean result = new Boolean(false);

			if (null != activity.playlist && null != activity.cacheService)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean preloadQueued = CacheSettings.isAutoDownloadEnabled();
				boolean updatedRecyclerView = false;

				if (null != activity.audioService)
				{
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService
						.getPlaylist());
					// When another playlist is playing, playlistsMatch is false, so any PLAYING or
					// STREAMING state in this list is set to STOPPED and no row is marked as
					// current.
					AudioItem servicePlaylistItem = (playlistsMatch
						? activity.audioService.getCurrentItem()
						: AudioItem.empty());
					int playlistSize = activity.playlist.size();

					// isCancelled is checked for each item, so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (null == playlistItem)
						{
							continue;
						}

						String uri = playlistItem.uri;
						boolean trackIsCurrent = playlistItem.matches(servicePlaylistItem);
						CacheItem cacheItem = null;

						if (activity.cacheService.contains(uri))
						{
							cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.cached)
							{
								// A cached flag survives only when caching is enabled and the file
								// is still on disk.
								boolean keepCached = cacheEnabled
									&& activity.cachedFileExists(uri);

								if (!keepCached)
								{
									activity.cacheService.setCached(uri, false);
									updatedRecyclerView = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;

							if (preloadQueued && state == CacheItem.CacheState.QUEUED)
							{
								// It's queued to be downloaded. Download it
								// now.
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
								{
									activity.cacheService.download(playlistItem.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
							{
								// If it's not the current track in this
								// playlist, stop it.
								if (!playlistsMatch || !trackIsCurrent)
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updatedRecyclerView = true;
								}
							}
						}

						// Marked only when this playlist is playing and this row is its current
						// track; a stopped service changes nothing here.
						if (playlistsMatch && trackIsCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									updatedRecyclerView = true;
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									updatedRecyclerView = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								updatedRecyclerView = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags are reconciled.
					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (null == playlistItem)
						{
							continue;
						}

						String uri = playlistItem.uri;
						CacheItem cacheItem = null;

						if (activity.cacheService.contains(uri))
						{
							cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.cached)
							{
								boolean keepCached = cacheEnabled
									&& activity.cachedFileExists(uri);

								if (!keepCached)
								{
									activity.cacheService.setCached(uri, false);
									updatedRecyclerView = true;
								}
							}
						}
					}
				}

				result = new Boolean(updatedRecyclerView);
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean redraw = (Boolean) result;

			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && redraw)
			{
				if (null != activity.recyclerView)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist; it is also true when the service has no playlist.
				boolean serviceListIsBeingPlayed = (null != audioService && (null == audioService
					.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio337633_PlaylistManager.getSharedPlaylist();

				if (null != sharedPlaylist)
				{
					// The loaded playlist takes over with the modes from preferences, is synced
					// into the service, shown, and saved back.
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// The service is then pointed at the new object, so both share it.
					if (serviceListIsBeingPlayed)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// If the service sits paused on the loaded playlist, the time label starts
					// blinking.
					if (null != audioService && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (null != blinker)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the placeholders are expanded instead.
				startPlaylistManager();
			}
			else if ("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a loaded playlist, but without saving here, since the expand
				// request asked the manager to save after expanding; the spinner stops afterwards.
				boolean serviceListIsBeingPlayed = (null != audioService && (null == audioService
					.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio337633_PlaylistManager.getSharedPlaylist();

				if (null != sharedPlaylist)
				{
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceListIsBeingPlayed)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.pelberix.soundeffects.Audio337633.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringValue = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");

				if (null != stringValue)
				{
					// Only ERROR_EXPANDING gets a response, stopping the spinner; valueOf throws
					// on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringValue);

					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result is acted on
			if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private void startBlinking()
	{
		if (null != blinker)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stops only when the time label is known, and leaves it visible so a blink that ends
		// mid-cycle does not hide it.
		if (null != blinker && null != currentTimeView)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		// Looks up the seek bar if onStop dropped it, then rewinds it and the label to 0:00.
		if (null == seekBar)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (null != seekBar)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist's playback are ignored entirely.
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

			if (!isCurrentPlaylist)
			{
				return;
			}

			if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
				intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing (null) or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				// Playing refreshes the bar, shows pause and stops blinking; Paused shows play and
				// blinks; Stopped rewinds, shows play and blanks a title other than no_track;
				// Preparing shows the service's title, shows pause and rewinds the label.
				switch (state)
				{
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (null != statusText
						&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (null != audioService)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (null != seekBar)
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change, so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent
					.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty one is blanked while the service is
				// stopped and a title other than no_track is on screen.
				if (null == nowPlayingText || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (null != audioService
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& null != statusText
					&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");

				if (null != errorMessage)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is pending; its presence is how onCreate learns
		// that a fetch was under way.
		if (null != pendingItem)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		if (showingTrackInfo && null != trackInfoView)
		{
			// The scroll is read from the live dialog view, so a reopened dialog returns to the
			// same place.
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (null != view)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
		outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}
}
