/*
 * Shows a list of audio tracks and drives playback through a bound player service, while a second
 * bound service keeps per-track cache state. onStart binds both services and registers three
 * receivers; onStop saves an expandable playlist and undoes those bindings and registrations. The
 * playlist comes from resource arrays or, when expandable, from a playlist manager service that
 * answers by broadcast, and on connection the player and the activity share one playlist where
 * they can. Shuffle and repeat modes persist in shared preferences, and context menu actions set
 * sounds, share, fetch track details or manage cache files.
 */
package com.pelberix.soundeffects;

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
 * Acts as its own click listener for the player controls and as the playlist adapter's item click
 * and context menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio337654 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Managed dialog ids for showDialog, removeDialog and onPrepareDialog. GET_TRACK_INFO_DIALOG
     * is the progress dialog whose preparation starts the metadata fetch, and
     * SHOW_TRACK_INFO_DIALOG shows the fetched details.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static boolean sEnabled = true;
    /**
     * Shared by all instances and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sPlaylistHelper;
    /**
     * -1 means not chosen yet. onCreate replaces it with StationNames.getDefaultId, and both share
     * actions pass it to StationNames.getName for fallback text when no track can be described.
     */
    int themeColorIndex = -1;
    /**
     * Item whose details are being fetched. It is non-null from the context menu choice until the
     * fetch ends or is cancelled, and onSaveInstanceState stores it as GettingTrackInfo so a
     * recreated activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Saved scroll offset of the details dialog. onPrepareDialog scrolls back to it after
     * recreation, and fresh details reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog, filled by showTrackInfo or the TrackInfoListener and saved in
     * the instance state. onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running fetch for trackInfoItem, kept so the progress dialog's cancel and onDestroy can stop
     * it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the details dialog should be on screen. It is saved across recreation and cleared
     * by the dialog's OK button or its cancel.
     */
    boolean showingTrackInfo;
    /**
     * Last URL whose metadata fetch failed. It is written from the fetch task's error callback,
     * and volatile makes that write visible to the thread that reads it in isNewHtml.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private String statusText;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreate derives it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean refreshOnResume;
    private boolean retainingInstance;
    /**
     * -1 means no request pending. pendingPermissionRequest holds the action kind, 1 ringtone, 2
     * notification, 3 alarm, and pendingRingtoneIndex the playlist position; both survive the
     * settings and permission round trips and are reset to -1 when a request ends or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Player obtained from the binder in onServiceConnected. It stays null until the first
     * connection and is cleared in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already made.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and indicators; applyThemeColors chooses this and inactiveColor
     * together.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; only one of the two is visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's list, so code reads the field rather than keeping an
     * older instance.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice and
     * onStop unbinds even before the connection arrives; serviceBound follows the connection
     * callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService for the cache service and is cleared on disconnection or in
     * onStop.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These gate the set-as-sound and share entries of the context menu and their handling in
     * onContextItemSelected; shareVisible controls the share item of the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Refresh item of the options menu. It is null before the menu exists and when refreshNeeded
     * is false, and spinner requests made meanwhile are deferred through refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Visibility the blinker applies next: true makes the time visible, false hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from a background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to the player service, used by onStart and playTrackAt for binding and by onStop
     * for unbinding.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder fails the cast.
            Audio337654.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio337654.this.serviceBound = true;
            // setupSeekBar reads audioService, so it runs only after the field is set.
            Audio337654.this.setupSeekBar();
            // Connecting to a paused track of this screen's list restarts the blinking time
            // display.
            if (Audio337654.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio337654.this.isPlayingPlaylist()) {
                if (Audio337654.this.trackInfoBlinker != null) {
                    Audio337654.this.trackInfoBlinker.start();
                }
            }
            // If the service has no playlist or an empty one, it gets this activity's playlist,
            // with start position reset and auto-play off. If it is already playing the same
            // list, the activity adopts the service's instance, so both share one current index
            // and state. Any other playlist in the service is left untouched.
            if (Audio337654.this.playlist != null && Audio337654.this.audioService != null) {
                Playlist servicePlaylist = Audio337654.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio337654.this.audioService.setPlaylist(Audio337654.this.playlist);
                    Audio337654.this.audioService.startPosition = 0;
                    Audio337654.this.audioService.setAutoPlay(false);
                } else if (Audio337654.this.playlist.isSameAs(servicePlaylist)) {
                    Audio337654.this.playlist = servicePlaylist;
                    Audio337654.this.audioService.startPosition = 0;
                    Audio337654.this.audioService.setAutoPlay(false);
                    // The adapter switches to the service's instance too, so the list shows the
                    // service's current track and state.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio337654.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // refreshOnResume is true only on a fresh launch. Here it starts track 0 as soon
                // as the player connects, on the same terms as setupAdapter, and it is cleared so
                // this happens once.
                if (Audio337654.this.refreshOnResume) {
                    final boolean samePlaylist = Audio337654.this.playlist.isSameAs(Audio337654.this.audioService.getPlaylist());
                    // Because an empty service list was just replaced by this one, samePlaylist is
                    // usually true. Only a stopped service, or one paused on another list, is
                    // started at track 0, while a playing service is left alone.
                    if (Audio337654.this.audioService.isStopped() || (Audio337654.this.audioService.isPaused() && !samePlaylist)) {
                        Audio337654.this.playTrackAt(0);
                    }
                    Audio337654.this.refreshOnResume = false;
                }
            }
            // Indicators are drawn from the saved preferences, now that the service is there for
            // the fallback in loadPlaylistMode and loadRepeatMode.
            Audio337654.this.updateShuffleIndicator(Audio337654.this.loadPlaylistMode());
            Audio337654.this.updateRepeatIndicator(Audio337654.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio337654.this.serviceBound = false;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the player connection: the cache service comes from the
            // ServiceBinder's reference.
            Audio337654.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio337654.this.cacheServiceBound = true;
            // The cache index for this screen is loaded at once, before any cache state is read.
            Audio337654.this.audioCacheService.loadCache("Audio337654_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio337654.this.cacheServiceBound = false;
            // cacheSession is dropped together with the cache service binding.
            Audio337654.this.cacheSession = null;
        }
    };
    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer trackInfoBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is null until setCurrentTimeText has found the view, and until then
            // a tick changes nothing.
            if (Audio337654.this.currentTimeText != null) {
                TextView view;
                int visibility;
                if (Audio337654.this.blinkOn) {
                    view = Audio337654.this.currentTimeText;
                    // INVISIBLE keeps the text's space, so the controls do not shift on each blink.
                    visibility = View.VISIBLE;
                } else {
                    view = Audio337654.this.currentTimeText;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipping after each tick alternates visible and invisible, one change per
                // BlinkTimer tick.
                Audio337654.this.blinkOn = !Audio337654.this.blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once per run and reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends by itself once playback pauses or stops.
     * setupSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio337654.this.audioService != null && Audio337654.this.seekBar != null) {
                int position = Audio337654.this.audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00 rather than formatted.
                if (position != -1) {
                    Audio337654.this.seekBar.setProgress(position);
                    Audio337654.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio337654.this.seekBar.setProgress(position);
                    Audio337654.this.setCurrentTimeText("0:00");
                }
                if (Audio337654.this.audioService.isPlaying()) {
                    Audio337654.this.seekBar.postDelayed(Audio337654.this.progressUpdater, 1000);
                }
            }
        }
    };

    static {
        // Creates the shared helper once, when the class loads.
        Audio337654.sPlaylistHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * This builds "title (album, artist, year)", leaving out empty parts. For example, title
     * "Rain" with album "Storms" and nothing else gives "Rain (Storms)". A shareable item also
     * gets a space and its uri appended. With no title, the uri alone is used. A null item gives
     * an empty description; a non-empty result is wrapped in listening_to, an empty one is
     * returned as is.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts only when non-null and non-empty, so an empty album is skipped
                // just like a missing one.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parts follow in the order album, artist, year, joined by commas. For example,
                // title Rain with artist Ann and year 1999 but no album gives Rain (Ann, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri goes after the parenthesised part, separated by one space, only for
                // items that allow sharing with their uri.
                if (item.shareWithUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uriText = "";
                if (item.uri != null && item.uri.length() > 0) {
                    uriText = item.uri;
                }
                title = uriText;
            }
            description = title;
        }
        // The description fills the single argument of the listening_to string; callers treat an
        // empty result as the cue to use a station name instead.
        return description.length() > 0 ? getString(R.string.listening_to, new Object[]{description}) : "";
    }

    /**
     * Records which sound kind and playlist position are wanted, then either asks for storage
     * permission or acts at once. When permission is missing, the work resumes in
     * onRequestPermissionsResult, which receives the kind as its request code.
     */
    private void requestRingtoneSet(final int pendingPermissionRequest, final int pendingRingtoneIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingRingtoneIndex = pendingRingtoneIndex;
        // The file for the sound needs external storage write access.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first. Its
            // positive button asks for the permission with the stored kind as request code, and
            // every other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio337654.this.pendingPermissionRequest = -1;
                                        Audio337654.this.pendingRingtoneIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337654.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio337654.this.pendingPermissionRequest);
                                        return;
                                    default:
                                        Audio337654.this.pendingPermissionRequest = -1;
                                        Audio337654.this.pendingRingtoneIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio337654.this.pendingPermissionRequest = -1;
                                Audio337654.this.pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            // Asks directly; the request code is the kind, 1 to 3, which
            // onRequestPermissionsResult maps back to a sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
            return;
        }
        // Permission is already there. Kinds map to RingtoneManager types, for example kind 3
        // becomes TYPE_ALARM, whose value is 4; any other kind does nothing.
        switch (pendingPermissionRequest) {
            case 1:
                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the pending request so a later result cannot repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneIndex = -1;
    }

    /**
     * Ends a fetch. The task and item fields are cleared first, and the dialog work is posted to
     * the handler so it runs on the UI thread even when a fetch callback calls this from another
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next fetch gets a
                    // newly created one from onCreateDialog.
                    Audio337654.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song title; for example Station and Song give Station, an empty
                        // line, then Song.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio337654.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio337654.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online and zero as offline.
                        if (metadata.status != 0) {
                            shoutcastInfo += Audio337654.this.getString(R.string.metadata_status_online);
                        } else {
                            shoutcastInfo += Audio337654.this.getString(R.string.metadata_status_offline);
                        }
                        // Each further line fills one string resource: current and unique
                        // listeners, then peak listeners, maximum listeners and bitrate, separated
                        // by the platform line separator.
                        shoutcastInfo += lineSeparator + Audio337654.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                                + Audio337654.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                                + Audio337654.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                                + Audio337654.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        Audio337654.this.trackInfoTitle = item.title;
                    }
                    Audio337654.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream details carry no artist, album or year, so those dialog sections stay
                    // hidden.
                    Audio337654.this.trackInfoArtist = "";
                    Audio337654.this.trackInfoAlbum = "";
                    Audio337654.this.trackInfoYear = "";
                    Audio337654.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Audio337654.this.trackInfoScrollY = 0;
                    Audio337654.this.showingTrackInfo = true;
                    Audio337654.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    Audio337654.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Decides whether a stream's metadata page is worth fetching: false for a null uri and for the
     * URL that last failed, true otherwise. For example, after a failure on URL A, A gives false
     * and any other URL gives true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Builds the permission explanation. Both buttons share onClickListener, which tells them
     * apart by its which argument, and a back press or outside touch goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playing is true and this activity's playlist is the one the
     * service plays. In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && this.isPlayingPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        // Buttons are looked up once and cached. GONE removes the hidden one from the layout, so
        // the visible one takes its place.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * mode restore the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * indicator, saves the mode and shows the toast. Turning shuffle on reorders the lists;
     * turning it off only changes the mode field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled on its own only when hasSameOrder says its order
            // differs from the local list, or when there is no local list, so the two lists keep
            // one order where they can.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, where loadPlaylistMode reads it
        // back; commit writes before returning.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the indicator buttons show a toast.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
     * accentColor, OFF and anything else with inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the service, which applies it to playback, and on the local playlist, then
     * redraws, saves under REPEAT_MODE and toasts in the same way as setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Static and given the activity so CacheUpdateTask can call it from its background thread. It
     * is true only when the cache service is bound, uri is non-empty and a file exists at the
     * cache path the service computes for that uri.
     */
    static boolean isCachedFile(final Audio337654 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. With no service
     * playlist it is handed over as is, with start position 0.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers set this.playlist to newPlaylist first, so this compares the service
                // list with the new one. A list that isEquivalentTo it keeps its index; a list
                // that is not isSameAs it stays in the service and newPlaylist is not handed over.
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when the new list holds the service's
                    // current item there. Otherwise the item is searched by indexOf, then by uri;
                    // for example, a playing item with uri X at index 2 that moved to index 4 in
                    // the new list gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state, which saveListPosition later
                // stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then given each
     * message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the pending kind and position, then explains why write-settings access is needed. The
     * positive button opens the system screen for this package with request code 50, and
     * onActivityResult resumes the request from there; other outcomes drop it.
     */
    private void requestWriteSettings(final int pendingPermissionRequest, final int pendingRingtoneIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingRingtoneIndex = pendingRingtoneIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio337654.this.pendingPermissionRequest = -1;
                        Audio337654.this.pendingRingtoneIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        Audio337654.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio337654.this.pendingPermissionRequest = -1;
                        Audio337654.this.pendingRingtoneIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio337654.this.pendingPermissionRequest = -1;
                Audio337654.this.pendingRingtoneIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and caches it; nothing happens when the layout lacks it.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * -1 means take the text color of the toolbar theme. If that theme attribute is missing, the
     * previous color stays, which is initially 0xDFFFFFFF: white at 223/255, about 87% alpha.
     * inactiveColor is a dimmed version used for inactive indicators. Without the theme it equals
     * accentColor.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = textColor;
        }
        // inactiveColor starts equal to accentColor and is dimmed from it only when a toolbar
        // theme resolves.
        this.inactiveColor = this.accentColor;
        final int themeResId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId2), this.accentColor);
        }
        // Playback buttons and the title and time texts take accentColor; the shuffle and repeat
        // indicators start inactive and are retinted by their update methods.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * trackIndex is a playlist position and ringtoneType is a RingtoneManager type. "mounted" is
     * Environment.MEDIA_MOUNTED. Live streams are refused for any type, and type 1 (ringtone) is
     * refused on devices without telephony. Success and failure come back as SetRingtoneService
     * broadcasts.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                // An out-of-range position yields no item and the error toast instead of a service
                // call.
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist's folder and the type as
                        // extras, and reports back by broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            // The playlist's current index moves first, so the chosen row is marked even when no
            // service is available.
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter, so this needs recyclerView. It does nothing unless
        // both an item exists at trackIndex and the service is bound.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem selectedItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            // The service gets this playlist with position 0 and auto-play off; the play action's
            // TRACK_INDEX extra then selects the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes setupSeekBar fill the title again from the
            // service's now playing text.
            this.trackTitleText = null;
            // When not yet bound, the seek bar is set up in onServiceConnected instead of here.
            if (!this.serviceBound) {
                // Binding with the play intent is flagged in serviceBinding so onStart does not
                // bind again.
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.setupSeekBar();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type, 1 ringtone, 2 notification or 4 alarm, to its display name for
     * the error toasts; any other value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case 4: {
                stringResId = R.string.alarm_sound;
                break;
            }
            case 1: {
                stringResId = R.string.ringtone;
                break;
            }
            case 2: {
                stringResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(stringResId);
    }

    /**
     * statusText remembers the last title for saving and for the stopped-state checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and to save
     * it to Audio337654_playlist.json afterwards. The builder's playlist is set as the manager's
     * current playlist before the intent starts, and a PLAYLIST_EXPANDED or ERROR_EXPANDING answer
     * later stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio337654_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio337654/playlist_815366_686137_337654";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadPlaylistMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio337654_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337654_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337654_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337654_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337654_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337654_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use with this activity as click and context menu listener, or
     * points the existing adapter at the current playlist. It then restores the scroll position
     * saved by saveListPosition and, on a fresh launch with the service ready, starts track 0
     * once.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio337654));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex comes from the activity's private preferences, default 0;
                // scrollToPosition brings that row into view.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshOnResume && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on some other list; a
                // paused copy of this list keeps its place.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.refreshOnResume = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE by enum name, OFF when absent. Enum.valueOf never returns null, so the
     * fallbacks to the playlist, the service and OFF matter only when the preferences object is
     * null, and an unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode mode;
        if ((mode = repeatMode) == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode mode;
        if ((mode = shuffleMode) == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the top fully visible row as listIndex, plus the playlist's player state and current
     * index when a playlist exists. -1 means no row is fully visible, for example with an empty
     * list, and is saved as 0. These go to the activity's own preferences, not the shared mode
     * file.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates depend on this: it is true only when both exist and the service's playlist
     * isSameAs this screen's.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        final boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Expanding the refresh item's action view shows the spinner at once; refreshInProgress is
     * true only when the start had to wait.
     */
    private void startRefreshSpinner() {
        boolean refreshInProgress;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // The menu is not created yet; start the spinner once it is.
            refreshInProgress = true;
        }
        this.refreshInProgress = refreshInProgress;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again each time, since onStop nulls it. The bar is enabled only while
     * the service plays this screen's list; then its maximum is the duration and its progress the
     * position, both in the units the service returns.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled only when its cached view was cleared, as playTrackAt
                    // and onStop do.
                    if (this.trackTitleText == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTimeText(durationText);
                    // The progress loop starts only while playing, so a paused track shows a fixed
                    // position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and the
                        // receivers, so only drags seek. The time text follows the drag even when
                        // the service plays another list.
                        if (fromUser && Audio337654.this.audioService != null) {
                            if (Audio337654.this.isPlayingPlaylist()) {
                                Audio337654.this.audioService.seekTo(progress);
                            }
                            Audio337654.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Buttons follow the service state whenever the bar is set up.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist through setCurrentPlaylist, so it is handed over before the
     * SAVE intent starts; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.SAVE", null, this, Audio337654_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337654_playlist.json");
        Audio337654_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the playlist position, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem selectedItem = this.playlist.getItem(i);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setAsSound.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio337654_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio337654.sPlaylistHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted, the pending request goes on to requestRingtoneSet, which may still ask for
     * storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneIndex != -1) {
                    this.requestRingtoneSet(this.pendingPermissionRequest, this.pendingRingtoneIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneIndex = -1;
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
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist, with PLAYER_TYPE 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list; otherwise only the
            // local current index moves and the list is redrawn.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles against the saved mode, not the playlist field.
            if (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Item id is the playlist position set in onCreateItemContextMenu and group id the action. A
     * plain break out of the outer switch or a break groups ends at the final return true, and a
     * break in the inner switch reaches the analytics lines and returns true; only unknown groups
     * and an item id of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    // Kinds 1 to 3 need write-settings access, asked through requestWriteSettings
                    // when missing, and then storage permission in requestRingtoneSet; the group
                    // id doubles as the pending kind.
                    case 1: {
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtoneSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtoneSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestRingtoneSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Share text is the track description, or the station name when the
                    // description is empty; an intent starts only when an item was found.
                    case 4: {
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String shareText = this.describeTrack(shareItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.themeColorIndex)});
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // 11 and 12 download a cacheable, non-live item, 11 with autoplay on
                            // and 12 with it off, through the bound cache service or, when it is
                            // unbound, by starting it with a DOWNLOAD intent.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(downloadItem.uri, false, true);
                                            break;
                                        }
                                        final Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(downloadItem.uri, false, false);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // 13 cancels a download and needs the bound cache service.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                                    if (cancelItem != null) {
                                        this.audioCacheService.cancelDownload(cancelItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // 14 and 15 both play the row.
                            case 14:
                            case 15: {
                                this.playTrackAt(itemId);
                                break;
                            }
                            // 16 and 17 pause or stop only when the row is the current track of
                            // the list the service plays.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            }
                            // 18 rewinds. For the current track it seeks to 0 and resets the
                            // cached position; for other tracks it resets only the cached
                            // position, which needs the cache service. The list is redrawn after a
                            // change.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // 19 deletes the cached file, directly or through a DELETE intent when
                            // the cache service is unbound.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                                    if (deleteItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(deleteItem.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", deleteItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.trackInfoItem = infoItem;
                    this.showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, and starts or reuses
     * the playlist load.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio337654_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id. onToolbarSwatchReady later finds the controls
            // bar by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control found in the layout gets this activity as click listener; missing controls
        // are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton previousButton = (ImageButton)this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColorIndex == -1) {
            this.themeColorIndex = StationNames.getDefaultId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when details were showing or a fetch was under way, which
            // lowers the playlist load's max age below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        this.refreshOnResume = (bundle == null);
        // When the manager is not already loading, an expandable playlist is loaded from
        // Audio337654_playlist.json, and any other is built from the resource arrays right away.
        if (!Audio337654_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337654_track_types, R.array.Audio337654_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 86400000 ms, which is 24 hours, normally, and 0 when details were
                // showing or being fetched.
                final long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                final Intent intent = new Intent("com.pelberix.soundeffects.Audio337654.PlaylistManager.action.LOAD", null, this, Audio337654_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337654_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio337654/playlist_815366_686137_337654";
                // Resource arrays give each track's file, title, description and type; the modes
                // come from preferences.
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio337654_track_files, R.array.Audio337654_track_titles, R.array.Audio337654_track_descriptions, R.array.Audio337654_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.loadPlaylistMode();
                resourceBuilder.repeatMode = this.loadRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupAdapter();
            }
        }
        else {
            // A load is already running; the flags are derived only on a fresh launch, and the
            // spinner shows when the manager is expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337654_track_types, R.array.Audio337654_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio337654_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The hardware volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        // Rotation is read from the default display when one is available.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them.
        this.applyThemeColors(-1);
    }

    /**
     * Called once per managed dialog id until removeDialog; the details view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio337654.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio337654.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case GET_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog only while
                // a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio337654.this.trackInfoTask != null) {
                            Audio337654.this.trackInfoTask.cancel(true);
                            Audio337654.this.trackInfoTask = null;
                            Audio337654.this.trackInfoItem = null;
                            Audio337654.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is forced into the toolbar when visible and removed otherwise. The refresh item is
     * kept only when refreshNeeded, and a deferred spinner starts here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels a pending fetch with cancel(true) and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * handled decides whether super sees the item too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position, then asks the manager to expand the playlist
            // again.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat items apply only when a playlist exists; otherwise super gets them.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now playing text, skipping the no_track
            // placeholder, plus the uri when the item allows it. Without a track it describes the
            // playlist's current item, and with nothing at all it names the station.
            case R.id.share: {
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = listeningTo.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.themeColorIndex) })
                        : listeningTo;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so after the mode is set
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved each time the screen leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog: for the details dialog it fills the view from
     * the saved fields, for the progress dialog it starts the matching fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, so an
                // empty artist leaves no empty heading.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoArtist);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoAlbum);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoYear);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoShoutcast);
                        textView6.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView7 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView7 != null) {
                        textView7.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView7 != null) {
                        textView7.setText(this.trackInfoDescription);
                        textView7.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog lays out its text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio337654.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use the metadata page, unless that URL failed before, in which case
                // the dialog shows right away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ActionCallback() {
                            @Override
                            public void onResult(final TrackMetadata trackMetadata) {
                                Audio337654.this.showTrackInfo(item, trackMetadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Codes -3 and -1 (no page, unreadable page) remember the URL in
                                // lastBadHtml, so isNewHtml skips the fetch next time.
                                if (code == -3 || code == -1) {
                                    Audio337654.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Other tracks read their tags through a TrackInfoListener that fills the same
                // fields and shows the details dialog.
                this.trackInfoItem = item;
                final TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio337654.this.trackInfoTask = null;
                        Audio337654.this.trackInfoItem = null;
                        Audio337654.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        if (info != null) {
                            // The tag title wins when non-empty; otherwise the playlist title is
                            // used.
                            Audio337654.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            Audio337654.this.trackInfoAlbum = info.album;
                            Audio337654.this.trackInfoArtist = info.artist;
                            Audio337654.this.trackInfoYear = info.year;
                        }
                        else {
                            Audio337654.this.trackInfoTitle = item.title;
                            Audio337654.this.trackInfoAlbum = "";
                            Audio337654.this.trackInfoArtist = "";
                            Audio337654.this.trackInfoYear = "";
                        }
                        Audio337654.this.trackInfoShoutcast = "";
                        Audio337654.this.trackInfoDescription = item.description;
                        Audio337654.this.trackInfoScrollY = 0;
                        Audio337654.this.showingTrackInfo = true;
                        Audio337654.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                };
                // Asset tracks are opened from the app's assets; a non-empty playlist folder is
                // prefixed, for example folder sounds and uri a.mp3 give sounds/a.mp3.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        return;
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio337654.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    Audio337654.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote tracks are read by StreamMetadataTask from their uri.
                final StreamMetadataTask remoteTask = new StreamMetadataTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio337654.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (this.loadRepeatMode()) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(repeatModeId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the kinds from requestRingtoneSet. A grant maps kind 1 to type 1, 2 to 2
     * and 3 to 4; a denial or an empty result does nothing, and the pending request is cleared
     * either way.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRingtoneIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRingtoneIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRingtoneIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, the failed URL, the details
     * texts and scroll offset, the menu flags and the status text. The keys must stay identical on
     * both sides.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog shows;
        // otherwise the last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and the cache service and registers the receivers, each guarded so a
     * repeated onStart does not double them; onStop releases them in turn.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with PLAYER_TYPE 0 binds with BIND_AUTO_CREATE, so the player
            // service is created if needed.
            final Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!this.cacheServiceBound) {
            // bindService returns whether the bind request was accepted, and that result becomes
            // cacheServiceBound at once, before the connection arrives.
            this.cacheServiceBound = this.bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts for state, now playing text, position, track change and error, handled
        // by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver((this.audioServiceReceiver = new AudioServiceReceiver()), intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver((this.setRingtoneReceiver = new SetRingtoneReceiver()), intentFilter2);
        }
        // Manager broadcasts for load, failed load, save, expansion and error, handled by
        // PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver((this.playlistManagerReceiver = new PlaylistManagerReceiver()), intentFilter3);
        }
        // The seek bar is set up again, since onStop cleared it.
        this.setupSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * check, unbinds both services, unregisters the receivers and leaves the time text visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio337654_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // serviceBinding counts too, because a bindService call whose connection has not arrived
        // must also be unbound.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are cleared so they are looked up again after the next start.
        this.trackTitleText = null;
        this.seekBar = null;
        if (this.trackInfoBlinker != null) {
            this.trackInfoBlinker.stop();
            if (this.currentTimeText != null) {
                this.currentTimeText.setVisibility(View.VISIBLE);
            }
        }
        this.stopRefreshSpinner();
    }

    /**
     * -1 as toolbarColor means no swatch color, so the controls bar keeps its background;
     * textColor goes to applyThemeColors, where -1 selects the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Answers the playlist manager service: a loaded or expanded playlist replaces the screen's
     * list, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list changes: the service counts as using this screen's list
                // when it has no list or one isSameAs the old list, and not when it is unbound.
                boolean serviceUsesPlaylist = true;
                if (Audio337654.this.audioService == null || (Audio337654.this.audioService.getPlaylist() != null && !Audio337654.this.audioService.getPlaylist().isSameAs(Audio337654.this.playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio337654.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio337654.this.loadPlaylistMode();
                // The manager passes the playlist through a static getter; the saved modes
                // override whatever the file held.
                final Playlist currentPlaylist = Audio337654_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio337654.this.playlist = currentPlaylist;
                    Audio337654.this.playlist.repeatMode = repeatMode;
                    Audio337654.this.playlist.shuffleMode = shuffleMode;
                    Audio337654.this.syncWithServicePlaylist(Audio337654.this.playlist);
                    Audio337654.this.setupAdapter();
                    Audio337654.this.updateShuffleIndicator(Audio337654.this.loadPlaylistMode());
                    Audio337654.this.updateRepeatIndicator(Audio337654.this.loadRepeatMode());
                    // The loaded list is saved back, and handed to the service only when the
                    // service was using the old one.
                    Audio337654.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio337654.this.audioService.setPlaylist(Audio337654.this.playlist);
                        Audio337654.this.audioService.startPosition = 0;
                    }
                    Audio337654.this.setupSeekBar();
                    // A service paused on this list restarts the blinking time.
                    if (Audio337654.this.audioService != null && Audio337654.this.isPlayingPlaylist()
                            && Audio337654.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio337654.this.trackInfoBlinker != null) {
                            Audio337654.this.trackInfoBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is built by expansion instead.
                Audio337654.this.expandPlaylist();
                return;
            }
            // Expansion saves on its own through SAVE_AFTER_EXPANDING, so unlike a load there is
            // no savePlaylist here; the spinner stops even when the manager has no playlist.
            if ("com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (Audio337654.this.audioService == null || (Audio337654.this.audioService.getPlaylist() != null && !Audio337654.this.audioService.getPlaylist().isSameAs(Audio337654.this.playlist))) {
                    serviceUsesPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio337654.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio337654.this.loadPlaylistMode();
                final Playlist currentPlaylist = Audio337654_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio337654.this.playlist = currentPlaylist;
                    Audio337654.this.playlist.repeatMode = repeatMode;
                    Audio337654.this.playlist.shuffleMode = shuffleMode;
                    Audio337654.this.syncWithServicePlaylist(Audio337654.this.playlist);
                    Audio337654.this.setupAdapter();
                    Audio337654.this.updateShuffleIndicator(Audio337654.this.loadPlaylistMode());
                    Audio337654.this.updateRepeatIndicator(Audio337654.this.loadRepeatMode());
                    if (serviceUsesPlaylist) {
                        Audio337654.this.audioService.setPlaylist(Audio337654.this.playlist);
                        Audio337654.this.audioService.startPosition = 0;
                    }
                }
                Audio337654.this.stopRefreshSpinner();
                return;
            }
            // Errors carry a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping the
            // spinner. An unknown name makes valueOf throw IllegalArgumentException.
            if (!"com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelberix.soundeffects.Audio337654.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio337654.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio337654.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and 0:00, and stops any
                    // blinking.
                    case Preparing: {
                        if (Audio337654.this.audioService != null) {
                            Audio337654.this.setTrackTitle(Audio337654.this.audioService.getNowPlayingText());
                        }
                        Audio337654.this.updatePlayPauseButtons(true);
                        if (Audio337654.this.trackInfoBlinker != null && Audio337654.this.currentTimeText != null) {
                            Audio337654.this.trackInfoBlinker.stop();
                            Audio337654.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (Audio337654.this.seekBar != null) {
                            Audio337654.this.seekBar.setProgress(0);
                        }
                        Audio337654.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless no title was set or it shows no_track.
                    case Stopped: {
                        if (Audio337654.this.seekBar == null) {
                            Audio337654.this.seekBar = (SeekBar)Audio337654.this.findViewById(R.id.seekbar);
                        }
                        if (Audio337654.this.seekBar != null) {
                            Audio337654.this.seekBar.setProgress(0);
                        }
                        Audio337654.this.setCurrentTimeText("0:00");
                        Audio337654.this.updatePlayPauseButtons(false);
                        if (Audio337654.this.trackInfoBlinker != null && Audio337654.this.currentTimeText != null) {
                            Audio337654.this.trackInfoBlinker.stop();
                            Audio337654.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (Audio337654.this.statusText == null || Audio337654.this.statusText.equals(Audio337654.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio337654.this.setTrackTitle("");
                        break;
                    }
                    // Playing reruns setupSeekBar, which restarts the progress loop.
                    case Playing: {
                        Audio337654.this.setupSeekBar();
                        Audio337654.this.updatePlayPauseButtons(true);
                        if (Audio337654.this.trackInfoBlinker != null && Audio337654.this.currentTimeText != null) {
                            Audio337654.this.trackInfoBlinker.stop();
                            Audio337654.this.currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and makes the time blink.
                    case Paused: {
                        Audio337654.this.updatePlayPauseButtons(false);
                        if (Audio337654.this.trackInfoBlinker != null) {
                            Audio337654.this.trackInfoBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio337654.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only when it is set up.
                if (Audio337654.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    Audio337654.this.seekBar.setProgress(position);
                    Audio337654.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text while the player is stopped and a
                // title is shown blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio337654.this.getString(R.string.no_track);
                }
                else if (Audio337654.this.audioService != null && Audio337654.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio337654.this.statusText != null && !Audio337654.this.statusText.equals(Audio337654.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio337654.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Errors replace the title with the message when one is given.
                if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio337654.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity read by the task; it must be set before execute, as doInBackground uses it
         * without a null check.
         */
        Audio337654 audio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Needs both the playlist and the cache service; with either missing the run reports
            // no change.
            if (this.audio.playlist != null && this.audio.audioCacheService != null) {
                // Settings are read once per run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.audio.audioService != null) {
                    // When the service plays another list, isCurrent has no effect, because both
                    // uses below also require playingPlaylist.
                    final boolean playingPlaylist = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    final AudioItem currentItem = playingPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.audio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem playlistItem = this.audio.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean isCurrent = playlistItem.matches(currentItem);
                            if (this.audio.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone; for example, with caching disabled every cached item is
                                // unflagged.
                                if (cacheItem.cached && !(cacheEnabled && Audio337654.isCachedFile(this.audio, uri))) {
                                    this.audio.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable, non-live items start
                                // downloading; items marked PLAYING or STREAMING that are no
                                // longer current become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.audio.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    this.audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.audio.audioCacheService.setState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flags are checked.
                    final int count = this.audio.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem playlistItem = this.audio.playlist.getItem(j);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (this.audio.audioCacheService.contains(uri) && this.audio.audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && Audio337654.isCachedFile(this.audio, uri))) {
                                this.audio.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the run changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object value) {
            final Boolean result = (Boolean) value;
            if (!this.isCancelled() && result && this.audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
