/*
 * Shows a list of audio tracks with a playback bar, and drives an AudioService that plays them and
 * an AudioCacheService that manages cached copies. onCreate either builds the playlist from
 * resource arrays or asks Audio337656_PlaylistManager to load it, and that manager's broadcasts
 * later replace the list. onStart binds both services and registers receivers, and onStop undoes
 * all of it. playerConnection and syncServicePlaylist reconcile the activity's Playlist with the
 * service's, while AudioServiceReceiver mirrors playback state into the seek bar, time labels and
 * buttons. Shuffle and repeat modes persist in shared preferences, and each row's context menu
 * sets ringtones, shares text or shows fetched track info.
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

import com.pelberix.soundeffects.AudioService.PlaybackState;
import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and row-context-menu listener, so the adapter built in
 * refreshAdapter receives this activity in those roles. Most playback commands are sent as service
 * intents through startService rather than as direct calls, even while the service is bound.
 */
public class Audio337656 extends AndromoActivity
implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{

    /**
     * Name of the preferences file that holds the shuffle and repeat modes. The list index, player
     * state and current track go to the activity's own getPreferences file instead, so the two
     * groups of keys live in different files.
     */
    private static final String PREFS = "com.pelberix.soundeffects.AudioActivity";
    /**
     * Written by savePreferences as the first fully visible row and read back by refreshAdapter as
     * a scroll position. Because it is a row index, a playlist that shrinks between runs can make
     * the saved value point past the end.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Holds playlist.playerState.name(), written by savePreferences alongside the current track
     * index whenever a playlist exists.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    /**
     * Holds a ShuffleMode constant's name. getShuffleMode passes the stored text to
     * ShuffleMode.valueOf, so only names of existing constants may be written under this key.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Holds a RepeatMode constant's name, written by setRepeatMode and parsed by getRepeatMode
     * with RepeatMode.valueOf.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Sentinel kept in displayRotation until onCreate reads the real rotation from the default
     * display.
     */
    private static final int DISPLAY_ROTATION_UNKNOWN = -1;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it is
     * chosen apart from the values 1 to 3 that are used as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A value of -1 means no station index has been chosen. onCreate replaces it with
     * StationNames.getDefaultId, and the share paths pass it to StationNames.getName as fallback
     * text.
     */
    int themeIndex = -1;

    /**
     * Context-menu group ids; the item id of each entry carries the list index instead. The values
     * 1 to 3 double as runtime-permission request codes in setRingtoneWithPermission and
     * onRequestPermissionsResult, so changing them changes both meanings.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * These group ids select the download, playback, rewind and cache branches of
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts a fetch every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate, so the two methods must
     * keep using the same strings.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static private boolean sFirstLaunch = true;
    /**
     * Shared by all instances. isParentReachable asks it whether this activity can reach its
     * parent under the "material" setting.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Palette color from onToolbarSwatchReady, applied as the background of the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, even when no title view exists. It is saved across
     * recreation and compared with R.string.no_track by the playback receiver to decide whether
     * the title should be cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every path checks it for null,
     * because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection. It is cleared in
     * onStop and on disconnect, so onStop unbinds only when this flag is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receiver fields are created and registered in onStart, then unregistered and
     * nulled in onStop. The null checks in onStart rely on that pairing to avoid registering
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels this task and drops the reference, so any sync work still running stops with
     * the activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * View inflated for the track-info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text shown by the track-info dialog. They are kept both here and in
     * the saved-state bundle so that a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo" so onCreate can
     * tell that a fetch was under way, and it is cleared when the fetch reports back or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, if any. Cancelling the progress dialog or destroying the activity
     * cancels it through this reference.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live-stream metadata fetch that failed with code -3 or -1.
     * isDifferentFromLastHtml compares against it to skip repeating that fetch, and the value
     * survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether
     * onCreate loads through the playlist manager, whether onStop saves the playlist and whether
     * onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only after an onCreate with no saved state. Whichever of refreshAdapter and
     * onServiceConnected first runs with both a playlist and a service consumes it, at most once.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item found in onCreateOptionsMenu. It is null before the menu exists or when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that could not be shown yet because no refresh item existed.
     * onCreateOptionsMenu replays it, and it survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu, and is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it decides whether onSaveInstanceState records the dialog's scroll position.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession infoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request waiting on a permission or settings screen, as a CONTEXT_MENU_SET_* id and
     * a list index. The value -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; service intents in this class still pass 0 as their
     * player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new message replaces the text of the toast already on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyToolbarTheme derives them from the toolbar theme
     * or palette.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. onStart uses both
     * flags to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share option. Both onCreateItemContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Alternates on every blink tick, choosing the next visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, which is the main thread. It is used to
     * post dialog and toast work from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = DISPLAY_ROTATION_UNKNOWN;

    /**
     * Runs on each (re)connection to AudioService. It reconciles the activity's playlist with
     * whatever the service already holds, then refreshes the bar, the blink state and the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the in-process ServiceBinder, so the service object is reached directly
            // and its methods are called on this thread.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before updateSeekBar, whose playlist checks need the service reference already
            // in place.
            serviceBound = true;
            updateSeekBar();
            // A track of this playlist was left paused, so the time label resumes blinking as it
            // would after a Paused broadcast.
            if (audioService.getState() == PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds a non-empty list of the same playlist, the activity adopts it.
            // If the service holds nothing or an empty list, it is given the activity's list. A
            // different non-empty playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        // Resets the start position to 0 and turns auto play off, the same pair of
                        // settings used throughout this class when a playlist is handed to the
                        // service without a play request.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Gives the service the activity's list so that later play, next and previous
                    // intents act on this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // pendingRefresh is true only after a fresh onCreate. Here it plays track 0 only
                // when the service is stopped, or paused on another playlist, as in refreshAdapter,
                // which clears the same flag; whichever of the two first runs with both a playlist
                // and a service decides.
                if (pendingRefresh) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Reads the modes from preferences, so the indicators match what the user last chose
            // even if the service's list carries other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The service reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service is told to load this screen's cache file by name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio337656_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the info loader along with the cache binding.
            infoLoader = null;
        }
    };

    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // With blinkVisible false, the first tick hides the label and flips the flag to true, so
        // the next tick shows it again. The label therefore changes visibility on every tick.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Runs on the seek bar's message queue. The first call comes from updateSeekBar, and each
        // run schedules the next one.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service reports no position. The label then reads 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It reschedules itself only while the service is playing, so pausing or
                    // stopping ends the loop after the current run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then any non-empty artist, album and year in
     * parentheses, then the URI for web links. Example: title "Rain", no artist, album "Storms",
     * year "1999" gives "Rain (Storms, 1999)". With no title, only the URI is used and no link
     * suffix is added. The result goes through R.string.listening_to, or is empty when there is no
     * text (a null item, or one with neither title nor URI).
     */
    private String describeItem(AudioItem item) {
        // Starts empty so that a null item, or one with no title and no URI, falls through to the
        // empty-result branch at the end.
        String desc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Rain", artist "Ann", no album, year "1999" reaches the hasArtist
                // branch, skips the album and gives "Rain (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // The URI is appended only for items that shareWithUri reports, and it is
                // separated from the title text by one space.
                if (item.shareWithUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title, the URI alone becomes the text, without the parenthesised tags.
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
        return desc;
    }

    /**
     * Records the request as pending, then either sets the sound at once when storage permission
     * is granted or starts a permission request whose request code is the type.
     * onRequestPermissionsResult maps that code back to a ringtone kind. With permission granted,
     * a type other than the three CONTEXT_MENU_SET_* ids only clears the pending pair.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        final int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type as the request code so that
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(
                                                Audio337656.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation drops the pending request, so
                                        // a later grant from elsewhere does not set a sound.
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // setRingtone() will be called after permission is granted.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Translates the menu id into the RingtoneManager constant that setRingtone and
            // SetRingtoneService expect.
            switch (type) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate call, so the permission and settings result handlers
            // find nothing pending.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Callback target of the metadata fetch. It clears the fetch state right away, then posts the
     * UI work to the main handler because callers may report from a task. Metadata is rendered as
     * the status block, while artist, album and year stay empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Compared by identity with TrackMetadata.empty(), which both the error paths
                    // and the null-result path pass in. In that case only the item's title is
                    // shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final boolean hasTitle = metadata.getSongTitle().length() > 0;
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song". Without a song title the item title is shown alone.
                        trackInfoTitle = hasTitle ? (item.title + newline + newline + metadata.getSongTitle()) : item.title;
                        String status = new StringBuilder()
                                .append(
                                        getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                                .toString();
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Cleared so that values left over from a tagged file shown earlier do not
                    // appear for this stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top. onSaveInstanceState only updates this value
                    // while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. Every other mode resets the
     * plain shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when
     * turning shuffle on, then stores the mode name so getShuffleMode returns it later.
     */
    private void setPlaylistMode(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service copy is shuffled only when it is not already in the activity list's
            // order, so a copy that matches the order just produced is left as it is.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so no toast appears there. The indicator button passes
        // text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the activity's list, the indicator and the stored preference in that
     * order. getRepeatMode reads the preference, so the stored value is what later menu and button
     * logic sees.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same listener receives both buttons, and its which argument tells OK from Cancel. The
     * cancel listener covers dismissal by the back button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)  // Yes
                .setNegativeButton(android.R.string.cancel, listener)  // No
                .setOnCancelListener(cancelListener);  // Back pressed
        alertBuilder.create().show();
    }

    /**
     * The pause button shows only when active is true and the service plays this activity's
     * playlist. Example: with another screen's playlist playing, active is true but the play
     * button stays visible.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = active && isPlayingCurrentPlaylist();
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL, so a null stream URI never starts a fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system screen that grants this package the right to change settings. The answer
     * returns through onActivityResult with REQUEST_WRITE_SETTINGS, which then re-enters
     * setRingtoneWithPermission with the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track when
    // both playlists hold the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list is not equivalent to the activity's current list, a
                // service holding a different playlist is left alone. A service holding the same
                // playlist keeps its position when the list is handed over.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's current index. If that slot in the new list is not
                    // the service's current item, the item is searched for by identity and then by
                    // URI. Example: a new track inserted at the front moves the playing track from
                    // 2 to 3, and the search returns 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves that list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list before handing it over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the toast lazily on first use. Empty or null messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int toolbarDisplayColor) {
        // The value -1 means no color was given, which is how onCreate calls it. If the theme has
        // no toolbar_theme attribute, activeColor keeps its previous value.
        if (toolbarDisplayColor == -1) {
            // No color given: take the text color of the toolbar theme.
            int accentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (accentThemeId != 0) {
                toolbarDisplayColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentThemeId));
                activeColor = toolbarDisplayColor;
            }
        } else {
            activeColor = toolbarDisplayColor;
        }
        // inactiveColor falls back to the active color and is dimmed through ThemeUtils only when
        // a toolbar theme exists.
        inactiveColor = activeColor;
        int accentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active tint according to the mode.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony.
     * Each failure shows its own toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int type) {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio337656.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio337656.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio337656.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio337656.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    Audio337656.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the label up lazily and skips silently when the layout has none.
     */
    private void setTotalTime(String length) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(length);
        }
    }

    /**
     * Moves the playlist cursor first, so the index is kept even when the adapter or service is
     * missing. Only with both present is the list handed to the service and a play intent carrying
     * the index started.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playTrackIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", listIndex);
            this.startService(playTrackIntent);
            // Look the title view up again on the next update.
            trackTitleView = null;
            // startService keeps the service running apart from this binding. Binding here gives
            // the activity a service reference it did not have. When already bound, the bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds "audio_event" from constant text.
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts, and throws
     * IllegalArgumentException on any other value.
     */
    private String getRingtoneTypeName(int type) {
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResource);
    }

    /**
     * Records statusText even when no title view exists, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Builds a playlist descriptor without tracks, parks it in the manager's static slot, then
        // sends the resource array ids and file name. The manager can then expand the tracks and
        // save them. The spinner started at the end is stopped by the PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast.
        Intent expandAccessIntent = new Intent(
                "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio337656_PlaylistManager.class);
        // Build the playlist, then hand it to the manager before starting it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337656/playlist_815366_686137_337656";
        builder.source =
                Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode =
                getRepeatMode();
        builder.activityClassName =
                this.getClass().getName();
        // Must be set before startService, because the manager reads this slot when it handles the
        // expand intent.
        Audio337656_PlaylistManager.setCurrentPlaylist(builder.build());
        expandAccessIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337656_track_files);
        expandAccessIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337656_track_titles);
        expandAccessIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337656_track_descriptions);
        expandAccessIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337656_track_types);
        expandAccessIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337656_playlist.json");
        expandAccessIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandAccessIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the saved row. On a fresh start with a service present, it also plays track 0
     * once, as onServiceConnected does.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337656));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row index that savePreferences wrote into the activity's own preferences. It
        // defaults to 0 on first run.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: after a cold start the service is stopped, so track 0 plays. If the service is
        // paused on this same playlist, nothing starts and the flag is still cleared.
        if (pendingRefresh && playlist != null && audioService != null) {
            final boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused() && !playingCurrentPlaylist) {
                // A different playlist is paused: start the current one instead.
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * The stored name wins, defaulting to OFF when absent. The playlist and service fallbacks are
     * used only when getSharedPreferences returns null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode. Preferences come first with SEQUENTIAL as the default, then the
     * playlist, then the service.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Does nothing before the layout manager exists. findFirstCompletelyVisibleItemPosition
     * returns -1 when no row is fully visible, and that is stored as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPos == -1) {
                topPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, topPos);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is the same playlist as the activity's. Controls and
     * broadcasts use it to tell this screen's playback from another's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special permission exists, so the answer is true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Is telephone calling enabled?
    private boolean isTelephonyAvailable() {
        // A missing TelephonyManager counts as available. Only a device that reports
        // PHONE_TYPE_NONE is treated as unable to ring, which blocks the ringtone menu entry and
        // the ringtone type in setRingtone.
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists and clears the flag. Otherwise
     * the flag stays set so onCreateOptionsMenu or the saved state can start the spinner later.
     */
    private void startRefreshSpinner() {
        // If the refresh item isn't there yet, start the spinner once the menu is created.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if present and clears any pending start, so a later menu creation
     * does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop clears it. The bar is enabled only while
     * the service plays this activity's playlist, and the seek listener is replaced on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration is used as the bar's maximum, so progress values are in the
                    // same unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when trackTitleView is null, which holds after
                    // playTrackAt or onStop. That refreshes the now-playing text once after a
                    // track change or restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String label = TimeFormatter.format(position);
                        setCurrentTime(label);
                    } else {
                        seekBar.setProgress(0);
                        String label = "0:00";
                        setCurrentTime(label);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String label = TimeFormatter.format(duration);
                        setTotalTime(label);
                    } else {
                        String label = "0:00";
                        setTotalTime(label);
                    }
                    // Starts the once-a-second progress loop. It ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the loop and
                        // the receivers also reach this callback and are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Checked again at drag time because the service may have
                                    // switched playlists since the listener was installed. The
                                    // label still follows the drag either way.
                                    audioService.seekTo(position);
                                }
                                String label = TimeFormatter.format(position);
                                setCurrentTime(label);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes whether the service is playing, and updatePlayPauseButtons adds the
                // same-playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot before starting the save,
     * because the service reads that slot rather than an extra.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.SAVE",
                null,
                this,
                Audio337656_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337656_playlist.json");
        Audio337656_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(savePlaylistIntent);
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes are ignored.
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        listIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the menu switch and telephony support, while
            // notification and alarm only check their switches.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                contextMenu.add(
                        CONTEXT_MENU_SET_RINGTONE,
                        listIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_SET_NOTIFICATION,
                        listIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_SET_ALARM,
                        listIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_SHARE,
                        listIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //////////////////////////* View.OnClickListener ///////////////////////////////////////////////

    @Override /* View.OnClickListener */
    public void onClick(View view) {
        // Play hands the service this playlist and starts it at the list's current index, or 0
        // with no list. Prev and next go to the service only while it plays this playlist and
        // otherwise just move the local cursor.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play the current playlist from the start of the current track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
                        intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (playlist != null) {
                            // Moves only the activity's cursor, then redraws the list so the
                            // highlighted row follows it.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // indicator's appearance.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffle = getShuffleMode();
                    if (shuffle == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                case R.id.indicator_repeat:
                    RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    ///////////////////////// AndromoActivity listeners ///////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" setting.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. If the right was granted and a request
        // is pending, the flow continues into the storage-permission step. If not, the pending
        // pair is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                {
                    final boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                            setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                        }
                    } else {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An item id of -1 carries no list index and goes to the superclass. Every other id is a list
     * index set by onCreateItemContextMenu, and each branch returns true even when it does
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateItemContextMenu, and the group id picks the
        // action.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // Showing this dialog makes onPrepareDialog start the fetch for
                        // pendingTrackItem, so the item must be set before showDialog.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The settings right is checked first. Only with it is storage permission
                    // checked, and the sound is then set.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    android.content.Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = "";
                            text = describeItem(shareItem);
                            // An item with no text to share falls back to a "listening to" line
                            // built from the station name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, themeIndex));
                            }
                            shareIntent = new android.content.Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded. With the
                    // cache service bound the call is direct, otherwise an intent starts the
                    // service with the URI and an autoplay flag.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true);
                        } else {
                            Intent downloadAndAutoplayIntent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadAndAutoplayIntent.putExtra(
                                    "com.pelberix.soundeffects.extra.FROM_URI",
                                    audioItem.uri);
                            // Start playing as soon as downloading begins.
                            downloadAndAutoplayIntent.putExtra(
                                    "com.pelberix.soundeffects.extra.AUTOPLAY",
                                    true);
                            this.startService(downloadAndAutoplayIntent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri,
                                    false,
                                    false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.pelberix.soundeffects.extra.FROM_URI",
                                    audioItem.uri);
                            // Enqueue but don't start playing.
                            downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ((playlist != null) &&
                        (cacheService != null)) {
                    // Cancelling needs the bound cache service, as no intent fallback exists for
                    // it.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_PLAY_STREAM:
            case CONTEXT_MENU_PLAY_CACHE:
                // Stream and cache entries both play through playTrackAt, so the choice of source
                // is left to the service.
                playTrackAt(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a long press on another row cannot stop unrelated
                // playback.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                if ((audioService != null) &&
                        (playlist != null)) {
                    boolean updated = false;
                    // The playing track is sought back to 0 and its cached position reset. For any
                    // other row only the cached position is reset, and only when the cache service
                    // is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // Rewind the playing track to the start.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(
                                playlist.getUri(position),
                                0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteItemIntent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteItemIntent.putExtra(
                                    "com.pelberix.soundeffects.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(deleteItemIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view through the setContentView override, so the views
        // looked up below exist afterwards.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337656_activity_title);
        // Inflates the music controls into the stub. If inflation returns nothing, the stub is
        // hidden.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolves the default station index on first creation only.
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(this);
        }

        // Restore the Activity's instance state.
        boolean refreshList = false;
        if (savedInstanceState != null) {
            // Restores the track-info fields and flags from the keys that onSaveInstanceState
            // wrote.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending at save time forces a full playlist reload below, through a
            // max age of 0.
            refreshList = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            if (statusText != null) {
                // Restores the title text into the view before any service state arrives.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh start may auto-play track 0. A recreated activity keeps whatever the
        // service is doing.
        pendingRefresh = (savedInstanceState == null);
        // When the manager is idle, an expandable playlist is loaded from its JSON file through
        // the manager, and a fixed one is built directly from the resource arrays. While the
        // manager is still loading, the broadcast result is awaited instead.
        if (!Audio337656_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio337656_track_types,
                    R.array.Audio337656_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload unconditionally while track info is shown or pending, otherwise accept a day-old copy.
                long maxAge = showingTrackInfo || refreshList ? 0 : 86400000L;
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                Intent loadAccessIntent = new Intent(
                        "com.pelberix.soundeffects.Audio337656.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio337656_PlaylistManager.class);
                loadAccessIntent.putExtra(
                        "com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337656_playlist.json");
                loadAccessIntent.putExtra(
                        "com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                this.startService(loadAccessIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337656/playlist_815366_686137_337656";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .fromResources(
                                this,
                                R.array.Audio337656_track_files,
                                R.array.Audio337656_track_titles,
                                R.array.Audio337656_track_descriptions,
                                R.array.Audio337656_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // The fixed list is ready at once, so the adapter is filled without waiting for a
                // broadcast.
                refreshAdapter();
            }
        } else {
            // On a fresh start during a manager load the expandable flag is computed again. A
            // recreated activity keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio337656_track_types,
                        R.array.Audio337656_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio337656_PlaylistManager
                    .isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        final Display display =
                ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // getDefaultDisplay may return null, in which case the sentinel rotation stays.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the tints come from the toolbar theme until a palette color arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);

    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        // Built once per id by the framework. The track-info dialog clears showingTrackInfo on OK
        // or cancel, and the progress dialog cancels the running fetch when dismissed with back.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling clears the fetch state before removing the dialog, so a late
                        // result from the cancelled task finds no pending item.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch so no callback reaches the destroyed activity, and drops the service
        // reference.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items and repeat items without a playlist set handled to false, so the
        // superclass also gets them after the mode change.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it afterwards.
                savePreferences();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String description = "";
                // With a loaded track, the service's now-playing text is used, skipping the
                // no_track placeholder, with a link added when the item allows it. Otherwise the
                // playlist's current item is described through describeItem.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Links are appended to the description after a space.
                    if (audioItem != null && audioItem.shareWithUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        description = describeItem(audioItem);
                    }
                }
                // With nothing to describe, the share text falls back to the station name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, themeIndex));
                }
                android.content.Intent shareIntent = new android.content.Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent musicIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(musicIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playlist state each time the activity leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override /* Activity */
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Runs on every showDialog. The track-info case fills the inflated view from the trackInfo
        // fields, and the progress case starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A section's heading, underline and text appear only when its field is non-empty,
                // and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new description has
                                // been laid out. Applied at once, the view would still have its
                                // old height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        // Scroll back to previous position.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are fetched with MetadataFetchTask unless their URL failed last
                // time, in which case the empty metadata is shown at once. Files go through
                // TrackInfoListener, read from assets or from the URI.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback() {
                                @Override
                                public void onResult(TrackMetadata result) {
                                    // A null result is shown as the empty metadata, which gives
                                    // the title-only layout.
                                    showTrackInfo(item, result != null ? (TrackMetadata) result : TrackMetadata.empty());
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 (no page, unreadable page) remember the URL
                                    // in lastBadHtml, so isDifferentFromLastHtml skips the fetch
                                    // next time.
                                    if (code == -3 || code == -1) {
                                        // Only these two codes mark the URL as bad. Other errors
                                        // allow another fetch on the next request.
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            final TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                TrackInfo tags = result;
                                trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0)
                                        ? tags.title : item.title;
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset items are opened through the asset manager. Any other URI is read
                        // by StreamMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String audioFilename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths must include the playlist's folder.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFilename = audioFolder + "/" + audioFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioFilename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask tagsTask = new StreamMetadataTask(listener);
                            this.metadataTask = tagsTask;
                            tagsTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as when the state was lost, the progress dialog is
                    // removed and an error toast is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Audio337656.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in their sub-menus.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked items are set again every time the menu opens, because the stored modes may
        // have changed through the indicator buttons.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int checkedId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(checkedId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem mi = subMenu.findItem(checkedId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for screens with an expandable playlist.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key spelling "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player service unless a bind is done or under way. It then binds the cache
        // service, registers the broadcast receivers and refreshes the bar, whose
        // service-dependent parts wait for onServiceConnected.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent(
                    "com.pelberix.soundeffects.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Passes 0 as the player type, as the play intents in this class do.
            startServiceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(
                    startServiceIntent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStop skips the unbind.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register for audio broadcasts.
        if (audioReceiver == null) {
            // Playback broadcasts from the service, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the bar with whatever service reference is already known. A fresh binding
        // updates it again on connection.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, then cancels the sync
        // task, unbinds both services, unregisters the receivers and clears cached views.
        super.onStop();
        // Save the playlist unless a save is already under way.
        if (playlistExpandable && !Audio337656_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while the bind is only pending, so a binding started in onStart is undone
        // without waiting for the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the next start looks the views up again. updateSeekBar also refreshes
        // the title when the view is null.
        trackTitleView = null;
        seekBar = null;
        // Stops the blink and leaves the time label visible, so a later start does not begin with
        // a hidden label.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor) {
        // A palette color of -1 leaves the controls background unchanged. The toolbar color is
        // passed on in either case to retint the controls.
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the superclass during onCreate, so the layout exists before onCreate looks up
        // its views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing. It reports whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio337656 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, playing states are checked as well as files. Without one, only
                // the file check runs.
                if (activity.audioService != null) {
                    final boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the active item is the empty item, so no row of
                    // this playlist counts as current.
                    final AudioItem activeItem = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            final boolean isCurrentItem = currentItem.matches(activeItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    final boolean fileExists = (activity.cacheService != null) &&
                                            (uri != null) &&
                                            uri.length() > 0 &&
                                            new File(activity.cacheService.getCacheFilePath(uri)).exists();
                                    // Example: caching enabled but the cache file deleted makes
                                    // fileExists false, so the item is marked uncached. With
                                    // caching disabled, every cached item is marked uncached.
                                    if (!(cacheEnabled && fileExists)) {
                                        // Either the file is missing, or caching is turned off.
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, queued items that are cacheable and
                                // not live are sent to download.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                currentItem.uri,
                                                false,
                                                false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the track being played may stay in a playing state.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service's mode,
                            // or PAUSED, so the list can show its state. Any other service state
                            // leaves the item unchanged.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                final boolean downloaded = activity.cacheService
                                        .getItem(uri)
                                        .cached;
                                if (downloaded) {
                                    final boolean fileExists = (activity.cacheService != null) &&
                                            (uri != null) &&
                                            uri.length() > 0 &&
                                            new File((activity.cacheService.getCacheFilePath(uri))).exists();
                                    if (!(cacheEnabled && fileExists)) {
                                        // Either the file is missing, or caching is turned off.
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list untouched, even if entries changed before
            // cancellation.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

//************************Broadcast listeners*****************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received but need no change on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing to update for either result.
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Replaces the activity's playlist when the manager finishes loading or expanding, starts an
     * expansion when loading fails, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the new playlist to the service if it has none or holds the same one.
                boolean rePlay = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Save the current repeat and shuffle modes.
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's current choice rather than whatever it was saved with.
                ShuffleMode mode = getShuffleMode();
                // The manager publishes its result through the same static slot used to hand it
                // work.
                Playlist savedPlaylist = Audio337656_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // Syncing must come before the swap is handed to the adapter, because
                    // syncServicePlaylist maps the service's current track into the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager after a load.
                    savePlaylist();
                    // rePlay was computed against the old list before the swap, so the service
                    // gets the new list only if it held nothing or the same playlist.
                    if (rePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() ==
                                    PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded, for example one older than the max age, is
                // rebuilt by expansion.
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as the loaded case, without the save, and the spinner stops whether or
                // not a playlist arrived.
                boolean rePlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Save the current repeat and shuffle modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode mode = getShuffleMode();
                Playlist createdPlaylist = Audio337656_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null) {
                    playlist = createdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (rePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelberix.soundeffects.Audio337656.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus name parsed with valueOf. Only an
                    // expansion error changes the screen, by stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // Playing refreshes the bar and stops the blink, Paused starts the blink, and
                // Stopped and Preparing reset the bar to 0:00. The list is redrawn after every
                // state.
                switch (PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new track's text and the pause button before
                            // playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only once updateSeekBar has found it.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String label = TimeFormatter.format(pos);
                    setCurrentTime(label);
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While stopped with a real title
                // shown, the title is blanked, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is given.
                String text = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
