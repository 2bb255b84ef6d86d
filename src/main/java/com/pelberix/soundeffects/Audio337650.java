/*
 * Runs a playback screen for one playlist of sound tracks. It lists the tracks, drives playback
 * through a bound AudioService, manages cached copies through a bound AudioCacheService, and lets
 * the user share a track or set it as ringtone, notification or alarm sound. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio337650_PlaylistManager,
 * which reports back through broadcasts; this.playlist may end up being the very object the
 * service plays from. onCreate obtains the playlist, onStart binds both services and registers the
 * receivers that keep the seek bar, title and buttons in step with the service, and onStop undoes
 * each of those steps. Permission dialogs, the write-settings screen and the track-info tasks run
 * as callback chains that keep their state in pending fields between calls.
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
import android.content.SharedPreferences.Editor;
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

import com.pelberix.soundeffects.AudioService.PlaybackState;
import com.pelberix.soundeffects.Playlist.AdvanceReason;
import com.pelberix.soundeffects.Playlist.PlaylistBuilder;
import com.pelberix.soundeffects.Playlist.PlaylistSource;
import com.pelberix.soundeffects.Playlist.RepeatMode;
import com.pelberix.soundeffects.Playlist.ShuffleMode;
import com.pelberix.soundeffects.PlaylistAdapter.ItemClickListener;
import com.pelberix.soundeffects.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Audio playback screen for a playlist of tracks.
 */
public class Audio337650 extends AndromoActivity implements View.OnClickListener,
        ItemClickListener, ItemContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static helper shared by every instance of this screen; in the code shown only
     * isParentReachable uses it.
     */
    private static ActivityHelper sHelper = new ActivityHelper();
    /**
     * Starts at -1, and onCreate replaces it with StationNames.getDefaultId. The station name is
     * the last-resort share text, both in the options-menu share and in the share context item,
     * used when no track text can be built.
     */
    int stationId = -1;
    /**
     * Null until onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast delivers it. onServiceConnected may replace it with the service's own object, and
     * from then on changes made here to the index or modes also change the service's copy, because
     * both fields hold the same object.
     */
    private Playlist playlist;
    private CacheSession cachedPlaylistOwner;
    private String statusText;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected or
     * refreshTrackList first sees both a playlist and a service consumes it, possibly starting
     * track 0, and clears it.
     */
    private boolean needsScrollToTrack;
    private int toolbarColor;
    /**
     * Request code of the sound action waiting for permission: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none. The permission and settings callbacks return only a request code, so
     * the track index is kept beside it in pendingPermissionTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index passed to requestSoundPermission or
     * requestWriteSettingsPermission. -1 means none. It is always set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps change the text of the
     * same Toast instead of creating a new one per tap.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Text of the track info dialog (id 2). showTrackInfo or the tag callback in onPrepareDialog
     * fill these fields, onPrepareDialog renders them, and onSaveInstanceState and onCreate carry
     * them across recreation. trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo; a restored value makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it. It is cleared as soon as a result is delivered.
     */
    TrackInfoTask currentTrackInfoTask;
    /**
     * Stream URL whose info page last failed with code -1 or -3. hasNewBadHtml compares against it
     * so that URL is not fetched again, and it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Both colors start equal. applyThemeColors later sets accentColor for the transport controls
     * and texts, and inactiveColor for the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
     * comes from Audio337650_PlaylistManager, onStop saves it, the refresh action is offered, and
     * onRestart resumes ads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * playerBinding is set when bindService is issued and playerBound once onServiceConnected
     * runs. onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * audioService is assigned only in this callback and cleared only in onDestroy. It can
     * therefore be non-null while playerBound is false, for example after a disconnect or after
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service must return a ServiceBinder from onBind; any other binder makes this
            // cast throw ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // setupSeekBar runs before the playlist hand-over below. Its isPlayingThisPlaylist
            // check therefore compares this.playlist with whatever the service held when the
            // connection arrived.
            setupSeekBar();

            // Rebinding to a service paused on this playlist restarts the blinking time display
            // that marks the paused state.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // playlist is still null here while the screen waits for PLAYLIST_LOADED;
            // PlaylistManagerReceiver does the hand-over in that case.
            if (playlist != null && audioService != null) {
                // Adopt the service's copy when it already holds this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A non-empty service playlist that isSameAs this one is
                // adopted as the screen's playlist and given to the adapter. A non-empty but
                // different one is left alone, so the service keeps playing it. A null or empty
                // one is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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

                // True only on a fresh launch with no saved state. Track 0 starts at most once, when
                // the service is stopped or paused on a different playlist, as in refreshTrackList,
                // and the flag is cleared so a later rebind does not restart playback.
                if (needsScrollToTrack) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsScrollToTrack = false;
                }
            }

            // The indicators follow the stored preferences rather than the service, because
            // getShuffleMode and getRepeatMode read SharedPreferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the last instance.
        public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };
    /**
     * Set from bindService's return value in onStart. It is therefore true as soon as binding
     * starts, before cacheConnection's callback arrives, and onStart does not bind a second time.
     */
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache index file name is tied to this screen.
            audioCacheService.loadCache("Audio337650_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedPlaylistOwner = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop. onPostExecute skips the list redraw for a cancelled task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context menu entries and their handlers. All start true, and
     * nothing in this class clears them. shareVisible decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * True while dialog 2 is up; its OK button and cancel clear it. The flag is saved as
     * ShowingTrackInfo, and onPrepareDialog fills the dialog only while it is set.
     */
    private boolean showingTrackInfo;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Toggles the current-time text while playback is paused. blinkVisible starts false, so the
     * first tick hides the text, the next shows it again, and so on. Every caller that stops the
     * blinker forces the text VISIBLE so it is not left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * While the service plays, this reposts itself from inside run to refresh the seek bar and
     * time text once a second. The chain ends when playback stops, or when seekBar is null as
     * after onStop. setupSeekBar restarts it, including through the Playing broadcast. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Rain", album "Storms", no artist and
     * year "2001" gives "Rain (Storms, 2001)". If the item has a shareable URI, " " plus the URI
     * is appended. The result is wrapped in R.string.listening_to, or empty when there is no text
     * (a null item, or one without title and URI).
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlayingName = audioItem.title;
            String nowPlayingAlbum = audioItem.album;
            String nowPlayingArtist = audioItem.artist;
            String nowPlayingYear = audioItem.year;
            if (nowPlayingName != null && nowPlayingName.length() > 0) {
                boolean hasAlbum = nowPlayingAlbum != null && nowPlayingAlbum.length() > 0;
                boolean hasArtist = nowPlayingArtist != null && nowPlayingArtist.length() > 0;
                boolean hasYear = nowPlayingYear != null && nowPlayingYear.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is present; a
                // bare title stays as it is. For example, title "Rain" with artist "Band" and year
                // "2001" but no album gives "Rain (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder metadata = new StringBuilder();
                    metadata.append(nowPlayingName);
                    metadata.append(" (");
                    if (hasAlbum) {
                        metadata.append(nowPlayingAlbum);
                        if (hasArtist) {
                            metadata.append(", ");
                            metadata.append(nowPlayingArtist);
                        }

                        if (hasYear) {
                            metadata.append(", ");
                            metadata.append(nowPlayingYear);
                        }
                    } else if (hasArtist) {
                        metadata.append(nowPlayingArtist);
                        if (hasYear) {
                            metadata.append(", ");
                            metadata.append(nowPlayingYear);
                        }
                    } else if (hasYear) {
                        metadata.append(nowPlayingYear);
                    }

                    metadata.append(")");
                    nowPlayingName = metadata.toString();
                }

                // The URI follows only when the item asks for it, after a single space. For
                // example, "Rain" with a shared URI becomes "Rain", a space, then the URI.
                if (audioItem.shareWithUri()) {
                    if (nowPlayingName.length() > 0) {
                        nowPlayingName = nowPlayingName + " ";
                    }

                    nowPlayingName = nowPlayingName + audioItem.uri;
                }

                nowPlayingText = nowPlayingName;
            } else {
                // With no title, the raw URI is used even when shareWithUri is false.
                nowPlayingName = audioItem.uri;
                if (nowPlayingName != null && nowPlayingName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The listening_to template is applied once, here, so all branches share it.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Runs the chosen sound action at once when storage write permission is already granted.
     * Otherwise it requests the permission, first through a rationale dialog when the platform
     * says one should be shown. The pending fields are stored before anything else because the
     * dialog listeners and onRequestPermissionsResult read them later. They are cleared on
     * immediate success, on refusal or cancel, and in the result callback.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        // Button id -1 is DialogInterface.BUTTON_POSITIVE and -2 is
                        // BUTTON_NEGATIVE. Any other id is also treated as a refusal.
                        switch (id) {
                            case -1:
                                // Uses the stored request code, so onRequestPermissionsResult
                                // receives the same 1–3 value that was passed in.
                                ActivityCompat.requestPermissions(Audio337650.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio337650.this.pendingPermissionRequest);
                                break;
                            case -2:
                            default:
                                Audio337650.this.pendingPermissionRequest = -1;
                                Audio337650.this.pendingPermissionTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio337650.this.pendingPermissionRequest = -1;
                        Audio337650.this.pendingPermissionTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Request code 3 (alarm) maps to sound type 4, the value getSoundTypeName expects.
            // Codes outside 1–3 do nothing here but still clear the pending state.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Builds dialog 2's text for a live stream from the fetched metadata and shows it in place of
     * the progress dialog. The task and pending references are cleared at once on the calling
     * thread. The view work is posted to handler so it runs on the main thread.
     */
    private void showTrackInfo(AudioItem pendingTrack, TrackMetadata metadata) {
        this.currentTrackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio337650.this.removeDialog(3);
                    String trackShoutcast;
                    // A null result, or the very object TrackMetadata.empty() returns (compared by
                    // reference), leaves only the track title and an empty stream section.
                    // Otherwise, for track title "Station" and song title "Tune", the title
                    // becomes "Station", two line separators, then "Tune".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Audio337650.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? pendingTrack.title + lineSep + lineSep + metadata.getSongTitle() : pendingTrack.title;
                        StringBuilder shoutcastMetadata = new StringBuilder();
                        // A non-zero status counts as online.
                        shoutcastMetadata.append(Audio337650.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        // Each statistic goes on its own line: status, current with unique
                        // listeners, peak, maximum and bitrate. The resource strings supply the
                        // wording and units.
                        shoutcastMetadata.append(lineSep);
                        shoutcastMetadata.append(Audio337650.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastMetadata.append(lineSep);
                        shoutcastMetadata.append(Audio337650.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastMetadata.append(lineSep);
                        shoutcastMetadata.append(Audio337650.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastMetadata.append(lineSep);
                        shoutcastMetadata.append(Audio337650.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackShoutcast = shoutcastMetadata.toString();
                    } else {
                        Audio337650.this.trackInfoTitle = pendingTrack.title;
                        trackShoutcast = "";
                    }

                    Audio337650.this.trackInfoShoutcast = trackShoutcast;
                    // Streams carry no file tags, so artist, album and year are blanked, and
                    // onPrepareDialog hides those sections.
                    Audio337650.this.trackInfoArtist = "";
                    Audio337650.this.trackInfoAlbum = "";
                    Audio337650.this.trackInfoYear = "";
                    Audio337650.this.trackInfoDescription = pendingTrack.description;
                    // A freshly shown dialog starts at the top; only recreation restores a saved
                    // offset.
                    Audio337650.this.trackInfoScrollY = 0;
                    Audio337650.this.showingTrackInfo = true;
                    Audio337650.this.showDialog(2);
                    Audio337650.this.hasNewBadHtml(pendingTrack.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL and any other non-SHUFFLE mode draw the shuffle icon in inactiveColor. SHUFFLE
     * only re-tints to accentColor and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object. It then stores the mode under PLAYLIST_MODE and updates the indicator.
     * Switching to SEQUENTIAL only sets the field; no reordering call is made here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // refreshPlaylist defaults to true, so the service's list is shuffled when this
                // screen has no playlist. Otherwise hasSameOrder against this.playlist decides
                // whether the service's list is shuffled again.
                boolean refreshPlaylist = true;
                if (this.playlist != null) {
                    refreshPlaylist = !servicePlaylist.hasSameOrder(this.playlist);
                }

                if (refreshPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Both modes live in the shared preferences file named for AudioActivity, separate from
        // this activity's own getPreferences file that savePreferences uses.
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, stores it as REPEAT_MODE and
     * refreshes the indicator. The toast appears only for non-empty text, so the options menu
     * passes null to stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Dismissal by back
     * press goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service plays this playlist, so playback from another screen leaves Play showing here. The
     * views are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, so dialog 3
     * skips the fetch and shows empty stream info.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }

    }

    /**
     * Asks the user, through the platform's MANAGE_WRITE_SETTINGS screen for this package, to
     * allow writing system settings. The result returns to onActivityResult under request code 50,
     * which then continues with requestSoundPermission using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        Audio337650.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Audio337650.this.pendingPermissionRequest = -1;
                        Audio337650.this.pendingPermissionTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio337650.this.pendingPermissionRequest = -1;
                Audio337650.this.pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * A color of -1 means "use the theme". Because -1 is also 0xFFFFFFFF, opaque white
     * cannot be passed explicitly. If the theme attribute is missing, accentColor keeps its
     * previous value.
     */
    private void applyThemeColors(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // inactiveColor starts as the accent color and is replaced by the theme's inactive variant
        // when toolbar_theme resolves. Without that attribute both colors keep their earlier
        // values, with inactive equal to accent.
        this.inactiveColor = this.accentColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
            this.inactiveColor = color;
        }

        // Play, pause, previous, next, the title and both time texts take accentColor. Shuffle and
        // repeat take inactiveColor here whatever their mode, until updateShuffleIndicator or
        // updateRepeatIndicator tints them by mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream, and a ringtone (type 1) is not being set on a device
     * without phone service. Each failed check shows a long toast. On success, the item, the
     * playlist folder and the sound type go to SetRingtoneService; SetRingtoneReceiver listens for
     * that service's RINGTONE_SET and ERROR actions.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isMobileDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * Moves the local current index first. Only when the adapter returns an item and a service
     * instance is known does it hand this playlist to the service and send the play action with
     * TRACK_INDEX. Before the first connection audioService is null, so a call only moves the
     * index. titleView is cleared so that setupSeekBar fetches the title from the service again.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.titleView = null;
            // Rebinds with the play intent when a service instance is known but the connection is
            // down, as after onServiceDisconnected. onServiceConnected then sets up the seek bar.
            if (!this.playerBound) {
                playerBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Type 3 and any other value throw
     * IllegalArgumentException, so callers must pass the sound type, not the 1–3 request code.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText keeps the shown text for instance state and for the no_track checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks Audio337650_PlaylistManager to expand the resource track arrays into a playlist and
     * save it as Audio337650_playlist.json. The playlist built here has an id, source, modes and
     * activity class but no tracks, and is handed over through the static setter before the intent
     * is sent. The result arrives as PLAYLIST_EXPANDED, and that broadcast or an ERROR_EXPANDING
     * status hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337650.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio337650_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio337650/playlist_815366_686137_337650";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio337650_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337650_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337650_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337650_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337650_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337650_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * On the first call, creates the list adapter with this activity as click and context-menu
     * listener; on later calls, points the existing adapter at the current playlist. It then
     * restores the scroll position saved by savePreferences and, on a fresh launch, may start
     * track 0.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio337650));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is the first fully visible row recorded in onPause, or 0 when nothing was
            // saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.needsScrollToTrack && this.playlist != null && this.audioService != null) {
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on a different playlist. A pause on this same playlist is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                this.playTrack(0);
            }

            this.needsScrollToTrack = false;
        }

    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf returns a constant or throws, so the
     * playlist, service and OFF fallbacks below run only when getSharedPreferences returns null. A
     * stored name that is not a RepeatMode constant throws IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (-1, when no row is
     * fully visible, becomes 0). With a playlist it also stores its player state name and current
     * index. It does nothing until onCreate has set layoutManager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates depend on this check: a known service, a loaded playlist, and the service's
     * playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean isMobileDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the menu item exists, the spinner is expanded now. Otherwise, as when expandPlaylist runs
     * from onCreate before the menu is built, startProgressWhenReady is set to true and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists; that second call expands
     * the item and resets the flag.
     */
    private void showRefreshAction() {
        boolean resetProgressOnExpand = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            resetProgressOnExpand = false;
        }

        this.startProgressWhenReady = resetProgressOnExpand;
    }

    /**
     * Also drops any deferred request, so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call because onStop clears it. The bar is enabled only
     * while the service plays this playlist. With a loaded track, it takes the duration as
     * maximum, fills the title (only when titleView is null) and both times, and starts
     * progressUpdater if playing. With no track, the bar sits at 0.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxValue = audioService.getDuration();
                    this.seekBar.setMax(maxValue);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is still the
                // service's; the time text follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio337650.this.audioService != null) {
                            if (Audio337650.this.isPlayingThisPlaylist()) {
                                Audio337650.this.audioService.seekTo(progress);
                            }

                            Audio337650.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are refreshed only on this enabled path.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Sends the current playlist to Audio337650_PlaylistManager for saving to the same JSON file
     * that the LOAD intent in onCreate names. The playlist goes through the static setter before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337650.PlaylistManager.action.SAVE", null, this, Audio337650_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337650_playlist.json");
        Audio337650_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track when both playlists match.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // sync runs before isEquivalentTo, which relies on whatever state it sets up.
                Playlist.sync();
                // Both callers assign newPlaylist to this.playlist first, so this compares the
                // service's list with the new one. When they are equivalent, the loaded index is
                // kept and only the player state is copied.
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    // When the service plays some unrelated playlist, the method returns without
                    // handing newPlaylist over, so the service keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the new list has the same item at that
                    // position. Otherwise it searches the new list for the service's current item,
                    // first as an item and then by URI. For example, a service at index 3 playing
                    // an item that sits at index 5 in newPlaylist gives index 5.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            playlistIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1, when the item is not found, leaves the loaded index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached when the service has no playlist, an equivalent one, or one isSameAs
            // newPlaylist; the service then holds newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the row position as its item id, which onContextItemSelected reads back as
     * the track index. The track-info entry needs a non-null item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isMobileDevice()) {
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

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio337650_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and an
     * action is pending, the flow continues in requestSoundPermission, which may still ask for
     * storage permission. If access is still missing, the pending action is dropped. Every result
     * also reaches the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrackIndex != -1) {
                    this.requestSoundPermission(this.pendingPermissionRequest, this.pendingPermissionTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local selection and redraw the list.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            RecyclerView.Adapter adapter;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the local current index, so a track chosen with previous or next
                    // while idle is the one that plays; 0 when there is no playlist.
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK →
                // ALL_TRACKS → OFF, with a toast at each step.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * itemId is the track index the entry was built with, and groupId is the action. Item id -1,
     * groups 7–10 and unknown groups go to the superclass. Every other group returns true even
     * when its action is skipped, such as a disabled feature, a missing playlist or an unbound
     * cache service.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Without write-settings access, the settings screen comes first;
                        // onActivityResult then resumes with requestSoundPermission.
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }

                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }

                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        String nowPlayingText;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                nowPlayingText = getNowPlayingText(audioItem);
                                // getNowPlayingText returns the listening_to string, or an empty
                                // string when the item has no text; the station name fallback
                                // applies then.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the track and opens progress dialog 3; onPrepareDialog for id 3 starts
                // the matching info task.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Downloads a cacheable, non-live track, through the bound cache service or, when
                // it is unbound, through a DOWNLOAD intent. Groups 11 and 12 differ only in the
                // third download argument and the AUTOPLAY extra, which are true here and false in
                // group 12.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, the selection is consumed
                // with no effect.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only when the selected track is the current one of
                // the playlist the service holds; otherwise nothing happens and true is still
                // returned.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Rewinds a track to 0. For the current track of the service's playlist, it seeks
                // the player and resets the cached position. For any other track, only the cached
                // position is reset, which needs the bound cache service. The list is redrawn so
                // the rows show the reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean needsRefresh = false;
                        if (isPlayingThis) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                            needsRefresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(itemId), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is unbound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the control bar, sets up the list, and restores the dialog and status state. It then
     * gets the playlist in one of three ways: load it from the manager's JSON file (expandable,
     * manager idle), build it directly from the resource arrays (not expandable), or wait for the
     * manager's running job. Services and receivers are left to onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio337650_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout instead of assigning a new one.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton secondaryButton = (ImageButton) this.findViewById(R.id.prev);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        secondaryButton = (ImageButton) this.findViewById(R.id.next);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        secondaryButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        secondaryButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        this.recyclerView = (android.support.v7.widget.RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean wasShowingTrackInfo = false;
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            // This key must match the one onSaveInstanceState writes, LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that recreation interrupted counts as a showing dialog, which forces the
            // zero age limit below.
            if (this.pendingTrack != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsScrollToTrack = savedInstanceState == null;
        // Only when the manager is idle does a new load or build start here. Otherwise this screen
        // waits for the manager's broadcast and only restores its refresh state.
        if (!Audio337650_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337650_track_types, R.array.Audio337650_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. When the info dialog was showing
                // or pending before recreation, the limit passed is 0 instead.
                if (!this.showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }

                // The result arrives later, as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist; until then playlist stays null.
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337650.PlaylistManager.action.LOAD", null, this, Audio337650_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337650_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays, so
                // the list can be shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio337650/playlist_815366_686137_337650";
                builder = builder.fromResources(this, R.array.Audio337650_track_files, R.array.Audio337650_track_titles, R.array.Audio337650_track_descriptions, R.array.Audio337650_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337650_track_types, R.array.Audio337650_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio337650_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color; onToolbarSwatchReady may
        // later pass a concrete color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info layout, inflated once per created dialog and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate
     * progress shown while info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Audio337650.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio337650.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a task is running, backing out cancels it and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio337650.this.currentTrackInfoTask != null) {
                            Audio337650.this.currentTrackInfoTask.cancel(true);
                            Audio337650.this.currentTrackInfoTask = null;
                            Audio337650.this.pendingTrack = null;
                            Audio337650.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible, the share item is shown as an always-visible action with the share
        // icon; otherwise it is removed from the menu.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is needed, and a spinner requested
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels an outstanding info task and drops the pending track and service reference;
     * unbinding and receiver removal already happen in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.currentTrackInfoTask != null) {
            this.currentTrackInfoTask.cancel(true);
            this.currentTrackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Items that set handled are consumed, and the rest fall through to the superclass. The
     * shuffle items change the mode but leave handled false, so the superclass also receives them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, then expands the playlist from resources again;
                // the refreshed list returns as PLAYLIST_EXPANDED.
                this.savePreferences();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // With a loaded track in the service, the text comes from its now-playing text
                // (unless that is the no_track placeholder) plus the URI when the item allows it.
                // Otherwise it comes from the local current item through getNowPlayingText, and
                // the station name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem streamedAudioItem = this.audioService.getCurrentItem();
                    if (streamedAudioItem != null && streamedAudioItem.shareWithUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + streamedAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            // Consumed even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and playback details every time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs before every showDialog. For dialog 2 it copies the trackInfo fields into the view; for
     * dialog 3 it starts the info lookup for pendingTrack.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream statistics, description) is shown with its
            // heading and divider when its text is non-empty, and hidden entirely otherwise. A
            // missing title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                android.widget.TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoText.setText(this.trackInfoTitle);
                    } else {
                        trackInfoText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                android.view.View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                android.view.View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                android.view.View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                android.view.View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                android.view.View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                android.view.View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                android.view.View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                android.view.View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                android.view.View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                android.view.View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the view's queue, so the saved offset is applied after the
                            // text just set has been laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio337650.this.trackInfoScrollY);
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

                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the URI matches lastBadHtml. Assets are
            // read from the APK. Every other track uses the remote info task. The stream result
            // ends in showTrackInfo, the file tags in the tag callback.
            final AudioItem currentTrack = this.pendingTrack;
            if (currentTrack != null) {
                if (currentTrack.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network and shows the dialog with empty
                    // stream info.
                    if (this.hasNewBadHtml(currentTrack.uri)) {
                        this.pendingTrack = currentTrack;
                        MetadataFetchTask.ActionCallback callback = new MetadataFetchTask.ActionCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                Audio337650.this.showTrackInfo(currentTrack, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 (no page, unreadable page) remember the URL in
                                // lastBadHtml, so hasNewBadHtml skips the fetch next time.
                                if (code == -3 || code == -1) {
                                    Audio337650.this.lastBadHtml = url;
                                }
                            }
                        };
                        // The task is kept in currentTrackInfoTask so the progress dialog's cancel
                        // listener can stop it.
                        this.currentTrackInfoTask = new MetadataFetchTask(callback);
                        String urlString = currentTrack.uri;
                        this.currentTrackInfoTask.execute(new String[]{urlString});
                    } else {
                        this.showTrackInfo(currentTrack, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrack = currentTrack;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Runs on the main thread. The file's tags fill artist, album and year
                            // (blank without tags); the rest is set as showTrackInfo sets it.
                            Audio337650.this.currentTrackInfoTask = null;
                            Audio337650.this.pendingTrack = null;
                            Audio337650.this.removeDialog(3);
                            Audio337650.this.trackInfoTitle = currentTrack.title;
                            Audio337650.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio337650.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio337650.this.trackInfoYear = info != null ? info.year : "";
                            Audio337650.this.trackInfoShoutcast = "";
                            Audio337650.this.trackInfoDescription = currentTrack.description;
                            Audio337650.this.trackInfoScrollY = 0;
                            Audio337650.this.showingTrackInfo = true;
                            Audio337650.this.showDialog(2);
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor; other non-stream
                    // tracks are read from their URI by StreamMetadataTask.
                    if (currentTrack.isAsset()) {
                        this.currentTrackInfoTask = new AssetInfoTask(callback);
                        try {
                            String fileUrl = currentTrack.uri;
                            // The asset path is the playlist folder plus the track URI; while an
                            // expandable playlist is still loading there is no folder. openFd throws
                            // IOException for a missing or compressed asset, which falls back to
                            // empty info.
                            String playlistFolderName = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolderName != null && !"".equals(playlistFolderName)) {
                                fileUrl = playlistFolderName + "/" + fileUrl;
                            }

                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(fileUrl);
                            this.currentTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the dialog still appears, through showTrackInfo with
                            // empty metadata, so the progress dialog is replaced.
                            this.currentTrackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio337650.this.showTrackInfo(currentTrack, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask remoteTrackInfoTask = new StreamMetadataTask(callback);
                        this.currentTrackInfoTask = remoteTrackInfoTask;
                        String fileUrl = currentTrack.uri;
                        remoteTrackInfoTask.execute(new String[]{fileUrl});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio337650.this.removeDialog(3);
                    }
                });
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items matching the current shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = this.getRepeatMode();

                // OFF and any other mode keep repeat_mode_off checked.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 map to sound types 1, 2 and 4, as in requestSoundPermission, and the track
     * index comes from pendingPermissionTrackIndex. An empty grantResults, as when the request is
     * interrupted, counts as denied. The pending state is cleared afterwards whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The scroll offset is written only
     * when the info dialog is showing with its view; otherwise the key is absent and onCreate
     * reads 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        int currentScrollY;
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                currentScrollY = scrollView.getScrollY();
                this.trackInfoScrollY = currentScrollY;
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the three receivers, and refreshes the
     * seek bar. onStop undoes each step, so the receivers only get broadcasts while the screen is
     * started.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // PLAYER_TYPE 0 is the same value the play button sends.
        if (!this.playerBound && !this.playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null, so the bar stays disabled until
        // onServiceConnected calls setupSeekBar again.
        this.setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters the receivers. titleView and seekBar
     * are cleared so they are looked up again, which also ends a pending progressUpdater chain.
     * The blinker stops with the time text forced visible, and the refresh spinner is hidden.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio337650_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens once the connection arrived or while the bind is still pending.
        // playerBinding is reset in the same step, so onStart binds again next time.
        if (this.playerBound || this.playerBinding) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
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

        this.titleView = null;
        this.seekBar = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        this.hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar color unchanged; textColor is passed on, and -1
     * there again means the theme's color.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors AudioService broadcasts in the control bar and the list, but only while the service
     * plays this screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Audio337650.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                    intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws
                    // otherwise.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A new track is loading, so this shows its title and the pause button,
                        // stops blinking, and resets the time to 0:00.
                        case Preparing:
                            if (Audio337650.this.audioService != null) {
                                setTrackTitle(Audio337650.this.audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (Audio337650.this.progressBlinker != null && currentTimeView != null) {
                                Audio337650.this.progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Audio337650.this.setCurrentTimeText("0:00");
                            break;
                        // Resets the bar and time, shows Play, stops blinking, and clears the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (Audio337650.this.seekBar == null) {
                                Audio337650.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio337650.this.seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Audio337650.this.setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (Audio337650.this.progressBlinker != null && currentTimeView != null) {
                                Audio337650.this.progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio337650.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                Audio337650.this.setTrackTitle("");
                            }
                            break;
                        // setupSeekBar picks up the new duration and restarts progressUpdater.
                        case Playing:
                            Audio337650.this.setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (Audio337650.this.progressBlinker != null && currentTimeView != null) {
                                Audio337650.this.progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Only the paused state leaves the blinker running.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (Audio337650.this.progressBlinker != null) {
                                Audio337650.this.progressBlinker.start();
                            }
                    }

                    // The list is redrawn after every state change so the rows reflect the
                    // service's state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio337650.this.seekBar != null) {
                        int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                        Audio337650.this.seekBar.setProgress(position);
                        Audio337650.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a new text is
                    // blanked unless the title already shows no_track, matching the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio337650.this.getString(R.string.no_track);
                    } else if (Audio337650.this.audioService != null && Audio337650.this.audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio337650.this.setTrackTitle(nowPlayingText);
                } else if (!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio337650.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Takes playlists from Audio337650_PlaylistManager. A loaded or expanded playlist replaces
     * this.playlist, receives the stored modes, is merged into the service and shown. A failed
     * load triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean serviceReplacedPlaylist;
            if ("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // playlist or the old one. Only in that case is the new list handed to the service
                // again after the merge.
                serviceReplacedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio337650_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio337650.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio337650.this.mergeServicePlaylist(Audio337650.this.playlist);
                    Audio337650.this.refreshTrackList();
                    Audio337650.this.updateShuffleIndicator(Audio337650.this.getShuffleMode());
                    Audio337650.this.updateRepeatIndicator(Audio337650.this.getRepeatMode());
                    Audio337650.this.savePlaylist();
                    if (serviceReplacedPlaylist) {
                        audioService.setPlaylist(Audio337650.this.playlist);
                        audioService.startPosition = 0;
                    }

                    Audio337650.this.setupSeekBar();
                    // Restarts blinking for a pause that was already in place when the playlist
                    // arrived.
                    if (audioService != null && Audio337650.this.isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (Audio337650.this.progressBlinker != null) {
                            Audio337650.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio337650.this.expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceReplacedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio337650_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio337650.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio337650.this.mergeServicePlaylist(Audio337650.this.playlist);
                    Audio337650.this.refreshTrackList();
                    Audio337650.this.updateShuffleIndicator(Audio337650.this.getShuffleMode());
                    Audio337650.this.updateRepeatIndicator(Audio337650.this.getRepeatMode());
                    if (serviceReplacedPlaylist) {
                        audioService.setPlaylist(Audio337650.this.playlist);
                        audioService.startPosition = 0;
                    }

                }

                // Hides the spinner started by expandPlaylist, even when no playlist came back.
                Audio337650.this.hideRefreshAction();
            } else if ("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.pelberix.soundeffects.Audio337650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // Only an expansion error changes the screen, by hiding the spinner; load and
                    // save errors are ignored. The STATUS extra must name a PlaylistStatus
                    // constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio337650.this.hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    /**
     * A background pass that reconciles this playlist's AudioCacheService entries with the files
     * on disk and with current playback. It reads the owner's playlist and services from a worker
     * thread and returns whether any entry changed. onPostExecute, on the main thread, then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Audio337650 owner;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playlistIsSame = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (playlistIsSame) {
                        currentAudioItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int trackCount = this.owner.playlist.size();
                    int i = 0;

                    while (true) {
                        // Checked at every step, so a cancel from onStop ends the walk early.
                        if (i >= trackCount || this.isCancelled()) {
                            break;
                        }

                        AudioItem trackAudioItem = this.owner.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            String trackUrl = trackAudioItem.uri;
                            boolean isCurrentAudioItem = trackAudioItem.matches(currentAudioItem);
                            if (this.owner.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // With caching disabled, exists stays false, so every entry
                                    // marked cached is flagged uncached. The same happens when no
                                    // file exists at getCacheFilePath.
                                    if (cacheEnabled && this.owner.audioCacheService != null && trackUrl != null && trackUrl.length() > 0) {
                                        File cacheFile = new File(this.owner.audioCacheService.getCacheFilePath(trackUrl));
                                        if (cacheFile.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        this.owner.audioCacheService.setCached(trackUrl, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading when the
                                // track is cacheable and not live; starting a download alone does
                                // not count as a change.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackAudioItem.isCacheable() && !trackAudioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(trackAudioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsSame || !isCurrentAudioItem) {
                                        this.owner.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while the service plays, PAUSED while it is paused, and gets no new
                            // state otherwise.
                            if (playlistIsSame && isCurrentAudioItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without a service, only the file-existence check runs.
                    int trackCount = this.owner.playlist.size();

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem trackAudioItem = this.owner.playlist.getItem(i);
                        if (trackAudioItem != null) {
                            String trackUrl = trackAudioItem.uri;
                            if (this.owner.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheEnabled && this.owner.audioCacheService != null && trackUrl != null && trackUrl.length() > 0) {
                                        File cacheFile = new File(this.owner.audioCacheService.getCacheFilePath(trackUrl));
                                        if (cacheFile.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        this.owner.audioCacheService.setCached(trackUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task returns without a redraw, so a result arriving after onStop is
            // dropped.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }
    }

}
