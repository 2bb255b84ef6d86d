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
 * Audio337624 displays and plays a list of audio tracks using the PlaylistManager service
 * to get the items for the list, and AudioService to play the items.
 */

public class Audio337624 extends com.pelberix.soundeffects.AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private int toolbarColor;
    /**
     * -1 until onCreate picks the default from StationNames.
     */
    int stationIndex = -1;
    private String statusText;
    private static boolean requestVolumePermissions = true;
    /**
     * -1 means no ringtone request is pending; otherwise it holds the menu group 1 to 3.
     */
    private int pendingRingtoneType = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * State of the track info dialog, saved in onSaveInstanceState() and restored in onCreate().
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    // The last track address whose info could not be parsed, so it isn't requested again
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Whether to display the refresh indicator in the action bar
    private boolean refreshActive;
    // Whether to display the refresh action item
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Playlist that this activity displays. The AudioService has a playlist also, but not
     * necessarily the same one.
     */
    private Playlist playlist;
    private CacheSession playlistCallbackHolder;
    // Views for the seek bar, the elapsed and total time and the track title.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no track is pending for a ringtone request.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding tells whether binding to the service has been requested, serviceBound
     * whether it has been bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean contextMenuRingtone = true;
    private boolean contextMenuNotification = true;
    private boolean contextMenuAlarm = true;
    private boolean contextMenuShare = true;
    private boolean showShareItem = true;
    // Whether the current time is shown on the next blink.
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Gets the AudioService instance once the activity has bound to it, and syncs the
     * playlist and the controls with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                    isPlaylistPlaying()) {
                if (blinkHandler != null) {
                    // Connecting to a paused service starts the blinking at once, without waiting
                    // for a state broadcast.
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced with this one, with the start
                // position reset and auto-play off. A different non-empty playlist is left alone, so
                // playback started elsewhere goes on.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service has the same playlist, use the service's playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // On a fresh start the first track plays as soon as the service is bound, if the
                // playlist was already built and, as in refreshPlaylistView, the service is stopped
                // or paused on another playlist.
                if (refreshPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The cache data file is opened as soon as the cache service binds.
            audioCacheService.loadCache("Audio337624_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The callback holder is dropped with the cache service, since it belongs to that
            // binding.
            playlistCallbackHolder = null;
        }
    };

    /**
     * Blinks the current time when the player is paused.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The view takes the state from the flag, and then the flag flips, so each tick
                // alternates between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable() {

        /**
         * Updates the seek bar and the elapsed time to the position of the playing track, and
         * repeats every second while playing.
         */
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // -1 means the player has no position. The time then shows 0:00.
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The updater repeats only while playing, so a paused or stopped player ends the
                // loop.
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Returns a string giving a user-readable description
     * of an item.
     * @param item The AudioItem to display.
     * @return The string showing the track intelligibly.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Examples: title "Rain", artist "Kay" and year "2001" give "Rain (Kay, 2001)".
                // Only the year gives "Rain (2001)". With no album, artist or year, the title
                // stands alone. A web link then adds its address after a space.
                description = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.shareWithUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // Without a title the address is used alone. Without either, the description stays
                // empty.
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string. An empty one is returned as it
        // is, so callers fall back to the station name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Saves the requested menu group and position in the playlist and requests
     * WRITE_EXTERNAL_STORAGE permission. If that permission has already been granted,
     * it calls setAsRingtone() with the requested parameters.
     * @param menuGroup The context menu group: 1 ringtone, 2 notification, 3 alarm.
     * @param position The position in the playlist of the track to set.
     */
    private void requestRingtonePermission(int menuGroup, int position) {
        // The type and track are stored first because the answer to a permission request arrives
        // in a later callback that has only these fields to go on. -1 in either field means
        // nothing is pending.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = position;
        int access = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (access != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult()
                                        String[] permissions = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The request code is the menu group, 1 to 3.
                                        // onRequestPermissionsResult maps these same codes back to
                                        // the ringtone, notification and alarm types, so the group
                                        // numbers and the cases there must stay in step.
                                        ActivityCompat.requestPermissions(Audio337624.this,
                                                permissions,
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // No button
                                    default:
                                        // Set it back to the default so it doesn't continue
                                        // trying to set without permission.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Set it back to the default so it doesn't continue
                                // trying to set without permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Same request code rule as above: the menu group comes back as the request code
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, menuGroup);
            }
        }
        else {
            // With the permission already granted, the sound is set at once and the pending fields
            // are cleared.
            switch (menuGroup) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the track info fields from the item and the stream info, and shows the track
     * info dialog in place of the progress dialog.
     * @param item The track whose info is shown.
     * @param info Stream info, or null or TrackMetadata.empty() if there is none.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The handler was created with the activity, so the dialog work runs on that thread no
            // matter which thread called back.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The value is compared by reference with TrackMetadata.empty(), the value
                    // passed after a failed parse. That case, like null, shows no stream lines.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: an item titled "Radio One" with stream title "News" gives
                            // "Radio One", a blank line, then "News".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the line separator: online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                                lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                                lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                                lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh info dialog starts at the top; onSaveInstanceState replaces this
                    // with the real scroll offset while it shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the dialog: the fetch is over, so it is
     * no longer kept for cancelling.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Called by the track-info helpers before dialog 2 opens: new info starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: no track waits for info any more, so a recreated screen
     * does not fetch again.
     */
    void clearPendingTrackInfoItem() {
        pendingTrackItem = null;
    }

    /**
     * Sets the image and color of the shuffle indicator for the given mode.
     * @param shuffleMode The Playlist.ShuffleMode to use to set the indicator image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the activity's and the service's playlists, commits the choice
     * to shared preferences, and updates the shuffle indicator with the new setting.
     * @param shuffleMode
     * @param toastText Text to display in a toast, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist musicPlaylist = null;
        if (audioService != null) {
            musicPlaylist = audioService.getPlaylist();
        }
        if (musicPlaylist != null) {
            musicPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the
                // activity's. A playlist that already has the activity's new order is not shuffled
                // a second time.
                if (playlist == null || !musicPlaylist.hasSameOrder(playlist)) {
                    musicPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The shuffle and repeat modes live in this named preferences file under PLAYLIST_MODE and
        // REPEAT_MODE, which getShuffleMode and getRepeatMode read back. The list position and
        // player state in savePlaylistState go to the activity's own getPreferences file instead.
        SharedPreferences preferences = getSharedPreferences(
                "com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets which image should be used to indicate that the playlist is set to repeat one or all tracks.
     * @param repeatMode The Playlist.RepeatMode of the playlist.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView toolbarIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (toolbarIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    toolbarIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toolbarIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    toolbarIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    toolbarIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    toolbarIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toolbarIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    toolbarIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toolbarIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toolbarIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode of the service and the playlist, commits the choice to shared
     * preferences, and updates the repeat indicator with the new setting.
     * @param repeatMode The Playlist.RepeatMode for the playlist to repeat.
     * @param toastText Text to display in a toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a confirmation dialog with the given message.
     * @param message The content for the message to set.
     * @param okListener The listener for both the positive and the negative button.
     * @param cancelListener The listener for when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button while this playlist is playing, and the play button otherwise.
     * @param isPlaying true if the AudioService is playing audio.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows only when the service plays some other list, so exactly one of the two
        // buttons is visible.
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Says whether the track info at the given address should be requested.
     * @param htmlToParse The track address.
     * @return false if it is null or the one whose info could not be parsed last time.
     */
    private boolean isNewHtml(String htmlToParse) {
        // Only null and the single last bad address are refused, so one address that failed before
        // is fetched again once another one fails.
        if (htmlToParse == null) {
            return false;
        }
        else if (htmlToParse.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Shows the message in a toast, reusing the same toast.
     * @param messageText The message being displayed.
     */
    private void showToast(String messageText) {
        if (messageText == null || messageText.length() <= 0) {
            return;
        }
        // One toast is reused, so a new message replaces the text of the current toast instead of
        // queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * Saves the requested menu group and position in the playlist and asks the user to allow
     * writing the system settings, which is needed for changing the ringtone.
     * @param menuGroup The context menu group: 1 ringtone, 2 notification, 3 alarm.
     * @param position The track position in the playlist.
     */
    private void requestWriteSettingsPermission(int menuGroup, int position) {
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package, so the settings
                                // screen opens for it.
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No button
                            default:
                                // Set it back to the default so it doesn't continue
                                // trying to set without permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog){
                        // Set it back to the default so it doesn't continue
                        // trying to set without permission.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the total play duration given in the string.
     * @param timeText The total time of the song.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the color of the music controls. If the color is -1, the color comes from the
     * toolbar theme, if it has one. The shuffle and repeat indicators get a color derived
     * from the theme.
     * @param color The color for the controls, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int color) {
        // With -1 and no toolbar theme, themeColor keeps its earlier value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        // The shuffle and repeat indicators take the theme's indicator color for themeColor when
        // there is a toolbar theme, and themeColor itself otherwise.
        indicatorColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Starts SetRingtoneService to set the track at the given position as a ringtone,
     * notification or alarm sound, or shows a toast saying why it can't.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String sdCardState = Environment.getExternalStorageState();
        // The checks go from the device to the track: mounted storage, a playlist, a valid item,
        // not a live stream, and a phone for ringtones. Each failure shows its own toast and
        // stops.
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = null;
        if (playlist.isValidIndex(position)) {
            trackItem = playlist.getItem(position);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone. Notification and alarm sounds can be set without
        // one.
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            int messageId;
                messageId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
        // These extra names must match what SetRingtoneService reads; its result comes back as a
        // RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Sets the text of the current time view.
     * @param timeText The current time text to display.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts the playback service.
     * @param position Position in the playlist of the track to play. First track is position 0.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when the adapter has no item at that position and nothing
            // plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(position);
        }
        if (trackItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play intent starts the service with the track index. If it is not bound yet, a
            // bind is also requested, and onServiceConnected updates the controls.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
            startService(intent);
            // updateSeekBar sets the track title only while trackTitleView is null. Dropping the
            // cached view here makes the next update show the new track's now-playing text instead
            // of keeping the old title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the name for analytics events raised by this activity.
     * @return A name for the analytics event corresponding to this activity.
     */
    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Returns the display name for a ringtone type: ringtone, notification sound,
     * or alarm sound.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types have a name. Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Stores the status text and shows it in the track title view.
     * @param text Text to set for the current track.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the playlist manager service with the EXPAND action for this activity's
     * playlist resources, and shows the refresh indicator.
     */
    private void openPlaylistManager() {
        // The expander's playlist is handed over through setCurrentPlaylist before the EXPAND
        // intent starts the service. The track arrays are passed by resource id.
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337624_PlaylistManager.class);
        // Set the repeat and playlist mode based on the preferences.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio337624/playlist_815366_686137_337624";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio337624_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337624_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337624_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337624_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337624_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337624_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The indicator is hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Sets or updates the RecyclerView's adapter with the playlist, scrolls to the saved list
     * position, and on a fresh start plays the first track if the service isn't busy with
     * this playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio337624));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // On a fresh start, track 0 is played only if the service is stopped, or paused on another
        // playlist. A track of this playlist that is already playing or paused is not restarted.
        if (refreshPending && playlist != null && audioService != null) {
            boolean hasAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !hasAudioServicePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Returns the repeat mode stored in the preferences, or else that of the playlist or
     * the service, defaulting to OFF.
     * @return Value for the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences(
                "com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String stringValue = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant, so renaming a constant affects stored values. With preferences present,
            // the OFF default makes the result non-null. The fallbacks below are used only when
            // there are no preferences.
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode stored in the preferences, or else that of the playlist or
     * the service, defaulting to SEQUENTIAL.
     *
     * @return Value for the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences(
                "com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String stringValue = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as for the repeat mode: the stored name must be a ShuffleMode constant,
            // and with preferences present the SEQUENTIAL default means the fallbacks below are
            // not reached.
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;
    }

    /**
     * Saves the position of the first completely visible item in the recycler view, and the
     * player state and current track of the playlist.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no item is completely visible, for example with an empty
        // list. In that case position 0 is stored.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        // This is the activity's own preferences file, not the one holding the shuffle and repeat
        // modes. refreshPlaylistView reads listIndex back from it.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state name and current index are stored only when a playlist
                    // exists. Without one, only listIndex is written.
                    editor.putString("playerState", playlist.playerState.name());
                    int activeTrackPosition = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", activeTrackPosition);
                }
                editor.commit();
            }
        }
    }

    /**
     * @return True if the AudioService's playlist is the one displayed in this activity.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns whether the app may write system settings, which is needed to set the ringtone.
     * @return True if Settings.System.canWrite() is true, or if the version is below API 23.
     */
    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns false if the device reports that it has no phone, true otherwise.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
        if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Shows the refresh indicator on the refresh menu item, or remembers to show it once the
     * menu item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActive = false;
        }
        else {
            // true means the indicator is wanted but the menu item doesn't exist yet.
            // onCreateOptionsMenu calls this again once it has found the item.
            refreshActive = true;
        }
    }

    /**
     * Removes the refresh indicator from the refresh menu item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a later onCreateOptionsMenu doesn't bring the indicator back.
        refreshActive = false;
    }

    /**
     * Updates the seek bar, the times and the play/pause buttons to the service's player when
     * it plays this activity's playlist, and disables the seek bar otherwise.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The bar is disabled while the service plays another playlist or none, so touches can't
        // seek a player this list doesn't own.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when the cached view was dropped, by
            // playTrack or onStop. Otherwise it is left to the NOW_PLAYING_TEXT_CHANGED and
            // STATE_CHANGED broadcasts.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            String positionString;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                positionString = TimeFormatter.format(currentPosition);
            }
            else {
                seekBar.setProgress(0);
                positionString = "0:00";
            }
            setCurrentTimeText(positionString);
            int totalDuration = audioService.getDuration();
            String totalTimeString;
            if (totalDuration != -1) {
                totalTimeString = TimeFormatter.format(totalDuration);
            }
            else {
                totalTimeString = "0:00";
            }
            setTotalTimeText(totalTimeString);
            if (audioService.isPlaying()) {
                // The updater reposts itself every 1000 ms until the service stops playing.
                // Pausing ends the loop, and the next Playing broadcast starts it again through
                // updateSeekBar.
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // The listener is set again on every call, replacing the one from the previous call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch) {
                // Only user drags seek. Progress set in code, by the updater or by broadcasts,
                // also arrives here with fromTouch false and is ignored.
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progressValue);
                        }
                        // The time text follows the drag even when nothing is sought.
                        setCurrentTimeText(TimeFormatter.format(progressValue));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager service to save the playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.SAVE", null,
                this, Audio337624_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                "Audio337624_playlist.json");
        // The playlist to save is handed over through setCurrentPlaylist before the SAVE intent.
        Audio337624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a new playlist to the service, keeping the current track in step with the track
     * that the service's player has.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist musicPlaylist = audioService.getPlaylist();
            if (musicPlaylist != null) {
                Playlist.sync();
                if (!musicPlaylist.isEquivalentTo(playlist)) {
                    // A service that plays a different playlist keeps it. This return also skips
                    // the setPlaylist call below.
                    if (!musicPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's current index no longer points at the item its player
                    // has, the position is looked up again in the new playlist. The lookup tries
                    // the item first, then its address. -1 means the track is not in the new list,
                    // and then the new list's index is left as it was.
                    int currentPosition = musicPlaylist.getCurrentIndex();
                    if (currentPosition == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentPosition = newPlaylist.indexOf(currentTrackItem);
                            if (currentPosition == -1) {
                                // Match the address instead.
                                currentPosition = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The new playlist takes the service's player state, so code that reads
                // playlist.playerState sees what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // This is reached with a playlist that is the same as the service's, or when the
            // service has none.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called when the user selects a track from the list, which then plays that track.
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the items of the context menu for the track at the given position: track info,
     * ringtone, notification sound, alarm sound and share.
     * @param menu
     * @param listPosition
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        // An invalid position gives an empty menu, so no command can get a position outside the
        // playlist.
        if (playlist == null || !playlist.isValidIndex(listPosition)) {
            return;
        }
        AudioItem trackItem = playlist.getItem(listPosition);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            // The track info item is offered only when there is an item to show.
            menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item is offered only on devices with a phone. Notification and alarm sounds
        // are offered on any device.
        if (contextMenuRingtone && isPhoneCapable()) {
            menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (contextMenuNotification) {
            menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (contextMenuAlarm) {
            menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextMenuShare) {
            menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337624_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the result of the request to write system settings, and continues setting the
     * ringtone if one was pending.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code passed to startActivityForResult in
        // requestWriteSettingsPermission. Once writing settings is allowed, the pending request
        // goes on to the storage permission step, which sets the sound at once if that is granted
        // too. If it is still not allowed, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a click for any controls in this activity that can be clicked.
     * @param v The View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play sends the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // If the shuffle mode is sequential (meaning no shuffle) then set shuffle
            // mode and otherwise set sequential mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            }
            else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode: off, one track, all tracks.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastText;
            Playlist.RepeatMode nextMode;
            switch (repeatMode) {
                case OFF:
                    toastText = getString(R.string.repeating_current_song);
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextMode, toastText);
                    break;
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextMode, toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    nextMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextMode, toastText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the items of the track context menu. The group id tells the command, the item id
     * the position of the track in the playlist.
     * @param item The MenuItem that was selected from the context menu.
     * @return true if the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. -1 has no track and goes
        // to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11
        // download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop,
        // 18 rewind, 19 delete cached file.
        switch (groupId) {
            case 1:
                if (contextMenuRingtone) {
                    // Setting a sound needs both permissions: writing system settings is asked
                    // first, and the storage permission follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (contextMenuNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (contextMenuAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (contextMenuShare) {
                    Intent intent = null;
                    int messageId;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String description = describeItem(trackItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Show the track info for this.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null &&
                            trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The third argument matches the AUTOPLAY extra of the intent used
                            // when the cache service isn't bound: true here and false for group
                            // 12.
                            audioCacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            // When the cache service isn't bound, the request goes to it by intent
                            // instead. The action and extra names must match what
                            // AudioCacheService handles.
                            Intent intent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null &&
                            trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only on the current item of the playlist the service is
                    // playing. For any other row they do nothing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                    if (trackIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Rewinding resets the player and the cache's saved position to 0. A track
                        // that isn't playing has only its saved position reset.
                        int seekPosition = 0;
                        audioService.seekTo(seekPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch without acting still report the item as handled.
        return true;
    }

    /**
     * Creates the music controls and the list, restores the saved state, and loads the
     * playlist or builds it from the resources.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337624_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // With NO_ID the inflated view keeps the id given in its own layout rather than taking
            // the stub's.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonWidget = (ImageButton)findViewById(R.id.prev);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton)findViewById(R.id.next);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }
        buttonWidget = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonWidget != null) {
            buttonWidget.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // audio_main must contain R.id.recycler; the following calls use it without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station was picked yet. The default from StationNames is used for the share
        // text fallback.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // Whether the track info dialog was showing or its info was being fetched.
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling of LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                setTrackTitleText(statusText);
            }
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // refreshPending is true only on a fresh start, not after recreation with saved state. It
        // is consumed by whichever of onServiceConnected and refreshPlaylistView first has both a
        // playlist and a bound service. It is then cleared, so the first track is started at most
        // once.
        refreshPending = (savedInstanceState == null);

        // While the playlist manager is already loading or expanding, no new request is sent and
        // its broadcast is awaited. Expandability is worked out only on a fresh start, since
        // otherwise it was restored from the saved state.
        if (Audio337624_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337624_track_types,
                        R.array.Audio337624_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio337624_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337624_track_types,
                    R.array.Audio337624_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxCacheAge;
                // A saved playlist of any age is used while track info is shown or fetched;
                // otherwise it may be one day old.
                if (trackInfoPending) {
                    maxCacheAge = 0L;
                }
                else {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                    maxCacheAge = 86400000L;
                }
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337624.PlaylistManager.action.LOAD", null,
                        this, Audio337624_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        "Audio337624_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxCacheAge);
                startService(intent);
            }
            else {
                // A playlist that can't be expanded is built from the resource arrays right away,
                // with no service or broadcast involved.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio337624/playlist_815366_686137_337624";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio337624_track_files,
                        R.array.Audio337624_track_titles,
                        R.array.Audio337624_track_descriptions,
                        R.array.Audio337624_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // This way either the hardware volume control buttons or the user interface sets it.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Get the display rotation so we know when it changes
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady passes one.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared on the button and on cancel, so
                                // onSaveInstanceState stops restoring the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            case 3:
                // Progress dialog while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the track, so
                        // no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Otherwise it is removed and
        // refreshMenuItem cleared, so showing and hiding the indicator no longer touch the menu.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                showRefreshAction();
            }
        }
        else {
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

    /**
     * Cancels a running track info task and drops the references to the track and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so its callbacks don't show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the selected items in the options menu.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // keep true means the item was handled here and super never sees it. The shuffle items
        // leave it false, so super is also offered them.
        boolean keep = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                keep = true;
            break;

            case R.id.refresh:
                savePlaylistState();
                openPlaylistManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                keep = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                keep = true;
                break;

            case R.id.share:
                String description = "";
                // The share text prefers the service's now-playing text, unless that is the
                // no-track string, and adds the address of a web link. Without a prepared player,
                // the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String titleStatusText = audioService.getNowPlayingText();
                    if (titleStatusText != null && titleStatusText.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!titleStatusText.equals(noTrackText)) {
                            description += getString(R.string.listening_to, titleStatusText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int activeTrackPosition = playlist.getCurrentIndex();
                    if (activeTrackPosition != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                // Nothing to describe falls back to the station name picked by stationIndex.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                keep = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    keep = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    keep = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    keep = true;
                }
                break;

            default:
                break;
        }
        if (!keep) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled in unless the dialog is meant to show and its view was
                // inflated in onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the restored text has been
                            // laid out; an immediate scroll would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // This runs each time the progress dialog is prepared, with the track held in
                // pendingTrackItem. When that is null there is nothing to fetch, so the progress
                // dialog is removed on the next turn of the handler, with a toast saying so.
                if (pendingTrackItem != null) {
                    final AudioItem track = pendingTrackItem;
                    if (track.type.isLiveStream()) {
                        // An address whose info could not be parsed before goes straight to the
                        // dialog with no stream info, without another request.
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            Audio337624MetadataResultListener infoListener = new Audio337624MetadataResultListener(this, track);
                            MetadataFetchTask strm = new MetadataFetchTask(infoListener);
                            trackInfoTask = strm;
                            strm.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = track;
                        Audio337624TrackInfoLoadedListener infoListener = new Audio337624TrackInfoLoadedListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask strm = new AssetInfoTask(infoListener);
                            trackInfoTask = strm;
                            try {
                                String fileName = track.uri;
                                // Asset tracks sit under the playlist folder when there is one.
                                // For example, folder "sounds" and uri "bell.mp3" open
                                // "sounds/bell.mp3", and an empty folder opens "bell.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                strm.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio337624ShowTrackInfoRunnable(this, track));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask strm = new StreamMetadataTask(infoListener);
                            trackInfoTask = strm;
                            strm.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio337624TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked submenu item follows the stored mode, SEQUENTIAL checking off and
                // anything else on.
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Responds to the WRITE_EXTERNAL_STORAGE permission request, whose request code is the
     * context menu group, by setting the pending track as ringtone, notification or alarm sound.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults A possibly empty list giving the results of the requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        int granted = PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == granted) {
                    // Set the ringtone for the track.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == granted) {
                    // Set the notification sound for the track.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == granted) {
                    // Set the alarm for the track.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The callback has been handled, so clear the pending request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     *
     * @param savedInstanceState The state, which is read in onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved so the fetch can start again after recreation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise the last known
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService, registers the broadcast receivers and updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still pending. Both flags are
        // cleared again in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through audioCacheServiceConnection, which opens this
        // activity's cache data file.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this,
                    AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and cleared in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.broadcast.STATE_CHANGED");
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio337624_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next updateSeekBar looks them up again and refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;
        // The blinking stops with the screen; onServiceConnected starts it again after the next
        // onStart if the service is still paused on this playlist.
        if (blinkHandler != null) {
            blinkHandler.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    /**
     * Sets the background of the music controls to the toolbar swatch color and applies the
     * control color.
     * @param swatchColor The color of the swatch, or -1 if none.
     * @param controlColor The color for the controls, or -1 to take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        // -1 means no swatch, and the controls keep their background. The control color is applied
        // in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Calls setContentView, passing it the resource ID for the Activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. It takes the loaded or expanded playlist
     * from Audio337624_PlaylistManager.getCurrentPlaylist and applies the stored shuffle and
     * repeat modes to it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should get the new playlist: it has none or the same one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // updateService above is worked out before playlist is replaced on the next lines.
                // It compares the service's playlist with the playlist shown until now, not with
                // the loaded one. Moving it below the assignment would change which service gets
                // the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio337624_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the playlist file with the stored
                    // modes applied.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // After a load, a paused player of this playlist starts the blinking of the
                    // current time.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built again from the resource arrays
                // by expanding it.
                openPlaylistManager();
            }
            else if ("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the service should get the new playlist: it has none or the same one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // As for PLAYLIST_LOADED, updateService is worked out before playlist is replaced,
                // so it describes the service's relation to the playlist shown until now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio337624_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelberix.soundeffects.Audio337624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise. A
                // missing extra is ignored above.
                PlaylistStatus expandStatus = PlaylistStatus.valueOf(statusString);
                switch (expandStatus) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Only an expanding error ends the refresh indicator that
                        // openPlaylistManager showed.
                        hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A BroadcastReceiver for AudioCacheService events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the AudioService broadcasts about state, position, now-playing text and errors,
     * and updates the controls while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts sent while the service plays another playlist, or none, are ignored
            // entirely, so this list's controls are left as they were.
            if (!isPlaylistPlaying()) {
                return;
            }
            String text;
            RecyclerView.Adapter adapter;
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                // Stop blinking and show the time
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                // Stop blinking and show the time
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared, unless it already says there is no
                        // track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                // Stop blinking and show the time
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is rebound after every state change, so rows are drawn with the new
                // player state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, the title is cleared unless it says there is no track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    // A missing or empty text shows the no-track string.
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            }
            else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Brings the cache states of the playlist's tracks in line with the player and the cached
     * files, and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(updated);
            }
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            AudioItem currentItem;
            boolean activityIsCurrent;
            if (activity.audioService != null) {
                activityIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (activityIsCurrent) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        return new Boolean(updated);
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);
                    // Only tracks that already have a cache entry have their marks corrected. The
                    // current-track block below runs for every track.
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A cached item keeps its mark only while caching is enabled and its
                        // file exists.
                        if (cacheItem.cached) {
                            boolean exists = cachingEnabled &&
                                    activity.audioCacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    new File(activity.audioCacheService.getCacheFilePath(uri)).exists();
                            if (!exists) {
                                activity.audioCacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                        CacheItem.CacheState state;
                        state = cacheItem.state;
                        // With auto download on, queued entries are downloaded without autoplay.
                        // Live streams and non-cacheable items are skipped.
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // Stop it if it isn't the current item of the playing playlist.
                            if (!activityIsCurrent || !isCurrentItem) {
                                activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The current track of the playing playlist is marked on every run: STREAMING
                    // or PLAYING while the player plays, PAUSED while it is paused.
                    if (activityIsCurrent && isCurrentItem) {
                        AudioService service = activity.audioService;
                        if (service.isPlaying()) {
                            if (service.isStreaming()) {
                                activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        }
                        else if (service.isPaused()) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Without a bound player only the cached marks are checked; play states are left
                // as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        return new Boolean(updated);
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            // See the other case for the explanation of the exists calculation.
                            boolean exists = cachingEnabled &&
                                    activity.audioCacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    new File(activity.audioCacheService.getCacheFilePath(uri)).exists();
                            if (!exists) {
                                activity.audioCacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean updated = (Boolean)results;

            // A cancelled task, as in onStop, does not refresh the list. A run that changed
            // nothing does not refresh it either.
            boolean finished = !isCancelled();
            if (finished && updated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
