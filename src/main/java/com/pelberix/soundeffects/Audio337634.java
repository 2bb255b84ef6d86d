/*
 * Shows one fixed playlist of sound tracks in a list with play, pause, skip, shuffle and repeat
 * controls, and keeps those controls in step with a separate playback service. In onStart the
 * activity binds to AudioService and AudioCacheService and registers receivers for service and
 * playlist-manager broadcasts; onStop undoes all of it. The playlist is either built at once from
 * resource arrays, or loaded, expanded and saved by Audio337634_PlaylistManager, which sends its
 * results back as broadcasts. Most UI updates check first that this activity's playlist is the one
 * the service is playing. Shuffle and repeat modes are kept in SharedPreferences. A per-track
 * context menu sets ringtones through a permission flow, shares text, and fetches track info into
 * dialogs.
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

/**
 * Activity that acts as the click listener for the control buttons, the row-click listener and the
 * row context-menu builder for its PlaylistAdapter. The adapter gets this same instance for both
 * listener roles in refreshList.
 */
public class Audio337634 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list
     * scroll position and player state go into the activity's own getPreferences file instead.
     */
    private static final String PREFERENCES_NAME = "com.pelberix.soundeffects.AudioActivity";

    /**
     * Context menu group ids. Each is also used as a permission request code and as the value of
     * pendingRequestCode, so onRequestPermissionsResult and saveWithPermission can switch on the
     * same constants.
     */
    private static final int SET_RINGTONE_SUBMENU = 1;
    private static final int SET_NOTIFICATION_SUBMENU = 2;
    private static final int SET_ALARM_SUBMENU = 3;
    private static final int SHARE_SUBMENU = 4;
    private static final int TRACK_INFO_SUBMENU = 6;

    /**
     * Ids for the managed dialogs that go through showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int SETTINGS_ACTIVITY_RESULT_CODE = 50;

    private static boolean initialized = true;
    /**
     * Shared helper used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dominant toolbar swatch colour, applied to the music controls bar background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, which is why nearly every playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, set by cacheConnection. cachedFileExists and the download actions use
     * it directly when it is non-null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconcile task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState read child views from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved and restored so a recreated dialog returns to
     * the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo or the TrackInfoListener fill them
     * before showDialog, and they are round-tripped through instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While non-null, onPrepareDialog for GET_TRACK_INFO_DIALOG
     * starts a fetch for it. It is saved as GettingTrackInfo so a recreated activity restarts the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL that the last metadata fetch reported with error code -3 or -1. isNewHtml compares
     * against it to skip another fetch of the same page.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service rather than being built
     * directly from resources. It controls saving in onStop and the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create with no saved state. refreshList or onServiceConnected uses it
     * once to start track 0, and then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu is not built yet or refresh
     * is hidden. Spinner show and hide go through it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's instance when both describe the
     * same list, or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    private CacheSession connectionTask;
    /**
     * Lazily looked-up views. onStop nulls titleView and seekBar so the next start finds them
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The value -1 means unset. onCreate fills it from StationNames.getDefaultId, and the share
     * fallbacks pass it to StationNames.getName.
     */
    int accentColor = -1;

    /**
     * Action and track index waiting on a permission dialog or the settings screen. A value of -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused Toast, so rapid mode changes replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting active and inactive icon colours. applyThemeColors overwrites both, and the shuffle
     * and repeat icon updaters pick between them.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice and onStop still unbinds a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and for the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Next visibility the blink runnable will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it touch views on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The value -1 means no dominant colour was extracted, and the controls bar keeps its
     * background. The vibrant colour goes to applyThemeColors, where -1 falls back to the toolbar
     * theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        if (dominantColor != -1) {
            this.toolbarColor = dominantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is dropped while another
     * playlist owns the service, so playback started from another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // On stop the seek bar and time reset to zero, the play button returns, blinking
                // ends, and the title is blanked.
                case Stopped:
                {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayControls(false);

                    // BlinkTimer may stop while the time is invisible mid-blink, so the view is
                    // forced visible after stopping it.
                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is blanked only when it shows something other than the no_track
                    // text, so a "no track" message stays on screen.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                }

                case Playing:
                {
                    // updateSeekBar also starts the one-second progress updater when the service
                    // reports it is playing.
                    updateSeekBar(); // Set max and tracking touch
                    updatePlayControls(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                }

                // A blinking current time is the only pause indicator here; the play button
                // returns as well.
                case Paused:
                {
                    updatePlayControls(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;
                }

                // Preparing shows the new now-playing text and the pause button, and resets the
                // position to 0:00 until the track starts.
                case Preparing:
                {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayControls(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    final String time = "0:00";
                    setCurrentTime(time);

                    break;
                }

                default:
                    break;
                }

                // Rows are redrawn after any state change so the list reflects which track is
                // active and how.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results of load, expand and error broadcasts from the playlist manager service. Each
     * result replaces the activity's playlist with the manager's current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean wasPlaying;

            if ("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: no service gives false; a service with no playlist gives true;
                // otherwise the result is whether the service's list is the same as this
                // activity's list.
                wasPlaying = audioService != null ?
                        (audioService.getPlaylist() != null ?
                         audioService.getPlaylist().isSameAs(Audio337634.this.playlist) : true) : false;

                // Modes are read from preferences before the swap and copied onto the new list, so
                // a reload does not change the user's shuffle and repeat settings.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // A null list from the manager leaves the existing playlist and views as they are.
                Playlist newPlaylist = Audio337634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio337634.this.playlist = newPlaylist;
                    Audio337634.this.playlist.repeatMode = oldRepeatMode;
                    Audio337634.this.playlist.shuffleMode = oldShuffleMode;

                    // The service is synced before the list is redrawn, so the service keeps the
                    // index of its current track in the new list.
                    syncServicePlaylist(Audio337634.this.playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Stores the loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-evaluates the seek bar against the new list, which enables or disables it
                    // according to which list owns the service.
                    Audio337634.this.updateSeekBar();

                    // Resumes blinking when the service is paused on this list, so the pause
                    // indication survives the reload.
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no playlist to load, a new one is built from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = audioService != null ?
                        (audioService.getPlaylist() != null ?
                         audioService.getPlaylist().isSameAs(Audio337634.this.playlist) : true) : false;

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio337634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio337634.this.playlist = newPlaylist;
                    Audio337634.this.playlist.repeatMode = oldRepeatMode;
                    Audio337634.this.playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(Audio337634.this.playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshSpinner();
            } else if ("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                // spinner; load and save errors change nothing here.
                final String status = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the index of the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.sync();

                // The comparison uses the playlist field, which both receiver callers have already
                // set to newPlaylist. An equivalent list skips the index work; a list that is
                // neither equivalent nor the same returns early, so the service keeps its own
                // list.
                if (!audioPlaylist.isEquivalentTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Starts from the index the service list reports. It is kept only if the new
                    // list's item at that index is the service's current item; otherwise the
                    // current item is looked up in the new list, first as an item and then by its
                    // URL.
                    int newPlaylistIndex = audioPlaylist.getCurrentIndex();

                    // Example: the service reports index 3, but item 3 of the new list is a
                    // different track. The service's current item is then searched for, by item
                    // and then by URL. If both return -1, isValidIndex rejects the result and the
                    // new list keeps its own current index.
                    if (newPlaylistIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrackedTrack = audioService.getCurrentItem();
                        if (currentTrackedTrack != null) {
                            newPlaylistIndex = newPlaylist.indexOf(currentTrackedTrack);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOfUri(currentTrackedTrack.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // Copies the service state onto the new list, so savePreferences writes the
                // service's real player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist at all, which hands it this list
            // starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Formats a position or duration in the service's units, using TimeFormatter.
     */
    private final String formatTime(int position) {
        String time = TimeFormatter.format(position);
        return time;
    }

    /**
     * True only when a service is bound and its playlist is the same list as this activity's,
     * judged by isSameAs rather than by reference. Most control updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Keeps the text in statusText so it survives recreation. The view is looked up on first use
     * and may be missing from the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the elapsed-time label, looking the view up on first use.
     */
    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Sets the total-time label, looking the view up on first use.
     */
    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Pause shows only when playback is running on this activity's list; in every other case play
     * shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayControls(boolean playing) {
        final boolean show = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop nulls it. Without ownership of the
     * service the bar is disabled and nothing else changes. Otherwise its max, progress, time
     * labels, listener and button states come from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when titleView is null. playTrack nulls it so the
                // new track's text is picked up here.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getCurrentPosition();
                String time;

                // A position of -1 from the service shows as 0 and 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTime(time);

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    time = formatTime(duration);
                } else {
                    time = "0:00";
                }

                setTotalTime(time);

                // The progress loop is started only while the service reports it is playing.
                // progressUpdater reschedules itself from then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaces any earlier listener on each call, so only one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Only user drags count. A drag seeks the service only when this list owns it;
                    // otherwise only the time label moves.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playing = isPlaylistPlaying();
                            if (playing) {
                                audioService.seekTo(progress);
                            }

                            final String time = formatTime(progress);
                            setCurrentTime(time);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });

            // Brings the play and pause buttons in line with the service's state after the bar is
            // set up.
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service plays. The loop stops when
     * playback stops, when seekBar is nulled by onStop, or when the service reference is cleared.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = formatTime(position);
                    setCurrentTime(time);
                } else {
                    // The -1 position is passed on unchanged; ProgressBar clamps progress to its
                    // range, so the bar shows 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * path the cache service maps the URL to.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getCacheFilePath(url)).exists();
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * audio service is doing. It returns whether any record changed, so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337634 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist list = activity.playlist;
            boolean invalidate = false;

            if (list != null && activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list owns the service, the current item is the empty item, so
                    // no row of this list matches it.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean currentAudioTrack = item.matches(current);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record marked cached is reset when caching is off or its file
                                // has gone. Example: with caching disabled, every cached record in
                                // the list is reset.
                                if (cacheItem.cached && !(keepDownloads && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    invalidate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued entries start downloading without
                                // autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams can't be downloaded
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!samePlaylist || !currentAudioTrack)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }

                            if (samePlaylist && currentAudioTrack) {
                                // Match the cache state to whatever the audio service is doing
                                CacheItem.CacheState state;

                                // When the service is neither playing nor paused, the current
                                // track's record is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setState(url, state);
                                invalidate = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the stale-file check runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(keepDownloads && activity.cachedFileExists(url))) {
                                activity.cacheService.setCached(url, false);
                                invalidate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed for AsyncTask and unboxed in onPostExecute.
            return new Boolean(invalidate);
        }

        @Override
        protected final
        void onCancelled() {
        }

        @Override
        protected final
        void onPostExecute(Object result) {
            boolean invalidate = ((Boolean) result).booleanValue();

            // No redraw after cancellation (onStop cancels the task) or when the list view is
            // gone.
            if (!isCancelled() && invalidate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed ad load, ads are requested again through
        // AdManager.
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is stored so onCreateOptionsMenu can start it.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears the stored request, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Before Android 6.0, write-settings access is granted at install time, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ok;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only devices that report
     * PHONE_TYPE_NONE return false. The result hides the ringtone entry and refuses the ringtone
     * type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        final boolean hasPhoneService =
                telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    /**
     * Stores the action and track, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult resumes the action. The negative button or a
     * cancel clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                    startActivityForResult(intent, SETTINGS_ACTIVITY_RESULT_CODE);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is held. Without
     * it, the method asks directly, or first shows a rationale dialog. Either way the pending
     * fields stay set for onRequestPermissionsResult and the method returns without acting.
     */
    private void saveWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // A result of 0 from checkSelfPermission is PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read when the button is clicked, so
                                    // the request carries the code stored on entry.
                                    ActivityCompat.requestPermissions(Audio337634.this, new String[] {
                                        permission
                                    }, pendingRequestCode);
                                    return;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {
                    permission
                }, requestCode);
            return;
        }

        // Only the three sound group codes act; any other code does nothing, but the pending
        // values are still cleared.
        switch (requestCode) {
        case SET_RINGTONE_SUBMENU:
            setAsRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
            break;

        case SET_NOTIFICATION_SUBMENU:
            setAsRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
            break;

        case SET_ALARM_SUBMENU:
            setAsRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        final String analyticsCategory = "Audio".toLowerCase();
        return analyticsCategory + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: title "T", album "A", artist "B" gives "T (A, B)". Title "T" with only artist "B"
     * gives "T (B)". A shareable item adds a space and its URL. Without a title, the URL is used
     * alone. A non-empty result is wrapped in the listening_to text; otherwise "" is returned.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showYear = year != null && year.length() > 0;

                // Parts are joined with ", " in album, artist, year order. Example: title "T" with
                // only year "1999" gives "T (1999)".
                if (showAlbum || showArtist || showYear) {
                    String status = title + " (";

                    if (showAlbum) {
                        status += album;

                        if (showArtist) {
                            status += ", " + artist;
                        }

                        if (showYear) {
                            status += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            status += artist;

                            if (showYear) {
                                status += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                status += year;
                            }
                        }
                    }

                    title = status + ")";
                }

                if (item.shareWithUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wraps the text in the listening_to string resource; an empty text stays empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Each entry stores the track index as its item id and the action as its group id;
        // onContextItemSelected reads both back. Track info is offered only when the item exists.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_SUBMENU, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature flag and phone service.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(SET_RINGTONE_SUBMENU, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_SUBMENU, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SET_ALARM_SUBMENU, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_SUBMENU, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Validates in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and phone service exists when the type is ringtone. Each failure
     * shows a long toast. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String ringtoneTypeString;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                   ringtoneTypeString),
                           Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentList;
        AudioItem item;
        if (playlist != null) {
            currentList = playlist;
        } else {
            currentList = null;
        }

        if (currentList != null) {
            if (currentList.isValidIndex(trackIndex)) {
                item = currentList.getItem(trackIndex);
            } else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    ringtoneTypeString = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                           ringtoneTypeString),
                                   Toast.LENGTH_LONG).show();
                } else {
                    final boolean hasPhoneService = hasPhoneService();

                    if (!hasPhoneService && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
        case android.media.RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case android.media.RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case android.media.RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Moves the playlist's current index even when no service is bound. The play request goes to
     * the service with the track index, and a first bind is started with that same intent when
     * none exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter. A missing adapter or item means nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets this list before the play intent, with a zero start position
                // and auto-play off.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Forces updateSeekBar to write the new now-playing text into the title.
                titleView = null;

                if (!serviceBound) {
                    // Wait for onServiceConnected()
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        switch (viewId) {
        // Play hands the service this list and its current index (0 when there is no playlist), so
        // play can move playback here from another list.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                final String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());

                final Playlist currentPlaylist = playlist;
                final int currentIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;

                serviceIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

            break;

        // Pause and stop are sent as intents to the bound service's class. Nothing is sent when no
        // service is bound.
        case R.id.pause:
            if (audioService != null) {
                final String action = audioService.getPauseAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        case R.id.stop:
            if (audioService != null) {
                final String action = audioService.getStopAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        // When this list owns the service, the service steps back. Otherwise only the local
        // current index moves and the rows are redrawn, so nothing starts playing.
        case R.id.prev:
        {
            if (isPlaylistPlaying()) {
                String action = audioService.getPreviousAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            break;
        }

        // Same as previous. The local step passes AdvanceReason.MANUAL to Playlist.next.
        case R.id.next:
        {
            if (isPlaylistPlaying()) {
                String action = audioService.getNextAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            break;
        }

        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
        // state.
        case R.id.indicator_shuffle:
        {
            String toast;
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, toast);

            break;
        }

        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
        // each step.
        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created once and its text replaced
     * on later calls.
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
     * The stored name wins, and a missing key gives OFF. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The local list is reshuffled whenever shuffle is turned on. The service copy is reshuffled
     * only when hasSameOrder says its order differs from the local list. commit() writes
     * synchronously on this thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // getPlaylistMode and the playlist builders read this key back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current drawable in the active colour. SEQUENTIAL and any other value
     * reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;

            case SHUFFLE:
                color = iconColor;
                break;

            default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores it under
     * REPEAT_MODE and shows the optional toast. A null toast, as from the options menu, shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable in the
     * active colour. OFF and any other value use the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            int color;

            switch (mode) {
            case OFF:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;

            case ONE_TRACK:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;

            default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            // This SRC_IN filter replaces any filter set inside the switch.
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A colour of -1 means none was supplied, and the toolbar theme's text colour is used. When
     * there is no toolbar theme, iconColor keeps its previous value. The inactive colour is
     * derived from iconColor through the theme. Shuffle and repeat start inactive here; their
     * updaters switch them to active by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        inactiveIconColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * On connect, gets the service through ServiceBinder, refreshes the controls, reconciles
     * playlists, runs any pending auto-play once, and redraws the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // Resumes blinking when the service is already paused on this list.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty list that is the same as this one, the activity
                // and adapter switch to the service's instance so both share one object. If the
                // service holds a different list, it is left alone. An empty or missing service
                // list is replaced with this one.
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

                // Auto-play fires at most once, on a fresh start, and only if the service is
                // stopped or is paused on another list. The flag is cleared after the first attempt.
                if (pendingAutoPlay) {
                    final boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect, keeps the cache service and loads this activity's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio337634_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            connectionTask = null;
        }
    };

    /**
     * A grantResults[0] of 0 is PERMISSION_GRANTED, and the action then runs for
     * pendingTrackIndex. A denial does nothing. The pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE_SUBMENU:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SET_NOTIFICATION_SUBMENU:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SET_ALARM_SUBMENU:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the
     * storage-permission step with the stored action and track. A refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_ACTIVITY_RESULT_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337634_activity_title);
    }

    /**
     * Each tick flips the current-time view between visible and invisible. Stopping the timer
     * leaves the view in whichever state it was, which is why callers set it visible after stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * False for a null URI or for the URI that last failed; true otherwise.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state and posts the dialog work to the main-thread handler, so callers on
     * any thread can use it. Streams leave artist, album and year empty, and the shoutcast text is
     * filled only when real metadata was received.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastMetadata;
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String status;

                        // A non-empty song title goes below the title after one blank line, since
                        // the separator is used twice.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status value shows the online status. The listener and
                        // bitrate lines are joined with the line separator.
                        status = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                        shoutcastMetadata = status;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }

                    trackInfoShoutcast = shoutcastMetadata;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Registers an empty playlist with the manager, carrying the stored modes, then asks the
     * manager service to build tracks from the four resource arrays and save them to the JSON
     * file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337634.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337634_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the resource-built list in onCreate.
        builder.id = "Audio337634/playlist_815366_686137_337634";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337634_PlaylistManager.setCurrentPlaylist(builder.build());

        final int filesResId = R.array.Audio337634_track_files;
        final int titlesResId = R.array.Audio337634_track_titles;
        final int descsResId = R.array.Audio337634_track_descriptions;
        final int typesResId = R.array.Audio337634_track_types;

        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descsResId);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337634_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. Scrolling is
     * restored to the index saved by savePreferences. When the service is not bound yet, the
     * pending auto-play is left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio337634));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingAutoPlay && playlist != null && audioService != null) {
            final boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Track 0 starts only when the service is stopped, or paused on another list. A paused
            // session on this same list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist)) {
                playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * The manager saves the list it holds statically, so the list is stored there before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.pelberix.soundeffects.Audio337634.PlaylistManager.action.SAVE", null,
                this, Audio337634_PlaylistManager.class);
        serviceIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337634_playlist.json");
        Audio337634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio337634_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used without a null check here
        // and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the unset accent value from StationNames.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        // Restores the dialog texts, the fetch state, the title and the spinner flags. A restored
        // pending item means the track info must come back, and that suppresses the one-day reload
        // age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Auto-play is armed only on a first launch, not after recreation.
        pendingAutoPlay = savedInstanceState == null;

        // When the manager is idle, an expandable list is requested by a LOAD intent whose result
        // comes back by broadcast, and a fixed list is built straight from the resource arrays and
        // shown.
        if (!Audio337634_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337634_track_types,
                    R.array.Audio337634_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload after a day unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337634.PlaylistManager.action.LOAD",
                        null, this, Audio337634_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337634_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337634/playlist_815366_686137_337634";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio337634_track_files,
                        R.array.Audio337634_track_titles,
                        R.array.Audio337634_track_descriptions,
                        R.array.Audio337634_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, the flags are recomputed only on a fresh start,
            // and the spinner is restored if an expand is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337634_track_types,
                        R.array.Audio337634_track_files);
            }
            if (Audio337634_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // Sets the initial control colours from the toolbar theme before any swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Share becomes an always-visible action with an icon, or is removed. Refresh stays only when
     * needRefresh is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem shuffleMenuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int resId;

                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem shuffle = shuffleSubMenu.findItem(resId);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem repeat = repeatSubMenu.findItem(resId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        boolean handled = true;

        switch (itemId) {
        // This entry only shows a toast.
        case R.id.goto_current_track:
             Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                   .show();

             break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        // The shuffle entries apply the mode without a toast and still pass the item to the base
        // class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Repeat entries need a playlist; without one the item falls through to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        // Saves the scroll position before expanding the list again from resources.
        case R.id.refresh:
        {
            savePreferences();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
        }

        // Share text comes from the service's now-playing text and shareable URI whenever the
        // service has a track, even one from another list. Otherwise it describes this list's
        // current item, and falls back to listening_to with the station name.
        case R.id.share:
        {
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.shareWithUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                text = describeItem(current);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        StationNames.getName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            break;
        }

        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);

            return handled;
        } else {
            return true;
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        Intent serviceIntent;
        Playlist p;
        AudioItem track;

        switch (groupId) {
        // Stores the track and shows the progress dialog; onPrepareDialog starts the fetch for it.
        case TRACK_INFO_SUBMENU:
            p = playlist;
            if (p != null) {
                AudioItem selected = p.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;

        // Write-settings access is checked first and then storage permission. Either step may
        // pause the action until its result callback.
        case SET_RINGTONE_SUBMENU:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(SET_RINGTONE_SUBMENU, index);
                } else {
                    requestWriteSettings(SET_RINGTONE_SUBMENU, index);
                }
            }

            break;

        case SET_NOTIFICATION_SUBMENU:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(SET_NOTIFICATION_SUBMENU, index);
                } else {
                    requestWriteSettings(SET_NOTIFICATION_SUBMENU, index);
                }
            }

            break;

        case SET_ALARM_SUBMENU:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(SET_ALARM_SUBMENU, index);
                } else {
                    requestWriteSettings(SET_ALARM_SUBMENU, index);
                }
            }

            break;

        // Shares describeItem's text for this row, falling back to the station name when it is
        // empty.
        case SHARE_SUBMENU:
            if (shareEnabled) {
                Intent intent = null;

                p = playlist;
                if (p != null) {
                    track = p.getItem(index);

                    if (track != null) {
                        String text = describeItem(track);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;

        // Starts a download with autoplay, through the bound cache service or, when unbound, by an
        // intent to AudioCacheService. Live streams and non-cacheable items are skipped.
        case 11: // download and play
            p = playlist;
            track = p != null ? p.getItem(index) : null;

            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                if (cacheService != null) {
                    cacheService.download(track.uri, false, true);
                } else {
                    serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                            track.uri);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }

            break;

        // Same as the case above, but with autoplay off.
        case 12: // download without playing
            p = playlist;
            track = p != null ? p.getItem(index) : null;

            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                if (cacheService != null) {
                    cacheService.download(track.uri, false, false);
                } else {
                    serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                            track.uri);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
            }

            break;

        // Cancelling needs a bound cache service.
        case 13: // cancel download
            p = playlist;
            if (p != null && cacheService != null) {
                track = p.getItem(index);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }

            break;

        case 14: // play
        case 15:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        case 16: // pause
            p = playlist;
            if (audioService != null && p != null && p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        case 17: // stop
            p = playlist;
            if (audioService != null && p != null && p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        // For the service's current track, the service seeks to 0 and the cached position is
        // reset. For other rows only the cached position is reset. The rows are redrawn when
        // either changed.
        case 18: // rewind
            p = playlist;
            if (audioService != null && p != null) {
                boolean changed = false;

                if (p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setPosition(p.getUri(index), 0);
                    }

                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setPosition(p.getUri(index), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Deletes the downloaded file through the bound service, or by a DELETE intent to
        // AudioCacheService when not bound.
        case 19: // delete download
            p = playlist;
            track = p != null ? p.getItem(index) : null;

            if (track != null) {
                if (cacheService != null) {
                    cacheService.delete(track.uri);
                } else {
                    serviceIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                            track.uri);
                    startService(serviceIntent);
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any info fetch and drops the service reference. Unbinding has already happened
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and player state whenever the activity leaves the
        // foreground.
        savePreferences();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Does nothing without a layout manager. A first fully visible position of -1 is stored as 0.
     * The player state and current track are written only when a playlist exists.
     */
    private void savePreferences() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only if not
     * already done, since onStop undoes them all. updateSeekBar then disables the bar until the
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 go with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which loads this activity's cache
        // file.
        if (!cacheBound) {
            // cacheBound records whether binding started, before the connection callback runs.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337634.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the list unless the manager is already saving. Unbinds once a bind was requested.
     * Cached views are dropped because the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio337634_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled so onPostExecute skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped, which also stops progressUpdater on its next tick because
        // seekBar is null.
        titleView = null;
        seekBar = null;

        // Leaves the time visible after blinking stops.
        if (blinker != null) {
            blinker.stop();

            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshSpinner();
    }

    /**
     * TRACK_INFO_DIALOG is an alert built around the inflated info view, and OK or cancel clears
     * showingTrackInfo. GET_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel
     * stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

            dialog = builder.create();

            break;

        case GET_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });

            dialog = progress;

            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown. Every optional section (artist, album, year,
     * shoutcast, description) shows its heading, divider and text only when its text is non-empty.
     * For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case GET_TRACK_INFO_DIALOG:
            // With no pending item, as when a restored dialog has nothing left to fetch, its
            // removal is posted to run after this callback.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }

                    });
                }
            } else {
                final AudioItem item = pendingItem;

                // Live streams fetch server metadata by URI. A URI that last failed skips the
                // fetch and shows the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(
                            new MetadataFetchTask.ActionCallback() {

                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 (no page, unreadable page) remember the URL
                                    // in lastBadHtml, so isNewHtml skips the fetch next time.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                        });

                        infoTask = task;

                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;

                    TrackInfoListener listener =
                        new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as showTrackInfo
                                // sets it.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }

                        };

                    // Asset tracks open a descriptor from the APK assets. Example: folder "fx" and
                    // URI "boom.mp3" give "fx/boom.mp3"; a null or empty folder uses the URI
                    // alone. On IOException the fetch state is cleared and the progress dialog
                    // removed.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename :
                                    filename;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }

                                });
                            }
                        }
                    } else {
                        // Non-asset tracks have their tags read from the URI by
                        // StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;

                        task.execute(new String[] { item.uri });
                    }
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Saves the fetch state, the dialog texts and the menu flags under the keys onCreate reads.
     * The dialog scroll offset is captured from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Uses audio_main, which must supply the recycler, the music_controls stub and the ad
        // layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }
}
