/*
 * Runs one audio playlist screen. It builds or loads a playlist of tracks, lists it in a
 * RecyclerView, and drives playback through a bound AudioService, while a bound AudioCacheService
 * keeps records of downloaded files. Loading and expanding the list happen in
 * Audio337627_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * handed on to the service. AudioServiceReceiver keeps the buttons, seek bar, times and title in
 * step with the service, but only while the service plays this screen's list. Shuffle and repeat
 * modes live in shared preferences and are copied onto both lists, and context menu items set
 * sounds, share, show track info or manage downloads.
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
import android.support.v7.app.AlertDialog;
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

public class Audio337627 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337627_activity_title);
    }

    private static boolean firstRun = true;
    /**
     * The field is static, so one ActivityHelper is shared by every instance of this class;
     * isParentReachable passes it this activity and the "material" key.
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields "audio_event": the literal "Audio" is lower-cased to "audio" before the
     * "_event" suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both mode keys are stored in the shared preferences file opened with the AudioActivity name,
     * not in this activity's own getPreferences file. The stored value is the enum constant's
     * name, which getShuffleMode and getRepeatMode turn back into a constant with valueOf.
     */
    public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three keys go to this activity's private getPreferences file in savePreferences;
     * refreshList reads listIndex back to restore the list's scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    /**
     * A value of -1 in both means no sound request is waiting. setSoundOrRequestPermission and
     * requestWriteSettingsPermission fill them with the request type (1 ringtone, 2 notification,
     * 3 alarm) and the list position, so the choice survives the trip through a permission dialog
     * or the system write-settings screen. Results, refusals and cancellations set both back to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;

    /**
     * savePlaylist passes this name, while the load and expand intents spell out the same file
     * name as a literal, so all three must stay equal or a saved list is never found again.
     */
    static final String PLAYLIST_FILE = "Audio337627_playlist.json";

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when isSameAs holds, so both then share one object, and each list delivered by the
     * playlist manager replaces it as well.
     */
    private Playlist playlist;
    /**
     * Item whose details the progress dialog is fetching; non-null means a fetch is wanted or
     * running. It is saved in the instance state, so a recreated activity shows the progress
     * dialog again and restarts the fetch.
     */
    private AudioItem gettingTrackInfoItem;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is, so a bind
     * still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so it is true before the connection callback arrives;
     * cacheService can still be null while this is set.
     */
    private boolean cacheConnected;

    /**
     * Inflated anew each time the track-info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private PlaylistCacheTask cacheTask;

    private AudioCacheService cacheService;
    private CacheSession cacheListener;
    private AudioService audioService;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a Stopped state or a new now-playing text clears the
     * title.
     */
    private String statusText;
    /**
     * Both tints start equal and are replaced by applyThemeColors. The active tint colours play,
     * pause, prev, next and the texts; the inactive one colours shuffle and repeat while their
     * mode is off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or the TrackInfoListener and read
     * by onPrepareDialog. They are saved and restored with the instance state, so the dialog can
     * be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    TrackInfoTask trackInfoAsyncTask;
    /**
     * Last metadata URL that failed with code -3 or -1. volatile makes a write from any thread
     * visible to isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    int stationIndex = 0xffffffff;

    private boolean retainedForConfigChange;
    /**
     * These flags gate both the context menu entries and their handlers; the ringtone entry also
     * needs a device with telephony.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the track resources need expanding by the playlist manager; it makes onStop save
     * the playlist and onRestart resume ads.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * hideRefreshAction clears it and showRefreshAction sets or clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item; it is set for expandable
     * playlists and restored from the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private PlayerType streamMode = PlayerType.STREAM;
    private int displayRotation = -1;

    /**
     * Called on the main thread when the bind completes. From then on the seek bar, the controls
     * and the playlist hand-over can use the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, whose serviceReference resolves to the running
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            setupSeekBar();

            // Paused playback of this playlist is shown by blinking the current time, the same as
            // after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist when it is the same one as this activity's
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by this screen's list. A different
                // non-empty list is left alone, so the service keeps whatever it was playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class resets startPosition and turns auto-play off
                        // before the service is asked to do anything else.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayPending is true only on a fresh start with no saved state. This
                // branch runs only when the playlist already exists, and it starts the first track
                // with the same check as refreshList, which decides when the list arrives later:
                // only when the service is stopped, or paused on a different playlist.
                if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because the service may now supply modes and the
            // controls are inflated.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy, so checks of audioService for null still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            cacheService.loadCache("Audio337627_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Unlike cacheService, cacheListener is cleared on disconnect; trackUrlHasFile and the
            // menu handlers test only cacheService for null.
            cacheConnected = false;
            cacheListener = null;
        }
    };


    /**
     * Without a title, the uri stands in and album, artist and year are ignored. With a title, the
     * fields that are present follow in brackets in the order album, artist, year, separated by
     * commas. For example, title "Rain" with album "Storms" and artist "Band" gives "Rain (Storms,
     * Band)". A web link then appends a space and its uri. An empty track title, as for a null
     * item, is returned unwrapped, so callers fall back to the station name; any other is wrapped
     * in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                trackTitle = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.shareWithUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Maps a RingtoneManager type to the word used in error toasts. Any other type throws
     * IllegalArgumentException; setAsSoundFromItem's callers pass only the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, a valid index with a
     * non-null item, not a live stream, and for ringtones a phone radio. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; each failure
     * shows a long toast instead. The outcome comes back later as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSoundFromItem(int menuItemIndex, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index gives null here instead of an exception, so it ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone; notification and alarm sounds are set on
                        // any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns from the system write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; canWriteSettings is asked directly. If writing is now allowed
     * and a request is pending, the flow continues into the storage permission check; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    setSoundOrRequestPermission(pendingPermissionType, pendingPermissionValue);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These three values are both the sound kind and the runtime permission request code, so
     * onRequestPermissionsResult can tell from the code alone which sound to set.
     * MY_PERMISSIONS_REQUEST_ACCESS_CODE is the request code of the write-settings screen and must
     * differ from them.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_ALARM = 3;
    static final int MY_PERMISSIONS_REQUEST_ACCESS_CODE = 50;

    /**
     * Second step of setting a sound, run once writing system settings is allowed. The pending
     * fields are set first so the dialog callbacks and onRequestPermissionsResult know the type
     * and position. With WRITE_EXTERNAL_STORAGE already granted, the type is mapped to its
     * RingtoneManager constant and the sound is set at once; otherwise the permission is
     * requested, behind an explanation dialog when the platform says one should be shown. A type
     * other than 1, 2 or 3 sets nothing on the granted path.
     */
    private void setSoundOrRequestPermission(int type, int menuItemIndex) {
        pendingPermissionType = type;
        pendingPermissionValue = menuItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio337627.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_RINGTONE:
                    setAsSoundFromItem(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_NOTIFICATION:
                    setAsSoundFromItem(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_ALARM:
                    setAsSoundFromItem(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here only on the granted path; on the request path they stay set until the
            // result, a button or a cancel clears them.
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to cancelListener instead, since a cancelled dialog sends no button
     * click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 match the sound types, and a grant sets that sound for
     * pendingPermissionValue. Empty grantResults, as on a cancelled request, or a denial sets
     * nothing. Every code, including those handed to super, ends with the pending fields reset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcome actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the stored shuffle and repeat modes and sync it to the service; LOADED
     * also saves it and restores the seek bar and pause blink, while EXPANDED stops the refresh
     * animation. NOT_LOADED starts an expansion from the track resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old list: true when the service has no list or is on this screen's
                // list.
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the new list is taken, so the stored preferences
                // overwrite whatever modes the loaded list carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static getter, not the intent; null
                // leaves the current list and the service untouched.
                final Playlist newPlaylist = Audio337627_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Hands the list over again, because syncServicePlaylist may have returned
                    // early when the service's list did not match. When updateService is true, the
                    // service always ends up on the new list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    setupSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio337627_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returns no playlist, so the refresh animation stops
                // after every expansion reply.
                hideRefreshAction();
            } else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws on any
                // other non-null text, and a null status is ignored. Only an expansion error stops
                // the refresh animation; save and load errors change nothing here.
                String statusString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(statusString);
                    switch (result) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no list yet, the
        // new one is handed over directly, skipping the index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // In both callers the playlist field already is newPlaylist. An equivalent service
                // list is replaced without touching the index; a list that is not the same
                // playlist makes the method return, leaving the service on its own list; a same
                // but changed list has its current track carried over.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the new list has the same item
                    // there. Otherwise the playing item is looked up with indexOf, then with
                    // indexOfUri; for example, a track moved from index 2 to 5 yields 5. No match
                    // leaves -1, which isValidIndex rejects, so the new list keeps its own current
                    // index.
                    int songIndex = servicePlaylist.getCurrentIndex();
                    if (songIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(songIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            songIndex = newPlaylist.indexOf(audioItem);
                            if (songIndex == -1) {
                                songIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            songIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(songIndex)) {
                        newPlaylist.setCurrentIndex(songIndex);
                    }
                }
                // The service's playback state is copied in, and savePreferences later stores it
                // under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays. The
     * manager first receives, through its static setter, an empty playlist carrying the fixed id,
     * source, modes and this class's name; the id equals the one onCreate gives a list built
     * directly from resources. The expanded list is saved under the playlist file name and
     * announced by PLAYLIST_EXPANDED, and the refresh animation runs until that reply.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337627_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337627/playlist_815366_686137_337627";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337627_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337627_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337627_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337627_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337627_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337627_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * False while unbound or before a playlist exists. Most updates from the service are gated on
     * it, so a different list in the service does not move this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Broadcasts arriving while the service plays another list are dropped by the first check.
     * STATE_CHANGED maps the state to the controls and the blink, then redraws the list so the
     * current track's row can show its state. The STATE extra must be a PlaybackState name; null
     * or unknown text makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio337627.this.isPlayingThisPlaylist()) {
                if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                    String newStateString = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                    intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                    switch (newState) {
                        // A new track is loading, so the position resets to 0:00 and the blink
                        // stops with the time left visible, while the controls show pause.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateMusicControls(true);

                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again because onStop sets the field to null.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateMusicControls(false);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // setupSeekBar reloads the duration of the new track and restarts the
                        // once-a-second progressUpdater.
                        case Playing: {
                            Audio337627.this.setupSeekBar();
                            updateMusicControls(true);
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        // Only this state starts the blink; Preparing, Stopped and Playing stop it
                        // and leave the time visible.
                        case Paused:
                            updateMusicControls(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until the seek bar has been found; the position is formatted the
                    // same way as the duration that setupSeekBar sets as the bar's maximum.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped and the title
                    // shows something other than no_track, the incoming text is replaced by an
                    // empty title, as the Stopped branch above also empties it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing, so it stops
     * by itself after a pause or stop; setupSeekBar starts it. A position of -1 is passed to the
     * seek bar, which clamps it to 0, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility, so the time is visible on every second tick.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True for any non-null URL except the last one that failed. A null uri counts as not new, so
     * a live item without a uri goes straight to showTrackInfo with empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service; a null or empty url counts as having no file. The file path
     * comes from the cache service's mapping of the url.
     */
    private boolean trackUrlHasFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getCacheFilePath(url)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist. It clears
     * downloaded flags whose file is gone or when caching is off, starts queued downloads when
     * auto-download is on, resets stale playing or streaming records to STOPPED, and marks the
     * service's current track as PLAYING, STREAMING or PAUSED. It returns whether a flag or state
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute, and the loops stop early once cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio337627 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {

                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioItem mediaItem;
                int mediaCount;
                // With the playback service bound, playback state is merged into the records as
                // well; without it only the downloaded flags are checked.
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item while the service plays
                    // another list.
                    mediaItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    mediaCount = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < mediaCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean currentTrack = currentItem.matches(mediaItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The downloaded flag survives only when caching is enabled
                                // and the cached file exists. In every other case it is cleared.
                                if (cacheItem.cached && !(cacheEnabled && activity.trackUrlHasFile(url))) {
                                    activity.cacheService.setCached(url, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download applies only to QUEUED records of cacheable,
                                // non-live items, and passes the same two false flags as the plain
                                // download menu item, group 12.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        activity.cacheService.download(currentItem.uri, false, false);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !currentTrack)) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. Any other state, such as
                            // stopped, skips the item through continue and leaves its record as it
                            // is.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState cacheState2;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState2 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState2 = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState2 = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, cacheState2);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    mediaCount = activity.playlist.size();
                    playlistChanged = false;
                    for (int j = 0; j < mediaCount && !isCancelled(); j++) {
                        AudioItem currentItem = activity.playlist.getItem(j);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(cacheEnabled && activity.trackUrlHasFile(url))) {
                                activity.cacheService.setCached(url, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Runs on the main thread; a cancelled task, an unchanged result or a missing list
            // skips the redraw.
            Boolean result = (Boolean) resultObj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Result path for live-stream metadata and for assets that cannot be opened. The task fields
     * are cleared at once, and the dialog work is posted to the handler so it runs on the main
     * thread whichever thread delivers the result. With metadata, the song title and the listener
     * and bitrate lines are added; without it only the item title and description are shown.
     * Artist, album and year are blank on this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoAsyncTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastMetadata = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The song title follows after two line separators; for example item
                        // "Radio One" with song "Tune" puts those names on lines one and three. An
                        // empty song title leaves the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // A status of 0 selects the offline text and any other value the online
                        // text.
                        shoutcastMetadata = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; the activity
     * shows such dialogs again after recreation, which is why their content lives in saved fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Finds the view on first use and caches it; a missing view makes the call do nothing.
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is always allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step when the app may not write system settings. After the explanation dialog, OK
     * opens the platform's manage-write-settings screen for this package with
     * MY_PERMISSIONS_REQUEST_ACCESS_CODE, and onActivityResult continues with the pending type and
     * position; cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int type, int menuItemIndex) {
        pendingPermissionType = type;
        pendingPermissionValue = menuItemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsPermissionIntent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(settingsPermissionIntent, MY_PERMISSIONS_REQUEST_ACCESS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        });

    }

    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen instead of
     * queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's list and separately to the service's list, then redraws
     * the indicator, stores the mode name and shows the message. The service's list is shuffled
     * only when hasSameOrder says its order differs from this screen's list, or when there is no
     * local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // commit writes the file before returning, and getShuffleMode reads the new value straight
        // back.
        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist; the local list, the indicator and the preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, inactive versus active, as does any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to active and keeps whatever drawable the button already
     * shows; SEQUENTIAL and any other value set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the button lookups, and the
     * recycler gets its layout manager before refreshList can attach an adapter. Saved state
     * restores the dialog contents, title and menu flags. If the playlist manager is idle, an
     * expandable playlist is loaded from its saved file and any other list is built from resources
     * and shown at once; if the manager is busy, its reply delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337627_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView is used without null checks across this class, so the layout must contain
        // the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff marks stationIndex as not yet set. It is filled from
        // StationNames.getDefaultId and later passed to StationNames.getName for the share text.
        if (stationIndex == 0xffffffff) {
            stationIndex = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The key strings must match onSaveInstanceState exactly, including LastBad7Html. A
            // showing dialog and an unfinished fetch both count as track info in use.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring startProgressWhenReady and needRefreshAction lets the rebuilt menu bring
            // back the refresh item and its animation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any restored state, a rotation included, turns auto-play off, so only a fresh launch may
        // start the first track.
        autoPlayPending = savedInstanceState == null;

        if (!Audio337627_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays; such lists keep the
            // refresh menu item.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio337627_track_types, R.array.Audio337627_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // A saved playlist is accepted at any age while track info is being shown or fetched
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // The usual age limit of 86400000 ms equals 24 hours.
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.LOAD", null, this, Audio337627_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337627_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337627/playlist_815366_686137_337627";
                // The id must stay equal to the one expandPlaylist sets, so both ways of building
                // the list describe the same playlist.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio337627_track_files, R.array.Audio337627_track_titles, R.array.Audio337627_track_descriptions, R.array.Audio337627_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                // The service may not be bound yet; in that case onServiceConnected hands this
                // list to the service later.
                refreshList();
            }
        } else {
            // While the manager is busy no list is built here; its PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED reply supplies one.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio337627_track_types, R.array.Audio337627_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio337627_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Finds the seek bar again on each call, because onStop sets the field to null. It is enabled
     * only while the service plays this list; with a track loaded it gets the duration as maximum,
     * the current position and both time texts, and the progress updater starts when playing. A
     * position or duration of -1 shows 0:00. The listener seeks only on user drags, and the
     * controls are updated last.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop and after playTrackAt, so in those cases
                    // the title is refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // updateMusicControls repeats the isPlayingThisPlaylist check itself.
                updateMusicControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Called once per id until removeDialog, after which the next showDialog builds a new one. The
     * track-info dialog only clears showingTrackInfo on OK or cancel; its content is set in
     * onPrepareDialog. Cancelling the progress dialog cancels a running fetch and removes the
     * dialog, so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time this dialog is created, and onPrepareDialog
                // and onSaveInstanceState use the latest one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoAsyncTask != null) {
                            trackInfoAsyncTask.cancel(true);
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Runs before every showing, including after recreation. For track info, artist, album, year,
     * stream data and description each have a heading, a line and a text that are shown only when
     * the field is non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has a height; trackInfoScrollY then brings back the offset saved in
                            // onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                break;

            // Each time the progress dialog is prepared, a fetch starts for gettingTrackInfoItem,
            // and its result arrives through showTrackInfo, or a file's tags through the
            // TrackInfoListener. Only the latest task is kept in trackInfoAsyncTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackInfoItem;
                // Without an item there is nothing to fetch, so the dialog is removed through a
                // post that runs after onPrepareDialog returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                gettingTrackInfoItem = null;
                                trackInfoAsyncTask = null;
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream whose uri failed last time skips the fetch and shows the
                    // item's own details at once.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        final MetadataFetchTask.ActionCallback trackInfoHandler = new MetadataFetchTask.ActionCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 (no page, unreadable page) remember the URL in
                                // lastBadHtml, so isNewHtml skips the fetch next time.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(trackInfoHandler);
                        trackInfoAsyncTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    final TrackInfoListener trackInfoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Runs on the main thread. The file's tags fill artist, album and year
                            // (blank without tags); the rest is set as showTrackInfo sets it.
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Bundled assets are read through a file descriptor inside the playlist
                    // folder; for example uri "a.mp3" with folder "sounds" opens "sounds/a.mp3". A
                    // null or empty folder leaves the uri as the asset path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
                        trackInfoAsyncTask = task;
                        try {
                            String audioFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioFile = folder + "/" + audioFile;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other file or URL has its tags read by StreamMetadataTask from the
                        // uri.
                        StreamMetadataTask task = new StreamMetadataTask(trackInfoHandler);
                        trackInfoAsyncTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Ads are resumed on return from the stopped state only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each binding and registration here is undone in onStop. Receivers are created only while
     * their field is null, so a second onStart without onStop registers nothing twice. bindService
     * with BIND_AUTO_CREATE creates the service if needed without starting it as a started
     * service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheConnected) {
            cacheConnected = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter lists the five service broadcasts AudioServiceReceiver handles; a new
            // broadcast needs both a filter action here and a branch there.
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }

        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }

        }
        if (playlistManagerReceiver == null) {
            // The same rule holds for the five playlist manager replies handled by
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }

        }

        // audioService may still hold the reference from before onStop; the call is repeated in
        // onServiceConnected once the bind completes.
        setupSeekBar();
    }

    /**
     * Expandable playlists are saved here. The cache task is cancelled, both services are unbound,
     * all three receivers are unregistered, and cached views are dropped so setupSeekBar and
     * setTrackTitle look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager reports one in progress.
        if (playlistIsExpandable && !Audio337627_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // serviceBinding covers a bind that has not completed yet, so it is also released.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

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
        trackTitleView = null;
        seekBar = null;

        // The blinking stops with the screen; onServiceConnected starts it again after the next
        // onStart if the service is still paused on this playlist.
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Only the track-info fetch is cancelled here; audioService is cleared so this activity no
        // longer references the service.
        super.onDestroy();
        if (trackInfoAsyncTask != null) {
            trackInfoAsyncTask.cancel(true);
            trackInfoAsyncTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Play hands this screen's list to the service and starts the play action at the list's
     * current index, or 0 without a list; pause and stop send their actions. Prev and next go to
     * the service only when it plays this list, otherwise they move the local current index and
     * redraw. The shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio337627.this, audioService.getClass());
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio337627.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio337627.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio337627.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local current index moves here; the next press of play sends that
                    // index to the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio337627.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts playing at once.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the list position and its group id the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Track info is offered only for a non-null item, ringtone only on devices with telephony, and
     * an invalid position yields an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each key here is read back in onCreate. The scroll offset is taken from the live dialog only
     * while it shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // lastBadHtml is saved even when null, and onCreate then reads it back as null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The item id carries the list position and the group id the action; an id of -1 goes to
     * super. Sound groups first need write-settings access, then the storage permission, then
     * SetRingtoneService. Groups 11 to 19 queue with autoplay, download, cancel, play, pause,
     * stop, rewind and delete. Every handled group returns true, even when its checks let it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String trackTitle = buildNowPlayingText(shareItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, StationNames.getName(Audio337627.this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        gettingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(position);
                    // Without a bound cache service the same request goes out as a DOWNLOAD
                    // intent. Group 11 sends AUTOPLAY true and passes true as download's last
                    // argument; group 12 passes false in both.
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(queueItem.uri, false, true);
                        } else {
                            final Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", queueItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, false);
                        } else {
                            final Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
            }
            break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current track; on any other row they do nothing.
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio337627.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio337627.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // Rewind on the playing row seeks the player to 0 and resets the cached
                    // position; on another row only the cached position is reset, and only with a
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(removeItem.uri);
                        } else {
                            final Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", removeItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The reference lets showRefreshAction and hideRefreshAction expand and collapse the
            // item's action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh animation requested before the menu existed
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display, so the checked shuffle and repeat entries follow the stored
        // preferences, which the indicators can change between openings.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so after the mode is set they also reach super;
        // repeat items count as handled only when a playlist exists.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored first, because the expanded list goes through
                // refreshList, which scrolls back to the stored row.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // While the service has a prepared track, its now-playing text is used, skipping
                // the no_track placeholder, and web links add their uri. Otherwise the playlist's
                // current item is described. An empty result falls back to the station name for
                // stationIndex.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shareWithUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, StationNames.getName(Audio337627.this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The scroll position and current track are stored on every pause, so refreshList can
        // scroll back after recreation.
        super.onPause();

        savePreferences();

        retainedForConfigChange = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Marks the position current, then plays the adapter's item there through the service with
     * that index. Nothing is sent while unbound or when the adapter has no item there, though the
     * local index change stands. trackTitleView is reset so setupSeekBar sets the title from the
     * service, and a dropped connection is bound again with the same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio337627.this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this class as both click and context-menu
     * listener, and later only swaps its playlist. It then scrolls to the stored first fully
     * visible row, 0 when none was stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337627));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences opens this activity's own file, separate from the shared file holding the
        // modes.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored name wins and defaults to OFF when absent; the playlist and the service are
     * consulted only if no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String modeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
        // empty list, and 0 is stored then. The player state and current index are written only
        // when a playlist exists.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateMusicControls(boolean playing) {
        // Play and pause are shown one at a time: pause while this list plays, play otherwise, so
        // a true argument while another list plays still shows play.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The list reaches the manager through its static setter before the SAVE intent starts, as in
     * expandPlaylist; PlaylistManagerReceiver handles the SAVED and ERROR replies.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337627.PlaylistManager.action.SAVE", null, this, Audio337627_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio337627_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText keeps the text even when the view is missing, so it is saved and shown again
        // after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Collapsing the refresh item's action view ends the animation, and the remembered request is
     * dropped as well.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expanding the refresh item's action view shows the animation; with no menu yet the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 keeps the controls' colour; the text colour always goes on to become
        // the active tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Takes the active tint from the argument, or from the toolbar theme's text colour when it is
     * -1, and derives the inactive tint from it. If the theme lookup finds nothing, the active
     * tint keeps its previous value. The tints then go to the transport buttons and times; shuffle
     * and repeat get the inactive tint, which the indicator updates replace when a mode is on.
     */
    private void applyThemeColors(int appColor) {
        if (appColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                appColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeIconColor = appColor;
            }
        } else {
            activeIconColor = appColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeIconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

}
