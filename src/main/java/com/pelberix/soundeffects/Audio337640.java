/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, sending it
 * start intents for play, pause, stop and skip, and sending cache requests to AudioCacheService.
 * The playlist is built straight from resource arrays, or, when those arrays mark it expandable,
 * loaded and expanded by Audio337640_PlaylistManager, whose results arrive as broadcasts at
 * PlaylistManagerReceiver and are merged with the service's list in syncServicePlaylist. onStart
 * binds both services and registers the receivers, and onStop undoes all of it, so the bindings
 * and broadcasts are live only between those two calls. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the local list and the service's list. The row context
 * menu also offers a track-info lookup with progress and result dialogs, and setting a track as
 * ringtone, notification or alarm sound once write-settings and storage permissions are granted.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.pelberix.soundeffects.AndromoActivity.ActivityHelper;
import com.pelberix.soundeffects.AudioService.PlaybackState;
import com.pelberix.soundeffects.CacheItem.CacheState;
import com.pelberix.soundeffects.Playlist.AdvanceReason;
import com.pelberix.soundeffects.Playlist.PlaylistBuilder;
import com.pelberix.soundeffects.Playlist.PlaylistSource;
import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio337640 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Preference keys under PREFS_NAME that hold the enum names of the shuffle mode and the repeat
     * mode. getShuffleMode and getRepeatMode read them back with valueOf.
     */
    public static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    /**
     * Named preferences file for the two mode keys. The scroll position and playback state go to
     * the activity's own getPreferences store instead, so the two stores never share a key.
     */
    private static final String PREFS_NAME = "com.pelberix.soundeffects.AudioActivity";
    /**
     * SAVED_POSITION_KEY, REMEMBER_PLAYBACK_STATE_KEY and CURRENT_TRACK_KEY are written by
     * savePlaybackState into getPreferences; refreshPlaylistView reads the saved position back to
     * scroll the list.
     */
    private static final String SAVED_POSITION_KEY = "listIndex";
    private static final String REMEMBER_PLAYBACK_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * This key and the ones down to TRACK_INFO_SCROLL_Y_KEY name entries of the instance-state
     * bundle, written in onSaveInstanceState and read back in onCreate after recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String T7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Codes 1 to 4, 6 and 11 to 19 are context-menu group ids: onCreateItemContextMenu passes them
     * as the group and onContextItemSelected switches on getGroupId. Codes 1 to 3 are also reused
     * as the request codes of the storage permission request, so onRequestPermissionsResult can
     * tell which sound type was wanted.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int SHARE_REQUEST = 4;
    private static final int TRACK_INFO_REQUEST = 6;
    private static final int CACHE_ENQUEUE_REQUEST = 11;
    private static final int CACHE_DOWNLOAD_REQUEST = 12;
    private static final int CACHE_DELETE_ALL_REQUEST = 13;
    private static final int PLAY_REQUEST = 14;
    private static final int PLAY_FROM_HERE_REQUEST = 15;
    private static final int PAUSE_REQUEST = 16;
    private static final int STOP_REQUEST = 17;
    private static final int RESET_POSITION_REQUEST = 18;
    private static final int CACHE_DELETE_REQUEST = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog. They share values with some request
     * codes, but dialog ids and menu groups are separate namespaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static boolean enabled = true;
    /**
     * Shared helper behind isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Station index for StationNames; -1 until onCreate fills in the default id, and used only to
     * build fallback share text.
     */
    int stationIndex = -1;
    /**
     * True while the track-info result dialog is showing; its OK and cancel handlers clear it, and
     * it is saved so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what the result dialog shows. showTrackInfo or the track-info
     * helpers fill them, onPrepareDialog copies them into the views, and they survive recreation
     * through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; showTrackInfo and resetTrackInfoScroll set it back to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a lookup is under way, and it is saved as a
     * parcelable so onPrepareDialog can start the lookup again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of a live stream whose info page could not be used; isDifferentBadHtml compares against
     * it to skip a repeat fetch. Declared volatile so every thread reads the latest value written.
     */
    volatile String lastBadHtml;
    /**
     * A ringtone, notification or alarm request waiting for a permission step, as request code and
     * list position. -1 means none; each permission path resets both to -1 once it is finished or
     * refused.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the old text instead of
     * queueing another toast.
     */
    private Toast statusToast = null;
    private int toolbarColor;
    /**
     * Both icon colors start at the same fallback value until applyThemeColors overwrites them in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int defaultIconColor = -0x20000001;
    private int inactiveIconColor = -0x20000001;
    /**
     * Set by playerConnection and cleared only in onDestroy, so it can still be non-null after
     * onStop has unbound the service.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback. bindPending is set as soon as bindService is
     * called, so onStart does not bind twice before the connection arrives, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context-menu and share entries; all start true and nothing in this class
     * changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True when the resource arrays mark the playlist as expandable by the manager. It decides
     * whether onStop saves the playlist and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh start. Whichever of onServiceConnected and refreshPlaylistView first
     * has both a playlist and a service applies the auto-start rule once and clears it.
     */
    private boolean needsInitialRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text shown in the track title view; kept so it can be restored after recreation and
     * compared against the no_track string in the receiver.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * A spinner request that came before the refresh menu item existed. onCreateOptionsMenu starts
     * the spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Bound cache service, set by cacheConnection. cacheBound holds the bindService result and is
     * cleared on disconnect or in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries with playback; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created during construction on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's instance when
     * the two describe the same list, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time text.
     * It stops rescheduling when playback stops, and does nothing once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the time text then shows
                    // 0:00 while -1 is passed on to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Check position again a second from now
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none; the spinner
     * methods act on it.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Receives the AudioService binding and reconciles the two playlists as soon as it arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar and play/pause buttons are refreshed first, against whatever playlist
            // the service reports right now.
            updateSeekBar();
            final PlaybackState state = audioService.getState();

            // A paused service that is playing this screen's list makes the current time blink, as
            // the Paused broadcast would.
            if (state == PlaybackState.Paused && isPlaybackActive()) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // With no list in the service, this screen's list is handed over without autoplay. If
            // the service already holds the same list, its instance is adopted and shown by the
            // adapter, so later index changes are shared. A different non-empty list is left in
            // place in the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // This runs only on a fresh start, never after a configuration change.
                // refreshPlaylistView also consumes this flag, so whichever of the two runs first,
                // with both a playlist and a service, applies the auto-start rule described there,
                // and the other then skips it.
                if (needsInitialRefresh) {
                    // Computed after any handover above. Rule: a stopped service starts track 0,
                    // and a paused one also starts track 0 when it holds another list; a playing
                    // service, or one paused on this list, is left alone.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    needsInitialRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding and points it at this screen's cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The index file name is fixed for this screen, so every visit reuses the same index.
            cacheService.loadCache("Audio337640_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // trackInfoSource is also dropped when the cache service goes away.
            trackInfoSource = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession trackInfoSource;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick flips the current-time view between visible and invisible. It is started while
     * paused and stopped on play, prepare and stop, with the view then forced back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This builds the text shared for a playlist row, wrapped in the listening_to string, or empty
     * when the inner text is empty.
     * With title "Rain", artist "Storm", no album and year "1999", the inner text is "Rain (Storm,
     * 1999)". A shareable uri is then appended after a space. With no title, the raw uri is used
     * alone, without the extra details. A null item gives an empty text.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String trackLabel = item.title;
            if (trackLabel == null || trackLabel.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are joined by ", ". With artist missing, album "Dunes" and
                // year missing, "Rain" becomes "Rain (Dunes)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += (")");
                }
                if (item.shareWithUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += ' ';
                    }
                    trackLabel += item.uri;
                }
                label = trackLabel;
            }
        }
        // A label that is still empty, such as a null item or a blank title with no uri, returns
        // "" so callers can fall back to the station name.
        label = label.length() > 0 ? getString(R.string.listening_to, label) : "";
        return label;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is given to setToolbarTitle in onCreate.
        return getString(R.string.Audio337640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is waiting,
        // the storage permission step resumes with the remembered code and position; otherwise the
        // waiting request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service, resets its start position, and asks it
            // to play the list's current index, or index 0 when there is no list. The player type
            // extra is 0, the same value onStart binds with.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent request = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    request.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                    request.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(request);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the skip goes to the service. Otherwise only
                // the local index moves and the rows are redrawn, without starting playback; with
                // no list at all a toast is shown.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                // Same split as prev, with the local move marked as a manual advance.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so a tap toggles
                // between the two.
                final ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Each context item carries the list position as its item id and the request code as its
        // group id. An id of -1 is not a row action and goes to the superclass.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int requestCode = item.getGroupId();
        // The item is stored and the progress dialog opened; onPrepareDialog for that dialog
        // starts the actual lookup.
        if (requestCode == TRACK_INFO_REQUEST) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        Intent request = null;
        boolean logEvent = false;

        switch (requestCode) {

            // Sound requests need write-settings access first and then storage permission; each
            // step remembers code and position so the request can resume after the system screen
            // or dialog. The method returns true even when the menu is switched off.
            case RINGTONE_REQUEST:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(requestCode, id);
                    } else {
                        requestWriteSettings(requestCode, id);
                    }
                }
                return true;

            case NOTIFICATION_REQUEST:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(requestCode, id);
                    } else {
                        requestWriteSettings(requestCode, id);
                    }
                }
                return true;

            case ALARM_REQUEST:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(requestCode, id);
                    } else {
                        requestWriteSettings(requestCode, id);
                    }
                }
                return true;

            // If the item's label is empty, the shared text falls back to listening_to with the
            // station name. When sharing is off or the item cannot be found, the case breaks and
            // the method still returns true at the end.
            case SHARE_REQUEST:
                if (showShareMenu) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this,
                                        stationIndex);
                                shareText = getString(R.string.listening_to,
                                        stationName);
                            }
                            request = new Intent(Intent.ACTION_SEND);
                            request.setType("text/plain");
                            request.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (request != null) {
                        startActivity(request);
                        return true;
                    }
                }
                break;

            // Only cacheable items that are not live streams are queued. A bound service is called
            // directly; without one the same request goes as a DOWNLOAD intent whose AUTOPLAY
            // extra is true. Either way the event flag is set.
            case CACHE_ENQUEUE_REQUEST:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                request = new Intent(
                                        "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                request.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                        audioItem.uri);
                                request.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
                                        true);
                                startService(request);
                            }
                            logEvent = true;
                        }
                    }
                }
                break;

            // Like the enqueue case, but the intent path sets AUTOPLAY to false, and the bound
            // path returns at once without setting the event flag.
            case CACHE_DOWNLOAD_REQUEST:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            } else {
                                request = new Intent(
                                        "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                request.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                        audioItem.uri);
                                request.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
                                        false);
                                startService(request);
                            }
                        }
                    }
                }
                break;

            // Removes the row's cached copy, by a direct call when the cache service is bound,
            // otherwise through a DELETE intent.
            case CACHE_DELETE_REQUEST:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        } else {
                            request = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                    audioItem.uri);
                            startService(request);
                        }
                    }
                }
                break;

            case CACHE_DELETE_ALL_REQUEST:
                // Cancelling needs a bound cache service. There is no intent fallback, so without
                // one this does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both entries start playback at the row's position through playTrack.
            case PLAY_FROM_HERE_REQUEST:
            case PLAY_REQUEST:
                playTrack(id);
                logEvent = true;
                break;

            // Pause acts only when the service holds this list and the row is its current track;
            // any other row falls to the break and nothing is sent.
            case PAUSE_REQUEST:
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            request = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(request);
                            return true;
                        }
                    }
                }
                break;

            // Same guard as pause: only the current track of the shared list can be stopped from
            // its row.
            case STOP_REQUEST:
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            request = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(request);
                            return true;
                        }
                    }
                }
                break;

            // For the current track of the shared list, the player seeks to 0 and the cached
            // position is reset too. For any other row only the cached position is reset, and only
            // when the cache service is bound. The rows are redrawn whenever a reset happened.
            case RESET_POSITION_REQUEST:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(id), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            final RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

            default:
                // Any group id not handled above goes to the superclass.
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group ends here or returns earlier with true, whether or not any work was
        // done.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337640_activity_title);

        // The controls layout is inflated into the stub. NO_ID as the inflated id lets the
        // inflated root keep the id set in its own layout, and a null result hides the stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only while their fields are null; updateControlButtons uses
        // the same fields later.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in playTrack, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Layout Managers:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet, so the default id from StationNames is used.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // Restore the track info and status state after a configuration change.
        boolean restoringTrackInfo = false;
        // After recreation the dialog and status state comes back from the bundle.
        // restoringTrackInfo also becomes true when a lookup was in progress, because a saved
        // pending item means onPrepareDialog will fetch again.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(T7_HTML_KEY);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // The restored text goes straight to the title view, before any broadcast arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);

        }
        // Only a fresh start may auto-start playback; after recreation the service keeps its
        // state.
        needsInitialRefresh = (savedInstanceState == null);

        // If the manager is not already loading, an expandable list is requested from the saved
        // JSON file, while a fixed list is built from the resource arrays and shown at once. If it
        // is loading, the result will reach the receiver, so only the flags are set, and the
        // spinner starts if an expansion is running.
        if (!Audio337640_PlaylistManager.isLoading(this)) {
            if ((playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337640_track_types,
                    R.array.Audio337640_track_files))) {
                needRefreshAction = true;

                // Maximum age of the saved playlist; 0 while track info is being restored.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist. With a max age of 0, set while track info is
                // restored, the answer is left to the manager.
                final Intent request = new Intent(
                        "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.LOAD",
                        null, this, Audio337640_PlaylistManager.class);
                request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337640_playlist.json");
                request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(request);
            } else {
                final PlaylistBuilder builder = new PlaylistBuilder(Audio337640.this);
                // The same id string that expandPlaylist gives its list, so lists from both paths
                // carry one id.
                builder.id = "Audio337640/playlist_815366_686137_337640";
                final PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio337640_track_files,
                        R.array.Audio337640_track_titles,
                        R.array.Audio337640_track_descriptions,
                        R.array.Audio337640_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's last shuffle and
                // repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // On a new instance audioService is still null here, because binding starts in
                // onStart, so the auto-start rule is left for onServiceConnected.
                refreshPlaylistView();
            }
        } else {

            // After recreation these flags came from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337640_track_types,
                        R.array.Audio337640_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio337640_PlaylistManager.isExpanding(this)) {

                startRefreshSpinner();
            }
        }

        // Allow volume control buttons to control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:

                final ProgressDialog progressDialog = new ProgressDialog(Audio337640.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and forgets the item. removeDialog discards
                // the managed dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog fetches again; with no running task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialog) {

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A spinner request that
        // arrived before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and a false flag along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled and the references are dropped with the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // Handle item selection
        final int menuId = item.getItemId();
        switch (menuId) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent request = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(request);
                }
                handled = true;
                break;

            // Share text comes from the service's now-playing text, unless it is empty or equals
            // the no_track string, with the item's uri appended when the item shares with its uri.
            // Without a track it comes from the playlist's current item, and as a last resort from
            // the station name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String no_track = getString(R.string.no_track);
                        if (!title.equals(no_track)) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {

                    // Reached only when the list has a current index, so buildTrackLabel gets that
                    // row's item.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentItem);
                }
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(Audio337640.this,
                            stationIndex);
                    shareText = getString(R.string.listening_to, stationName);
                }
                Intent request = new Intent(Intent.ACTION_SEND);
                request.setType("text/plain");
                request.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(request);
                handled = true;
                break;

            // The scroll position and playback state are saved before the list is expanded again;
            // expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode changes the item also
            // goes to the superclass and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries change the mode only when a list exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can restore the scroll position the next
        // time the list is shown.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog. The result dialog is filled from the trackInfo fields; the
        // progress dialog starts the lookup for gettingTrackItem.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null ||
                            trackInfoTitle.length() <= 0) {

                        titleText.setText(R.string.track_has_no_title);
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text view. All three show together when the value is non-empty and
                // hide together otherwise, so no empty section remains.
                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling before that would have no content height to
                            // use.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams go to MetadataFetchTask unless their uri matches the last failed page,
            // in which case empty info is shown at once. Other items read their tags, through a
            // file descriptor for assets or from the uri otherwise.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentBadHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        // TrackLookupCallback shows the result. Codes -3 and -1 (no page,
                        // unreadable page) remember the URL in lastBadHtml, so isDifferentBadHtml
                        // skips the fetch next time.
                        final MetadataFetchTask.ActionCallback trackInfoCallback =
                                new TrackLookupCallback(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(trackInfoCallback);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        TrackMetadata emptyTrackInfo = TrackMetadata.empty();
                        showTrackInfo(trackItem, emptyTrackInfo);
                    }
                } else {
                    gettingTrackItem = trackItem;

                    // Runs on the main thread. The file's tags fill artist, album and year (blank
                    // without tags); the rest is set as showTrackInfo sets it.
                    final TrackInfoListener trackInfoCallback =
                            new TrackInfoCallback(this, trackItem);

                    // Asset names are resolved inside the playlist folder: folder "sfx" and uri
                    // "a.mp3" open "sfx/a.mp3"; with no folder the uri is used as it is.
                    if (trackItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        metadataTask = task;
                        try {
                            String fileName = trackItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + '/' + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri by StreamMetadataTask, with the
                        // same callback as assets.
                        final StreamMetadataTask task = new StreamMetadataTask(trackInfoCallback);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // There is no item to fetch, for example when the dialog is restored after its
                // fetch ended, so the progress dialog is closed with a toast. The removal is
                // posted so it runs after showDialog has finished.
                if (handler != null) {
                    handler.post(new Audio337640TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in the sub menus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The submenu entry that matches the stored shuffle mode is checked each time the menu is
        // shown.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int selectedId = mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int selectedId;
                // Any other repeat mode falls into OFF through the shared default label.
                switch(mode) {
                    default:
                    case OFF: selectedId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // A permission request counts as granted only when the first result is PERMISSION_GRANTED;
        // an empty result array, such as after an interrupted request, counts as refused.
        boolean granted;
        switch (requestCode) {
            case RINGTONE_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // pendingPosition was stored by checkStoragePermission before the request,
                    // since the result arrives in a later call.
                    setAsSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are resumed on restart only for the expandable list screen.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks the retention; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running, so onCreate reads null
        // otherwise and does not fetch.
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
        }
        outState.putString(T7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is captured only while the result dialog is up. In any other case no
        // value is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
                progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference applies after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind until the connection arrives or onStop unbinds. The
        // intent carries player type 0, the same value as the play requests.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is tried again on the next
            // start, and a successful one counts as bound before the connection callback runs.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and unregistered in onStop, so
        // broadcasts reach this screen only while it is started.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is refreshed against the service reference still held; it stays disabled
        // until a service holds this screen's list.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable list is saved on every stop, unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio337640_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindPending is set also covers a bind that has not yet connected.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the view fields makes the progress updater stop on its next tick, and makes
        // later updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        // A paused screen stops blinking when hidden, and the time is left visible for its return.
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonsColor) {

        // -1 means the swatch has no title color; the controls background then keeps its current
        // color.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // buttonsColor goes to applyThemeColors, where -1 again means the toolbar theme's color is
        // used.
        applyThemeColors(buttonsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void onItemClick(final int index) {
        // A negative index from the adapter means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                              final int position) {

        // Each entry carries its request code as the group and the row position as the item id,
        // which onContextItemSelected decodes. Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A found item titles the menu and offers track info; a missing item gets the
                // generic title and no track-info entry.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_REQUEST, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices reported as having a phone.
            if (showRingtoneMenu && hasCellularPhone()) {
                menu.add(RINGTONE_REQUEST, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(NOTIFICATION_REQUEST, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(ALARM_REQUEST, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(SHARE_REQUEST, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private void checkStoragePermission(int requestCode, final int position) {

        // The request is remembered before asking, because the answer comes later in
        // onRequestPermissionsResult, which reads pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        int haveWritePermission = ContextCompat
                .checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (haveWritePermission != PackageManager.PERMISSION_GRANTED) {

            final boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system advises explaining first, a dialog asks before the permission
            // request; its negative button and its cancel both drop the pending request.
            if (showRationale) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field set above, so the
                                        // result maps to the right sound type.
                                        ActivityCompat.requestPermissions(Audio337640.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio337640.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // is cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
            }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The default color is used for play, pause, skip, title and times. The inactive color is the
     * theme's secondary text color derived from that default, and is used for the shuffle and
     * repeat indicators. If the toolbar theme has no resource, the inactive color equals the
     * default.
     */
    private void applyThemeColors(final int customToolbarTextColor) {
        int resourceId;
        // -1 means no custom color; the toolbar theme's text color is then used, and the fallback
        // color stays when the theme attribute does not resolve.
        if (customToolbarTextColor == -1) {
            resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, resourceId)
                );
            }
        } else {
            defaultIconColor = customToolbarTextColor;
        }
        inactiveIconColor = defaultIconColor;
        // The inactive color is always derived from the final default color, so both follow a
        // custom toolbar color too.
        resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, resourceId),
                    defaultIconColor);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultIconColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat start in the inactive color; updateShuffleIcon and
            // updateRepeatIcon switch them to the default color for active modes.
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultIconColor);
        }
    }

    /**
     * An empty playlist carrying only id, modes and owner is handed to the manager, together
     * with the resource array ids it fills from. The manager saves the result to the same JSON
     * file that onCreate loads.
     */
    private void expandPlaylist() {
        // The request goes to the application context, so it does not hold a reference to this
        // activity.
        final Intent request = new Intent(
                "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337640_PlaylistManager.class);

        PlaylistBuilder newPlaylistBuilder = new PlaylistBuilder(Audio337640.this);
        newPlaylistBuilder.id = "Audio337640/playlist_815366_686137_337640";
        newPlaylistBuilder.source = PlaylistSource.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = getShuffleMode();
        newPlaylistBuilder.repeatMode = getRepeatMode();
        newPlaylistBuilder.activityClassName = getClass().getName();
        // The seed list goes through the manager's static setter rather than the intent; the
        // manager fills it from the resource ids below.
        Audio337640_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder.build());

        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337640_track_files);
        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337640_track_titles);
        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337640_track_descriptions);
        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337640_track_types);
        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337640_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        request.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(request);
        // The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives; without a menu
        // item yet, the request is deferred.
        startRefreshSpinner();
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences shared =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException for a stored
            // name that is not a RepeatMode constant.
            String name = shared.getString(
                    REPEAT_MODE_PREFS_KEY,
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        // The playlist, then the service, then OFF are consulted only when no preferences object
        // was returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences shared =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null) {
            // A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
            String name = shared.getString(
                    PLAYLIST_MODE_PREFS_KEY,
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves even when no service is present, so the row is marked current either
            // way.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter at the same index; without an adapter or an item
        // nothing is played.
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {

                // The whole list goes to the service with autoplay off, and the play intent names
                // the track to start.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent request = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                request.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                startService(request);

                // Clearing the title view makes updateSeekBar load the new now-playing text,
                // because it fetches the title only while the view field is null.
                trackTitleView = null;
                // If the connection was lost, the play intent itself is used to bind again;
                // otherwise the seek bar is refreshed for the new track right away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(request, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }

    }

    private void refreshPlaylistView() {

        // The recycler view is needed before the playlist can be shown.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this screen as both click and context-menu
        // listener; later calls only swap the list it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio337640));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by savePlaybackState is restored; with none saved the list
        // starts at row 0.
        final SharedPreferences shared =
                getPreferences(MODE_PRIVATE);
        if (shared != null) {
            final int firstVisibleItem = shared
                    .getInt(SAVED_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Same auto-start rule as in onServiceConnected; whichever path reaches it first clears
        // the flag.
        if (needsInitialRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            needsInitialRefresh = false;
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.pelberix.soundeffects.Audio337640.PlaylistManager.action.SAVE", null,
                Audio337640.this, Audio337640_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337640_playlist.json");
        // The list travels through the manager's static setter; the intent only names the file.
        Audio337640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        // Remember the scroll position of the list and the playback state.
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0.
            int firstVisibleItem = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences shared =
                    getPreferences(MODE_PRIVATE);
            if (shared != null) {
                final SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    editor.putInt(SAVED_POSITION_KEY, firstVisibleItem);

                    if (playlist != null) {
                        // The playback state name and current index are stored with the scroll
                        // position; commit writes synchronously.
                        editor.putString(REMEMBER_PLAYBACK_STATE_KEY,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean haveSettingsPermission = true;
        // Before Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSettingsPermission = Settings.System.canWrite(this);
        }
        return haveSettingsPermission;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone, so the ringtone entry stays
        // available.
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Both dialog buttons use the same listener; its switch separates OK from cancel by the
        // button code, and dismissing with back goes to the cancel listener.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen is opened for this app's own package; its
                                // result returns to onActivityResult under WRITE_SETTINGS_REQUEST.
                                request.setData(Uri.parse(
                                        "package:com.pelberix.soundeffects"));
                                startActivityForResult(request, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void setShuffleMode(final ShuffleMode mode, final String message) {
        if (playlist != null) {
            // The local list takes the mode and is reshuffled when shuffle is switched on.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service's list is shuffled only when there is no local list or hasSameOrder reports
        // a different order from the freshly shuffled local list, so a list already matching it is
        // not shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                  boolean performShuffle = playlist == null ? true :
                        !serviceList.hasSameOrder(playlist);
                if (performShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences shared = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                // The mode is stored so later builds and menus read it back from preferences.
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single toast is created on first use with empty text and then only has its text
            // replaced.
            if (statusToast == null) {
                statusToast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            // The service is told directly; the local list just stores the mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences shared = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlaybackActive() {
        // True only when a service reference exists and its list isSameAs this screen's list; most
        // controls use it to tell whether the service plays this screen's tracks.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCachedFileAvailable(final String uri) {
        // True only with a bound cache service, a non-empty uri and a file present at the cache
        // path.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCacheFilePath(uri)).exists();
    }

    private void startRefreshSpinner() {
        // With the menu item present the spinner expands now; otherwise progressWhenReady defers
        // it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared as well, so a later menu creation does not start the
        // spinner.
        progressWhenReady = false;
    }

    private void updateSeekBar() {

        // The view is looked up on every call, so the field is set again after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // When the service does not play this list, the bar is disabled and neither the
            // listener nor the buttons are updated.
            if (!(audioService != null && isPlaybackActive())) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            // If audio is prepared, initialize the seek bar with the correct
            // length and position.
            // Otherwise, leave the seek bar empty.
            if (audioService.hasTrack()) {

                seekBar.setMax(audioService.getDuration());
                // The title is loaded from the service only when no title view is cached yet;
                // otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    // UI has not received broadcast, so load current
                    // title.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int initialProgress = audioService.getCurrentPosition();
                String curPosition;
                if (initialProgress != -1) {
                    seekBar.setProgress(initialProgress);
                    curPosition = TimeFormatter.format(initialProgress);
                } else {
                    seekBar.setProgress(0);
                    curPosition = "0:00";
                }
                setCurrentTime(curPosition);

                final int trackDuration = audioService.getDuration();
                // -1 from the service shows as 0:00 for the total time.
                setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

                // Start tracking the position of the player and updating
                // the SeekBar.
                final boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // The first tick is posted one second ahead; progressUpdater then keeps
                    // rescheduling itself while playback continues.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // Service is running, but playback is not happening yet.
                seekBar.setProgress(0);
            }

            // Update seek bar from user actions (rewind and fast-forward)
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the time
                    // text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            final boolean isPlaying = audioService.isPlaying();
            // Buttons follow the service's playing state, checked again against this list inside
            // updateControlButtons.
            updateControlButtons(isPlaying);
        }
    }

    private void updateControlButtons(boolean isPlaying) {

        boolean showPause = false;

        // Pause shows only while the service plays this screen's list; otherwise play shows, so
        // exactly one of the two buttons is visible.
        if (isPlaying && isPlaybackActive()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void showTrackInfo(final AudioItem trackItem,
                       final TrackMetadata metadata) {

        // The lookup is over, so its task and pending item are dropped before the result is shown.
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so this method may be called
            // from a lookup callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    final String trackTitle;
                    final String shoutcast;

                    // No metadata keeps the item's title and leaves the shoutcast section empty,
                    // which hides it in onPrepareDialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = trackItem.title;
                        shoutcast = "";
                    } else {
                        final String separator = System.getProperty("line.separator");
                        // A song title is placed after a blank line: item "Radio One" and song
                        // "Night Drive" give "Radio One", an empty line, then "Night Drive".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = trackItem.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }

                        // A non-zero status shows as online, zero as offline, followed by lines
                        // for current and unique listeners, peak, maximum and bitrate.
                        shoutcast =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoTitle = trackTitle;
                    // Album, artist and year are blanked, so only title, shoutcast and description
                    // can show for this result.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the dialog: the lookup is over, so it is
     * no longer kept for cancelling.
     */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    /**
     * Called by the track-info helpers before dialog 2 opens: new info starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: no item waits for info any more, so a recreated screen
     * does not fetch again.
     */
    void clearPendingTrackInfoItem() {
        gettingTrackItem = null;
    }

    private boolean isDifferentBadHtml(final String html) {

        // A null uri gives false, so a live item without a uri goes straight to empty info; any
        // other uri not equal to the last failed one is fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTrackTitle(String statusText) {

        // The text is stored even when no view is found, so it can be saved and restored.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sequential uses the inactive color and shuffle uses the default color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {

        final ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and any other mode reset the plain shuffle drawable; SHUFFLE keeps the
            // current drawable and only changes its tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the inactive color. ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(RepeatMode mode) {

        final ImageView repeatIcon =
                (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(
                            defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second color filter call that follows replaces this one, so ALL_TRACKS
                    // ends in the default icon color.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(
                            defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setAsSystemSound(final int position, final int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem audioItem =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become system sounds, and a ringtone is refused on a
                    // device without a phone; notification and alarm sounds are still allowed
                    // there.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, the playlist folder and the ringtone type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        final Intent request = new Intent(this, SetRingtoneService.class);
                        request.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        request.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        request.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(request);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String reason,
                                      DialogInterface.OnClickListener grantListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, grantListener)
                .setNegativeButton(android.R.string.cancel, grantListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    // Brings the given playlist in line with the one held by the audio service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Needs both a service and a new list. When the service has no list of its own, the new
        // list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                Playlist.sync();
                // At both call sites the playlist field already holds newPlaylist, so this
                // compares the service's list with the new one. Equivalent lists skip the index
                // step; a list that is neither equivalent nor the same returns without any
                // handover.
                if (!audioServiceList.isEquivalentTo(playlist)) {
                    if (!audioServiceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points, in the new list,
                    // at the item the service is actually playing. If not, the playing item is
                    // looked up in the new list, first as an item and then by its uri. If neither
                    // lookup finds it, the index stays -1 and the new list keeps its own current
                    // index.
                    int curPosition = audioServiceList.getCurrentIndex();
                    // Example: the service sits at index 3 playing item X, and the new list holds
                    // X at index 5. Index 3 in the new list is not X, so X is searched for and
                    // found, and the new list's current index becomes 5.
                    if (curPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(curPosition),
                            audioService.getCurrentItem())) {
                        final AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            curPosition = newPlaylist.indexOf(activeTrack);
                            if (curPosition == -1) {
                                curPosition = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            curPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curPosition)) {
                        newPlaylist.setCurrentIndex(curPosition);
                    }
                }
                // The playback state of the service is copied whenever the service had a list.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list replaces the service's list, with the start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability of the parent screen is checked for the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Candidate parent activity classes come from a resource array.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    final class CacheSyncTask extends AsyncTask {

        Audio337640 activity;

        /**
         * Works through the screen's list and cache service from the background thread; each loop
         * checks isCancelled per row so onStop can stop it quickly.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean notifyUI = false;
            // Sync play state of each cached item with the audio service
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in for the active
                    // one, and isActiveItem is also combined with matchesPlaylist below.
                    final boolean matchesPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem activeItem = matchesPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                    // Clear cache entries that are stuck on previous playing
                    // state. Set the playing and streaming states to match the
                    // state of the audio service.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;
                            final boolean isActiveItem =
                                    audioItem.matches(activeItem);
                            if (activity.cacheService.contains(audioUrl)) {
                                final CacheItem cacheInfo =
                                        activity.cacheService.getItem(audioUrl);
                                // A cached flag is cleared when caching is disabled or the file
                                // has gone missing, and the rows are then redrawn.
                                if (cacheInfo.cached) {
                                    if (!cachingEnabled || !activity.isCachedFileAvailable(audioUrl)) {
                                        activity.cacheService.setCached(audioUrl, false);
                                        notifyUI = true;
                                    }
                                }
                                final CacheState cacheState = cacheInfo.state;
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded. Otherwise rows left in PLAYING or STREAMING are
                                // reset to STOPPED unless they are the service's active item.
                                if (autoDownloadEnabled &&
                                        cacheState == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri,
                                                false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {

                                    if (!matchesPlaylist || !isActiveItem) {
                                        activity.cacheService.setState(audioUrl,
                                                CacheState.STOPPED);
                                        notifyUI = true;
                                    }
                                }
                            }
                            // The active row takes the service's state: streaming, playing or
                            // paused. A service doing none of these leaves the row's state as it
                            // is.
                            if (matchesPlaylist && isActiveItem) {
                                CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(audioUrl, state);
                                notifyUI = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not running; only clear stale download flags.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;
                            if (activity.cacheService.contains(audioUrl)) {
                                final CacheItem cacheInfo =
                                        activity.cacheService.getItem(audioUrl);
                                if (cacheInfo.cached) {
                                    if (!cachingEnabled || !activity.isCachedFileAvailable(audioUrl)) {
                                        activity.cacheService.setCached(audioUrl, false);
                                        notifyUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(notifyUI);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Update UI if anything changed
            final Boolean notifyUI = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && notifyUI && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's list, so another
            // list's playback does not change these controls.
            boolean isActiveTrack = isPlaybackActive();
            if (!isActiveTrack) {
                return;
            }
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                final PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing reloads duration and position through updateSeekBar and restarts
                        // the progress polling there.
                        updateSeekBar();
                        updateControlButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControlButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the bar and time and shows play. The title is blanked unless
                    // it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so they can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position if it is being displayed
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, other
                // text is blanked unless the title currently shows no_track: with status "Rain"
                // and stopped, a new "Rain" becomes "".
                String nowPlayingText = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent
                        .getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error text from the service replaces the title; a missing message leaves the
                    // title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This receives the results of load, expand, save and error requests sent to
     * Audio337640_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Checked against the old list, before it is replaced; a service with no list
                // counts as active too.
                boolean isActiveTrack =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio337640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    // The user's stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager at once.
                    savePlaylist();

                    // When the service had no list or the old one, it now gets the new list.
                    if (isActiveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused, start blinking the time.
                    if (audioService != null) {
                        // A paused service on this list makes the time blink again, as after a
                        // fresh connection.
                        if (isPlaybackActive() &&
                                audioService.getState() == PlaybackState.Paused) {

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No saved list could be loaded, so it is expanded from the resources instead,
                // which also saves it.
                expandPlaylist();

            } else if ("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isActiveTrack =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio337640_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same handover as for a loaded list. No save here, since the expand request
                    // already asked the manager to save after expanding.
                    if (isActiveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list arrived.
                stopRefreshSpinner();
            } else if ("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pelberix.soundeffects.Audio337640.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusMessage = intent
                        .getStringExtra(
                                "com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws for an unknown status name. Only an expansion error stops the
                    // spinner; load and save errors change nothing here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
