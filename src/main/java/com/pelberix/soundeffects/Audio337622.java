/*
 * Runs one sound list screen. onCreate either builds the list at once from four parallel resource
 * arrays or asks the playlist manager service to load a saved copy; when that service broadcasts a
 * result, a receiver swaps the list in and passes it to the bound playback service. onStart binds
 * both services and registers three receivers, and onStop undoes each of these and saves an
 * expandable list. Any code that touches audioService or cacheService must therefore allow for
 * either being null, or for audioService being stale, outside that window. Rows, transport
 * buttons, the seek bar and the menus act through start intents or direct calls on the binder's
 * service object. A context menu can set a track as a phone sound after storage and settings
 * permissions, share it, drive the cache, or fetch its tags in a background task that fills the
 * info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Playlist screen for one sound collection. It drives AudioService through start intents and a
 * bound connection, keeps AudioCacheService entries in step, and loads, expands and saves its
 * playlist through Audio337622_PlaylistManager broadcasts. Shuffle and repeat modes live in the
 * shared "com.pelberix.soundeffects.AudioActivity" preferences.
 */
public class Audio337622 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Returned as the activity type for analytics, and lower-cased on the next line to build the
     * two event category strings.
     */
    private static final String EVENT_CATEGORY_AUDIO = "Audio";
    /**
     * Example: "Audio" lower-cases to "audio"; its one capital is a plain A, so the result does
     * not depend on the default locale.
     */
    private static final String DEFAULT_EVENT_CATEGORY = (EVENT_CATEGORY_AUDIO).toLowerCase();
    /**
     * Holds "audio_event", the value getEventName returns.
     */
    private static final String SYNTHETIC_EVENT_CATEGORY = DEFAULT_EVENT_CATEGORY + "_event";
    /**
     * Created in onCreate and never reassigned. playTrackAt, the prev and next handlers, context
     * group 18 and the playback receiver call getAdapter on it without a null check, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by refreshTrackList to scroll back to the saved row and by savePlaylistPosition to
     * record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Background color from the toolbar swatch, painted onto the music_controls layout; it stays 0
     * until onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays mark the list as expandable. It decides whether onCreate loads
     * through the playlist manager, whether onStop writes the playlist file and whether onRestart
     * resumes ads. It is kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Cleared by whichever of onServiceConnected and refreshTrackList first finds both a playlist
     * and a service, so the first-track start is tried at most once per creation.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that a refresh spinner was asked for while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the animation as soon as it finds the item. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
     * and nulls refreshMenuItem, so the refresh animation calls do nothing.
     */
    private boolean needRefreshAction;
    /**
     * Its action view is expanded and collapsed as the refresh animation; null whenever the menu
     * has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list the adapter shows. It is replaced whole when the playlist manager broadcasts a
     * loaded or expanded list, and in onServiceConnected by the service's own instance when both
     * are the same list, so that both share one current index.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingPlaylistState;
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy. It keeps its value
     * after onStop unbinds, so a non-null check alone does not prove a live binding.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, onStop unregisters and nulls it, so a repeated onStart never registers
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Used for downloads, deletes, positions and the background state refresh. Several context
     * actions fall back to a start intent for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and dropped in onStop; onPostExecute also checks isCancelled, so
     * a cancelled run never redraws the rows.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or onStop. Together with
     * bindingInProgress it decides whether onStop must call unbindService.
     */
    private boolean serviceBound;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * accepted, before cacheConnection's callback runs, and false if the bind was refused.
     */
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared against
     * R.string.no_track by the playback receiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is reset to 0 whenever new info is shown, and
     * onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's contents. Each one that is null or empty hides
     * its heading, divider and text in onPrepareDialog, and all of them survive recreation through
     * the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a fetch was under way, and it is cleared when info arrives, on cancel and on asset failure.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it with interruption and null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose live-stream page last failed to give metadata; isNewBadHtml compares against it
     * and it is saved under LastBad7Html. Being volatile, a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is showing; its OK button and cancel clear it. When restored true
     * it makes onCreate ask for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission step is outstanding, -1
     * otherwise. The same value is used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound type was wanted.
     */
    private int pendingRequestCode;
    /**
     * Holds the playlist index of the chosen item, the itemId passed as the second argument of
     * setAsSoundWithPermission, which setAsSound later receives as its first argument; -1 when
     * nothing is pending.
     */
    private int pendingRingtoneType;
    /**
     * One Toast reused by showToast, created on first use with an empty text.
     */
    private Toast toast;
    /**
     * Color for the play, pause, prev and next buttons, the title and both time labels, and the
     * shuffle or repeat indicator when it is on; set by applyThemeColors.
     */
    private int accentColor;
    /**
     * Color of an indicator that is off; applyThemeColors derives it from accentColor when the
     * toolbar theme attribute resolves, and otherwise leaves it equal to accentColor.
     */
    private int tintColor;
    /**
     * The view fields from here on are looked up lazily and cached. onStop nulls seekBar and
     * trackTitleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from a bindService request until onStop clears it; onServiceConnected leaves it set. It
     * keeps onStart from binding a second time while the first bind is still pending.
     */
    private boolean bindingInProgress;
    /**
     * These four context menu flags and shareActionEnabled are private and assigned only in the
     * constructor; they gate the matching context entries, their handlers and the share toolbar
     * item.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Blinks the current-time label while playback of this list is paused. onStop and the Stopped,
     * Playing and Preparing broadcasts stop it and make the label visible again.
     */
    private BlinkTimer blinker;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible;
    /**
     * Also passed to bindService in playTrackAt, so both binds report through the same callbacks
     * and set the same flags.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reschedules itself on the seek bar every second while the service reports playing, keeping
     * the bar and the current-time label in step.
     */
    private Runnable progressUpdater;

    /**
     * Created while the activity is constructed, which Android does on the main thread, so
     * runnables posted to it run on the main thread.
     */
    private final Handler handler;
    /**
     * Shared by every instance of this activity; it answers isParentReachable for the "material"
     * key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation;
    /**
     * Set to StationNames.getDefaultId in onCreate while still -1; it names the station in the
     * fallback share text.
     */
    int stationIndex;
    private static boolean autoPlayEnabled = true;

    /**
     * -1 marks stationIndex, the pending permission fields and displayRotation as unset. playerType
     * stays STREAM until onStart reads the preference.
     */
    public Audio337622() {
        this.stationIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName,
                                                 final IBinder binder) {
                // The cast assumes the service returns a ServiceBinder whose serviceReference
                // points at the AudioService.
                Audio337622.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio337622.this.serviceBound = true;
                // updateSeekBar runs before the lists are reconciled below, so the bar may stay
                // disabled if the service does not hold this screen's list at this moment.
                Audio337622.this.updateSeekBar();
                // A service paused on this playlist starts the blinking time display at once,
                // without waiting for a STATE_CHANGED broadcast.
                if (Audio337622.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                        Audio337622.this.isCurrentPlaylistPlaying() && Audio337622.this.blinker != null) {
                    Audio337622.this.blinker.start();
                }
                // Reconciles the two lists. A non-empty service list that isSameAs this one
                // replaces the local instance and the adapter's list; a missing or empty service
                // list receives this screen's list. A non-empty, different list in the service is
                // left untouched, so another screen's playback continues.
                if (Audio337622.this.playlist != null && Audio337622.this.audioService != null) {
                    final Playlist servicePlaylist = Audio337622.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio337622.this.playlist.isSameAs(servicePlaylist)) {
                            Audio337622.this.playlist = servicePlaylist;
                            // startPosition is reset to 0 and auto-play switched off whenever this
                            // screen hands the service a list, as playTrackAt also does.
                            Audio337622.this.audioService.startPosition = 0;
                            Audio337622.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio337622.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio337622.this.audioService.setPlaylist(Audio337622.this.playlist);
                        Audio337622.this.audioService.startPosition = 0;
                        Audio337622.this.audioService.setAutoPlay(false);
                    }
                    // needsRefresh is true only after a fresh creation with no saved state. The
                    // first track is started at most once, and only when the service is stopped,
                    // or paused on a different list, as in refreshTrackList.
                    if (Audio337622.this.needsRefresh) {
                        final boolean same = Audio337622.this.playlist.isSameAs(Audio337622.this.audioService.getPlaylist());
                        if (Audio337622.this.audioService.isStopped() || (Audio337622.this.audioService.isPaused() && !same)) {
                            Audio337622.this.playTrackAt(0);
                        }
                        Audio337622.this.needsRefresh = false;
                    }
                }
                // The icons follow the stored preferences rather than the service, so they show
                // this screen's modes even while the service plays another list.
                Audio337622.this.updateShuffleIcon(Audio337622.this.getShuffleMode());
                Audio337622.this.updateRepeatIcon(Audio337622.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio337622.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName,
                                                 final IBinder binder) {
                Audio337622.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio337622.this.cacheBound = true;
                // Runs on every connect, including each reconnect after an onStop and onStart
                // pair.
                Audio337622.this.cacheService.loadCache("Audio337622_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio337622.this.cacheBound = false;
                // Any pending playlist state goes with the lost connection.
                Audio337622.this.pendingPlaylistState = null;
            }
        };
        // Each tick applies blinkVisible and then flips it, so ticks alternate hidden and shown.
        // Nothing happens until setCurrentTimeText or the service callbacks have cached
        // currentTimeView.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio337622.this.currentTimeView != null) {
                    Audio337622.this.currentTimeView.setVisibility(Audio337622.this.blinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    Audio337622.this.blinkVisible = !Audio337622.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The chain ends by itself once the service stops playing, when onStop has nulled
                // seekBar, or when audioService is null, so no explicit removeCallbacks is needed
                // for it to stop.
                if (Audio337622.this.audioService != null && Audio337622.this.seekBar != null) {
                    final int position = Audio337622.this.audioService.getCurrentPosition();
                    // getCurrentPosition gives -1 when there is no position. The bar then receives
                    // -1, which the progress bar clamps to its minimum of 0, and the label shows
                    // 0:00.
                    if (position != -1) {
                        Audio337622.this.seekBar.setProgress(position);
                        Audio337622.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio337622.this.seekBar.setProgress(position);
                        Audio337622.this.setCurrentTimeText("0:00");
                    }
                    // Only a playing service reschedules. updateSeekBar posts the first run, so
                    // pausing or stopping ends the chain after at most one more tick.
                    if (Audio337622.this.audioService.isPlaying()) {
                        Audio337622.this.seekBar.postDelayed(Audio337622.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Example: title "Rain", artist "Ann", no album, year "1999" gives "Rain (Ann, 1999)". When
     * shareWithUri holds, the uri follows after a space. Without a title only the uri is used and
     * shareWithUri is not consulted. A non-empty result goes through R.string.listening_to; an
     * empty one is returned as "", so callers fall back to the station name.
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    str = audioItem.uri;
                }
            }
            else {
                str = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists the present parts joined by ", " in the fixed order
                // artist, album, year. Example: title "Rain" with album "Best" and year "1999"
                // gives "Rain (Best, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String string = str + " (";
                    if (hasArtist) {
                        String string2;
                        if (hasAlbum) {
                            string2 = string + artist + ", " + album;
                        }
                        else {
                            string2 = string + artist;
                        }
                        if (hasYear) {
                            string = string2 + ", " + year;
                        }
                        else {
                            string = string2;
                        }
                    }
                    else if (hasAlbum) {
                        String string3 = string + album;
                        if (hasYear) {
                            string3 += ", " + year;
                        }
                        string = string3;
                    }
                    else if (hasYear) {
                        // With only a year the result is "Rain (1999)"; with all three missing no
                        // parenthesis is added at all.
                        string += year;
                    }
                    str = string + ")";
                }
                if (audioItem.shareWithUri()) {
                    String s = str;
                    if (str.length() > 0) {
                        s = str + " ";
                    }
                    str = s + audioItem.uri;
                }
            }
        }
        // getString formats R.string.listening_to with the built text as its single argument.
        return str.length() > 0 ? this.getString(R.string.listening_to, new Object[] { str }) : "";
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If missing, it is requested, with a
     * rationale dialog first when the platform says one should be shown; if held, setAsSound runs
     * at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
     * names ringtone, notification and alarm. The pending fields are cleared here only on the
     * granted path; otherwise onRequestPermissionsResult or the dialog's buttons and cancel clear
     * them.
     */
    private void setAsSoundWithPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is already held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // -1 is the positive button. The system request reuses the stored
                            // code, so onRequestPermissionsResult can map it back to a sound type.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio337622.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Audio337622.this.pendingRequestCode);
                                break;
                            }
                            // -2, the negative button, and any other value forget the pending
                            // request.
                            case -2: {
                                Audio337622.this.pendingRequestCode = -1;
                                Audio337622.this.pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                Audio337622.this.pendingRequestCode = -1;
                                Audio337622.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio337622.this.pendingRequestCode = -1;
                        Audio337622.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the request goes out straight away; the answer
                // arrives in onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRingtoneType, 4);
                    break;
                }
            }
            // The granted path finishes here, so nothing stays pending once setAsSound has been
            // called.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Fills the info fields for a live stream and shows dialog 2 through handler, so it may be
     * called from any thread. The task and pending item are cleared synchronously first, so a
     * later cancel of dialog 3 finds no task to cancel. Without metadata, or with
     * TrackMetadata.empty(), only the item's title and description are shown.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) discards the progress dialog, so onCreateDialog builds a
                    // fresh one and onPrepareDialog starts a fresh fetch next time.
                    Audio337622.this.removeDialog(3);
                    String streamInfo;
                    // Example: an item titled "Radio One" with song title "Live Set" gets a title
                    // of "Radio One", two line separators, then "Live Set"; an empty song title
                    // leaves just "Radio One".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio337622.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio337622.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline from status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each from a formatted string resource.
                        streamInfo = Audio337622.this.getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio337622.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners }) + lineSeparator + Audio337622.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners }) + lineSeparator + Audio337622.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners }) + lineSeparator + Audio337622.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
                    }
                    else {
                        Audio337622.this.trackInfoTitle = audioItem.title;
                        streamInfo = "";
                    }
                    Audio337622.this.trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so values left from an earlier file
                    // lookup do not appear; onPrepareDialog then hides those three sections.
                    Audio337622.this.trackInfoArtist = "";
                    Audio337622.this.trackInfoAlbum = "";
                    Audio337622.this.trackInfoYear = "";
                    Audio337622.this.trackInfoDescription = audioItem.description;
                    Audio337622.this.trackInfoScrollY = 0;
                    Audio337622.this.showingTrackInfo = true;
                    Audio337622.this.showDialog(2);
                    Audio337622.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle button: accentColor when shuffling, tintColor otherwise. SHUFFLE keeps
     * whatever drawable is already set, while SEQUENTIAL and any other mode reset it to the
     * shuffle icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and separately to the service's list, stores its name
     * under PLAYLIST_MODE and shows the message if one is given. Choosing SHUFFLE reshuffles the
     * local list even when shuffle was already on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled itself only when there is no local list or it
            // does not have the same order (hasSameOrder) as the list just shuffled, so a shared
            // order is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call right after this, such as the one
        // in onPrepareOptionsMenu, already reads the new mode.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor. The colorPrimary filter set for ALL_TRACKS
     * is replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local list, the icon and the REPEAT_MODE
     * preference, so playback, display and the next getRepeatMode all agree. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Only the most recent failure is
     * remembered, so with two failing streams each lookup of the other one fetches again.
     */
    private boolean isNewBadHtml(final String anObject) {
        return anObject != null && !anObject.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when b is true and the service holds this screen's list;
     * otherwise play is shown and pause hidden, so the two buttons are never visible together when
     * both exist. Visibility 8 is View.GONE and 0 View.VISIBLE.
     */
    private void updatePlayPauseButtons(final boolean b) {
        int i;
        if (b && this.isCurrentPlaylistPlaying()) {
            i = 1;
        }
        else {
            i = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (i != 0) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (i != 0) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Asks the user to allow WRITE_SETTINGS. OK opens the system screen for this package with
     * request code 50, and onActivityResult resumes the set-as-sound flow if canWriteSettings then
     * holds; cancel or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        Audio337622.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio337622.this.pendingRequestCode = -1;
                        Audio337622.this.pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        Audio337622.this.pendingRequestCode = -1;
                        Audio337622.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio337622.this.pendingRequestCode = -1;
                Audio337622.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both callers set this.playlist to newPlaylist just before calling, so this
                // compares the service's list with the new list itself. When they are not
                // equivalent, the new list is adopted only if it isSameAs the service's; otherwise
                // the method returns without touching the service.
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item there;
                    // otherwise the current item is searched for, first as an item and then by
                    // uri. Example: the service was at index 3 playing an item the reload moved to
                    // index 1, so indexOf gives 1 and that becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so savePlaylistPosition
                // later stores what the service is actually doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached unless the early return above fired; a service that had no list gets the new
            // one here as well.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with duration 0, LENGTH_SHORT, and
     * only its text is replaced on later calls.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no explicit color: accentColor then comes from the toolbar theme's
     * text color, and keeps its earlier value if the theme attribute is missing. tintColor starts
     * equal to accentColor and becomes the theme's inactive shade of it. Both are then applied to
     * the controls; the shuffle and repeat indicators get tintColor here and are recolored by
     * their update methods.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int e2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, e2), this.accentColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * n is the playlist index and n2 the sound type 1, 2 or 4. It needs mounted external storage,
     * a playlist and an item at n; live streams cannot be set, and type 1, a ringtone, also needs
     * a phone device. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Toast duration 1 is LENGTH_LONG. getSoundTypeName throws for a type
                        // other than 1, 2 or 4, and the calls in setAsSoundWithPermission and
                        // onRequestPermissionsResult pass only those three.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(n2) }), 1).show();
                    }
                    else if (this.isPhoneDevice() || n2 != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(n2) }), 1).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local index to currentIndex. It plays only when recyclerView has an adapter item
     * at that position and the service reference exists. recyclerView must not be null. The whole
     * playlist is pushed to the service, the start position and auto-play are reset, and the track
     * index travels in TRACK_INDEX.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling trackTitleView makes updateSeekBar refresh the title from the service's
            // now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound here, and
            // onServiceConnected runs updateSeekBar.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns SYNTHETIC_EVENT_CATEGORY, which is "audio_event".
     */
    private static String getEventName() {
        return Audio337622.SYNTHETIC_EVENT_CATEGORY;
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which itself ignores
     * a position the adapter has no item for.
     */
    @Override
    public final void onItemClick(final int c) {
        if (c < 0) {
            return;
        }
        this.playTrackAt(c);
        Audio337622.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Maps 1, 2 and 4 to the display names used in the live-stream and no-storage toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        int n2;
        switch (n) {
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n2);
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found, so it still
     * reaches the saved state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * as Audio337622_playlist.json afterwards. A list holding only this screen's id, source,
     * stored modes and class name is set as the manager's current playlist before the start
     * intent. The refresh animation then runs until PLAYLIST_EXPANDED or an ERROR status of
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio337622_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337622/playlist_815366_686137_337622";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio337622_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337622_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337622_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337622_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337622_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337622_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, scrolls to the row saved as
     * listIndex, and may start the first track once. With a null recyclerView it returns at once,
     * skipping the first-track start too.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio337622));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.needsRefresh && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
            this.needsRefresh = false;
        }
    }

    /**
     * Reads the stored REPEAT_MODE name first, OFF when the key is absent. Enum.valueOf throws
     * IllegalArgumentException for a name matching no constant, so only names written by
     * setRepeatMode belong under that key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else {
                if (this.audioService != null) {
                    return this.audioService.getRepeatMode();
                }
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored PLAYLIST_MODE name first, SEQUENTIAL when the key is absent. Enum.valueOf
     * throws IllegalArgumentException for an unknown name, so only names written by setShuffleMode
     * belong under that key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else {
                if (this.audioService != null) {
                    return this.audioService.getShuffleMode();
                }
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses getPreferences, this activity's private file, which is separate from the shared file
     * holding the modes. When no row is fully visible the result -1 is saved as 0. playerState and
     * currentTrack are written only when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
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
     * True when the service's list isSameAs this screen's, whatever the playback state, so a
     * paused or stopped service still counts as this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is made there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE; a missing TelephonyManager still counts as a phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Collapses the action view, if any, and drops a deferred start, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the bar up again on each call. It is disabled unless the service holds this screen's
     * list. With a track loaded it sets the maximum to the duration, fills both time labels and
     * posts progressUpdater if playing. The change listener is installed afresh on each enabled
     * call, and the play and pause buttons are refreshed last.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only while trackTitleView is unset,
                    // which onStop and playTrackAt bring about.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String text;
                    // -1 from getDuration shows the total as 0:00.
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // The updater's setProgress calls are not fromUser and never seek. Without
                        // this playlist in the service only the label moves.
                        if (fromUser && Audio337622.this.audioService != null) {
                            if (Audio337622.this.isCurrentPlaylistPlaying()) {
                                Audio337622.this.audioService.seekTo(progress);
                            }
                            Audio337622.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Reached only in the enabled branch, so the play and pause buttons are left as
                // they were while the bar is disabled.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Sets this screen's list as the manager's current playlist before starting the SAVE action
     * for Audio337622_playlist.json; PlaylistManagerReceiver listens for PLAYLIST_SAVED and ERROR.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.SAVE", null, this, Audio337622_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337622_playlist.json");
        Audio337622_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Group ids carry the action and item ids the playlist index: 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share, which onContextItemSelected reads back. The info entry is
     * added only for an existing item, the ringtone entry only on a phone device, and an invalid
     * index gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio337622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio337622.EVENT_CATEGORY_AUDIO;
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

    @Override
    protected boolean isParentReachable() {
        return Audio337622.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used;
     * canWriteSettings is asked again. If allowed and a request is pending, the storage permission
     * step continues with the same code and index; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id; a null view or an unknown id does
     * nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and starts it at the list's current
                // index, or 0 without a list. Unlike playTrackAt it does not touch auto-play or
                // bind the service, and it does nothing while audioService is null.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int n;
                    if (this.playlist != null) {
                        n = this.playlist.getCurrentIndex();
                    }
                    else {
                        n = 0;
                    }
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", n);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio337622.getEventName();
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
                // Prev and next go through the service only when it holds this list; otherwise
                // they move the local current index and redraw the rows without starting playback.
                if (this.isCurrentPlaylistPlaying()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode, with a
                // toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
                // toast for each step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * itemId is the playlist index and groupId the action. Groups 1 to 3 enter the set-as-sound
     * flow, asking for write-settings access first when needed; 4 shares; 6 starts the info fetch;
     * 11 to 19 drive cache and playback actions. Unknown groups and an itemId of -1 go to the
     * superclass.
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
                    // The first argument is the request code, 1, 2 or 3, and the second the
                    // playlist index.
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled entry breaks out of the switch and reaches the final return
                        // true without acting.
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // Example: an item titled "Rain" with nothing else gives the
                                    // listening_to text for "Rain"; an item with neither title nor
                                    // uri gives "", which triggers the fallback below.
                                    String shareText = this.buildTrackDescription(item);
                                    // Fallback text names the station at index stationIndex.
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationIndex) });
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            // Without an intent, when the item or playlist was missing, only the
                            // toast appears and the case breaks to the final return true.
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // 11 downloads with autoplay and 12 without; both need a cacheable
                            // item that is not a live stream. A bound cache service is called
                            // directly; otherwise a DOWNLOAD start intent carrying FROM_URI and
                            // AUTOPLAY reaches AudioCacheService.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem b5 = this.playlist.getItem(itemId);
                                    if (b5 != null && b5.isCacheable() && !b5.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(b5.uri, false, true);
                                            // After either download path this case breaks only the
                                            // inner switch, so it reaches the analytics calls and
                                            // return true after it.
                                            break;
                                        }
                                        final Intent intent3 = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent3.putExtra("com.pelberix.soundeffects.extra.FROM_URI", b5.uri);
                                        intent3.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                        this.startService(intent3);
                                        break;
                                    }
                                }
                                // break groups leaves the outer switch, skipping the analytics
                                // calls and landing on the final return true.
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem b6 = this.playlist.getItem(itemId);
                                    if (b6 != null && b6.isCacheable() && !b6.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(b6.uri, false, false);
                                            return true;
                                        }
                                        final Intent intent4 = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent4.putExtra("com.pelberix.soundeffects.extra.FROM_URI", b6.uri);
                                        intent4.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                        this.startService(intent4);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // 13 cancels a download only through a bound cache service; without
                            // one nothing happens.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem b7 = this.playlist.getItem(itemId);
                                    if (b7 != null) {
                                        this.cacheService.cancelDownload(b7.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // 14 and 15 both play the item through playTrackAt.
                            case 14:
                            case 15: {
                                this.playTrackAt(itemId);
                                break;
                            }
                            // 16 pauses and 17 stops, but only when the item is the current track
                            // of this list in the service; otherwise the menu entry does nothing.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // 18 rewinds. The current track of this list in the service is sought
                            // to 0 and its cached position reset; any other item only has its
                            // cached position reset, which needs the cache service. The rows are
                            // redrawn after any change.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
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
                            // 19 deletes the cached file, through a bound cache service or by a
                            // DELETE start intent.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem b4 = this.playlist.getItem(itemId);
                                    if (b4 != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.delete(b4.uri);
                                            return true;
                                        }
                                        final Intent intent2 = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.pelberix.soundeffects.extra.FROM_URI", b4.uri);
                                        this.startService(intent2);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Unknown groups return the superclass result instead of true.
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio337622.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the
                // fetch for pendingTrackInfoItem.
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state from the bundle, then
     * gets the playlist: through the manager, later reported by broadcast, when expandable, or
     * synchronously from the resource arrays otherwise. If the manager is already busy for this
     * screen, only the refresh state is set and the running job's broadcast supplies the list.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio337622_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main, since the next lines use it without a check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        (this.recyclerView).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        (this.recyclerView).setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultId(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // The field records whether the info dialog was showing; the local also becomes true
            // when a fetch was in progress, so either case asks for the playlist with a maximum
            // age of 0 below.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.needsRefresh = bundle == null;
        // isLoading reports whether the playlist manager is already working, so a recreated
        // activity does not start a second load.
        if (!Audio337622_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337622_track_types, R.array.Audio337622_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long millis;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS; 0 is passed instead
                    // while the info dialog was showing or being fetched.
                    millis = 86400000L;
                }
                else {
                    millis = 0L;
                }
                final Intent intent = new Intent("com.pelberix.soundeffects.Audio337622.PlaylistManager.action.LOAD", null, this, Audio337622_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337622_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
                this.startService(intent);
            }
            else {
                // A list that is not expandable is built at once from the four parallel resource
                // arrays with the stored modes and shown by refreshTrackList; the service receives
                // it later in onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337622/playlist_815366_686137_337622";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio337622_track_files, R.array.Audio337622_track_titles, R.array.Audio337622_track_descriptions, R.array.Audio337622_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is computed so the refresh
            // item appears; with a bundle the restored flags stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337622_track_types, R.array.Audio337622_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio337622_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // may recolor the controls later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info view, whose OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; its cancel stops the running fetch with interruption and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio337622.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio337622.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio337622.this.trackInfoTask != null) {
                            Audio337622.this.trackInfoTask.cancel(true);
                            Audio337622.this.trackInfoTask = null;
                            Audio337622.this.pendingTrackInfoItem = null;
                            // removeDialog runs only when a task exists; with no task the
                            // cancelled dialog simply closes and is reused.
                            Audio337622.this.removeDialog(3);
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
     * Keeps or removes the share and refresh items according to their flags. When refresh stays
     * and a spinner was deferred, the animation starts now. The result comes from the superclass
     * overload that takes the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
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
     * Cancels any info fetch and drops the pending item and the service reference; unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * handled stays false for unknown items and for the shuffle items, which are then also passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row first, then asks the manager to rebuild the list.
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio337622.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // The share text comes from the service when it has a track: its now-playing text
                // unless empty or equal to no_track, plus the uri when the item allows it.
                // Otherwise the local current item's description is used, and the station name
                // when both give nothing.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                final String text = s.length() == 0 ? this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationIndex) }) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode but leave handled false.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Saving here stores the scroll row and player state every time the screen leaves the
     * foreground, not only on a refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each info section shows its heading, divider and text only when its string is
     * non-empty, and the description section also restores the scroll offset. For dialog 3 a fetch
     * starts for pendingTrackInfoItem, or the dialog is removed when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows R.string.track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scrollTo lets it run after the new text is laid out,
                            // when the scroll range includes it.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio337622.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            // Dialog 3 picks a fetcher. Live streams use MetadataFetchTask, assets use AssetInfoTask
            // on an asset file descriptor, and everything else uses StreamMetadataTask. The stream
            // result goes to showTrackInfo, the file tags to fileListener.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataFetchTask.ActionCallback streamListener = new MetadataFetchTask.ActionCallback() {
                            @Override
                            public void onResult(final TrackMetadata trackMetadata) {
                                Audio337622.this.showTrackInfo(item, trackMetadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Codes -3 and -1 (no page, unreadable page) remember the URL in
                                // lastBadHtml, so isNewBadHtml skips the fetch next time.
                                if (code == -3 || code == -1) {
                                    Audio337622.this.lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A URL that matches lastBadHtml skips the network and shows only the title
                    // and description.
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // Runs on the main thread. The file's tags fill artist, album and year (blank
                        // without tags); the rest is set as showTrackInfo sets it.
                        Audio337622.this.trackInfoTask = null;
                        Audio337622.this.pendingTrackInfoItem = null;
                        Audio337622.this.removeDialog(3);
                        Audio337622.this.trackInfoTitle = item.title;
                        Audio337622.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        Audio337622.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        Audio337622.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        Audio337622.this.trackInfoShoutcast = "";
                        Audio337622.this.trackInfoDescription = item.description;
                        Audio337622.this.trackInfoScrollY = 0;
                        Audio337622.this.showingTrackInfo = true;
                        Audio337622.this.showDialog(2);
                    }
                };
                // Assets are opened by file descriptor; openFd throws for an asset that is missing
                // or stored compressed, which leads to the IOException branch.
                if (item.isAsset()) {
                    final AssetInfoTask assetTagTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTagTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path is "folder/uri" when the playlist has a non-empty folder,
                        // otherwise uri alone; for example folder "sfx" and uri "a.mp3" give
                        // "sfx/a.mp3". this.playlist is null while the list is still loading.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTagTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // On failure the fields are cleared and showTrackInfo runs with empty
                        // metadata, posted to the handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio337622.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their tags read from the
                // uri.
                final StreamMetadataTask remoteTagTask = new StreamMetadataTask(fileListener);
                this.trackInfoTask = remoteTagTask;
                remoteTagTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item the progress dialog is removed by a posted runnable, after
            // onPrepareDialog has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio337622.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu opens;
     * any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the pending item as ringtone, notification or alarm, types 1, 2 and 4,
     * when the first result is 0, PERMISSION_GRANTED. An empty result array, as for an interrupted
     * request, does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Ads resume on restart only for expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Marks that a configuration change is recreating the activity; the next onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and status text under the keys onCreate reads
     * back. The scroll offset is stored only while the dialog is showing; otherwise onCreate reads
     * the default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action and the cache service, registers the three
     * receivers, then updates the seek bar from whatever service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress blocks a second bind until onStop, because serviceBound stays false
        // until the connection callback runs.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is sent here and with the play button's intent.
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            // An intent passes a filter only if all its own categories are in it; extra filter
            // categories such as DEFAULT do not stop broadcasts without categories from matching.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // On a fresh start this runs before the connection callback, so audioService is still null
        // and the bar stays disabled until onServiceConnected updates it.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * refresh, unbinds both services, unregisters the receivers, drops cached views and stops the
     * blink and refresh animations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio337622_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Unbinds when bound or while a bind is pending, because unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next updateSeekBar and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone; the text color always goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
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
     * Brings cache entries in line with the playlist and playback state off the main thread and
     * returns true when anything changed, so onPostExecute redraws the rows. doInBackground reads
     * activity's fields directly, so activity must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio337622 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // The redraw is skipped when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object... array) {
            boolean b = false;
            final Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.cacheService != null) {
                // a is whether caching is enabled and b2 whether queued items download
                // automatically.
                final boolean a = CacheSettings.isCacheEnabled();
                final boolean b2 = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean a2 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentMedia;
                    if (a2) {
                        currentMedia = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, AudioItem.empty() is compared
                        // instead, so no row matches as current.
                        currentMedia = AudioItem.empty();
                    }
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem b3 = this.activity.playlist.getItem(i);
                        if (b3 != null) {
                            final String uri = b3.uri;
                            final boolean a3 = b3.matches(currentMedia);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem a4 = this.activity.cacheService.getItem(uri);
                                // A cached entry is unmarked when caching is off or its file no
                                // longer exists; for example an entry whose cache file is gone
                                // becomes not cached and triggers a redraw.
                                if (a4.cached && (!a || this.activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(this.activity.cacheService.getCacheFilePath(uri)).exists())) {
                                    this.activity.cacheService.setCached(uri, false);
                                    b = true;
                                }
                                final CacheItem.CacheState c = a4.state;
                                // Queued items are downloaded when auto-download is on; an entry
                                // still marked playing or streaming is set to STOPPED unless it is
                                // the current item of this list in the service.
                                if (b2 && c == CacheItem.CacheState.QUEUED) {
                                    if (b3.isCacheable() && !b3.type.isLiveStream()) {
                                        this.activity.cacheService.download(b3.uri, false, false);
                                    }
                                }
                                else if ((c == CacheItem.CacheState.PLAYING || c == CacheItem.CacheState.STREAMING) && (!a2 || !a3)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves that entry's state as it is.
                            if (a2 && a3) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(uri, cacheState);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only cached flags are checked against caching being on and
                    // the file existing.
                    for (int size2 = this.activity.playlist.size(), j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem b4 = this.activity.playlist.getItem(j);
                        if (b4 != null) {
                            final String uri2 = b4.uri;
                            if (this.activity.cacheService.contains(uri2) && this.activity.cacheService.getItem(uri2).cached && (!a || this.activity.cacheService == null || uri2 == null || uri2.length() <= 0 || !new File(this.activity.cacheService.getCacheFilePath(uri2)).exists())) {
                                this.activity.cacheService.setCached(uri2, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(b);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's list, so playback
     * of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio337622.this.isCurrentPlaylistPlaying()) {
                if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                    intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra gives null, for which valueOf throws
                    // NullPointerException.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Stopped resets the bar and label, shows play, ends the blink and blanks
                        // the title unless statusText already is no_track or null.
                        case Stopped: {
                            if (Audio337622.this.seekBar == null) {
                                Audio337622.this.seekBar = (SeekBar) Audio337622.this.findViewById(R.id.seekbar);
                            }
                            if (Audio337622.this.seekBar != null) {
                                Audio337622.this.seekBar.setProgress(0);
                            }
                            Audio337622.this.setCurrentTimeText("0:00");
                            Audio337622.this.updatePlayPauseButtons(false);
                            if (Audio337622.this.blinker != null && Audio337622.this.currentTimeView != null) {
                                Audio337622.this.blinker.stop();
                                Audio337622.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio337622.this.statusText != null && !Audio337622.this.statusText.equals(Audio337622.this.getString(R.string.no_track))) {
                                Audio337622.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            Audio337622.this.updateSeekBar();
                            Audio337622.this.updatePlayPauseButtons(true);
                            if (Audio337622.this.blinker != null && Audio337622.this.currentTimeView != null) {
                                Audio337622.this.blinker.stop();
                                Audio337622.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Paused shows play and starts the blink; the bar keeps its position.
                        case Paused: {
                            Audio337622.this.updatePlayPauseButtons(false);
                            if (Audio337622.this.blinker != null) {
                                Audio337622.this.blinker.start();
                                break;
                            }
                            break;
                        }
                        // Preparing shows pause at once, sets the title from the service and
                        // zeroes the bar and label for the new track.
                        case Preparing: {
                            if (Audio337622.this.audioService != null) {
                                Audio337622.this.setTrackTitle(Audio337622.this.audioService.getNowPlayingText());
                            }
                            Audio337622.this.updatePlayPauseButtons(true);
                            if (Audio337622.this.blinker != null && Audio337622.this.currentTimeView != null) {
                                Audio337622.this.blinker.stop();
                                Audio337622.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio337622.this.seekBar != null) {
                                Audio337622.this.seekBar.setProgress(0);
                            }
                            Audio337622.this.setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change.
                    final RecyclerView.Adapter adapter = Audio337622.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio337622.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                        Audio337622.this.seekBar.setProgress(intExtra);
                        Audio337622.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped, unless statusText is null or already no_track.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = Audio337622.this.getString(R.string.no_track);
                    }
                    else if (Audio337622.this.audioService != null && Audio337622.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio337622.this.statusText != null && !Audio337622.this.statusText.equals(Audio337622.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    Audio337622.this.setTrackTitle(stringExtra2);
                }
                else if (!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action) && "com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                    final String stringExtra3 = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Audio337622.this.setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }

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
     * Takes the manager's current playlist on LOADED and EXPANDED, reapplies the stored modes,
     * syncs it with the service and redraws. NOT_LOADED starts an expand, and an ERROR whose
     * status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b = true;
                // b stays true when the service exists and has no list or holds the same list as
                // the old local one. It is computed before the swap, so it describes the list
                // being replaced.
                if (Audio337622.this.audioService == null || Audio337622.this.audioService.getPlaylist() != null && !Audio337622.this.audioService.getPlaylist().isSameAs(Audio337622.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio337622.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio337622.this.getShuffleMode();
                final Playlist currentPlaylist = Audio337622_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio337622.this.playlist = currentPlaylist;
                    Audio337622.this.playlist.repeatMode = repeatMode;
                    Audio337622.this.playlist.shuffleMode = shuffleMode;
                    Audio337622.this.syncServicePlaylist(Audio337622.this.playlist);
                    Audio337622.this.refreshTrackList();
                    Audio337622.this.updateShuffleIcon(Audio337622.this.getShuffleMode());
                    Audio337622.this.updateRepeatIcon(Audio337622.this.getRepeatMode());
                    // A loaded list is written back to the file at once.
                    Audio337622.this.savePlaylistFile();
                    if (b) {
                        Audio337622.this.audioService.setPlaylist(Audio337622.this.playlist);
                        Audio337622.this.audioService.startPosition = 0;
                    }
                    Audio337622.this.updateSeekBar();
                    // A paused service sends no new STATE_CHANGED here, so the blink is restarted
                    // directly.
                    if (Audio337622.this.audioService != null && Audio337622.this.isCurrentPlaylistPlaying() && Audio337622.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio337622.this.blinker != null) {
                        Audio337622.this.blinker.start();
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio337622.this.expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b2 = true;
                if (Audio337622.this.audioService == null || Audio337622.this.audioService.getPlaylist() != null && !Audio337622.this.audioService.getPlaylist().isSameAs(Audio337622.this.playlist)) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode = Audio337622.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio337622.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio337622_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio337622.this.playlist = currentPlaylist2;
                    Audio337622.this.playlist.repeatMode = repeatMode;
                    Audio337622.this.playlist.shuffleMode = shuffleMode;
                    Audio337622.this.syncServicePlaylist(Audio337622.this.playlist);
                    Audio337622.this.refreshTrackList();
                    Audio337622.this.updateShuffleIcon(Audio337622.this.getShuffleMode());
                    Audio337622.this.updateRepeatIcon(Audio337622.this.getRepeatMode());
                    if (b2) {
                        Audio337622.this.audioService.setPlaylist(Audio337622.this.playlist);
                        Audio337622.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                Audio337622.this.stopRefreshAnimation();
            }
            else if (!"com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelberix.soundeffects.Audio337622.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio337622.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
