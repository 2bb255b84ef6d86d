/*
 * Runs the sound effects list screen: a RecyclerView of tracks, a control bar, a track info dialog
 * and a per-track context menu for ringtones, sharing and the download cache. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio337662_PlaylistManager,
 * which answers through broadcasts. Playback happens in a bound AudioService that is driven by
 * startService intents and reports back through state, position and text broadcasts. onCreate
 * builds or requests the list, onStart binds both services and registers the receivers, and onStop
 * saves the list, unbinds and unregisters. The shared fields playlist, audioService and
 * startupPending decide when the first track starts.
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

public class Audio337662
extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * The adapter lives here and is created in refreshPlaylistAdapter. onCreate assigns it before
     * any click, broadcast or connection callback reads getAdapter() from it.
     */
    protected RecyclerView playlistView;
    /**
     * Restores the saved scroll row in refreshPlaylistAdapter and supplies the first fully visible
     * row to savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null from
     * creation until the first bind completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. It keeps
     * onStart and playTrack from binding a second time.
     */
    private boolean serviceBound;

    /**
     * Set when cacheConnection connects. Context menu groups 11 to 19 use it directly when present
     * and otherwise fall back to intents that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, and cleared
     * on disconnect or in onStop. It guards against a double bind and a double unbind.
     */
    private boolean cacheBound;
    /**
     * Only ever cleared, in cacheConnection.onServiceDisconnected.
     */
    private CacheSession cacheObserver;

    /**
     * Cancelled and dropped in onStop, so a sync that is still running stops at its next
     * isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track list is loaded, expanded and saved through the playlist manager service,
     * and false when it is built synchronously in onCreate. It is kept across recreation in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED. After onServiceConnected it may be the
     * very instance the service holds, so cursor and order changes then affect playback too.
     */
    private Playlist playlist;
    /**
     * Holds the pending ringtone operation (1 ringtone, 2 notification, 3 alarm) while a
     * permission dialog or the system settings screen is open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the pending operation applies to. -1 means none, and onActivityResult
     * resumes only when both this and the request code differ from -1.
     */
    private int pendingItemIndex = -1;
    /**
     * True only on a fresh launch with no saved state. The first code path that sees both a
     * playlist and a bound service may play track 0 and clears it.
     */
    private boolean startupPending;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop. The null test keeps a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingConfig;

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Null whenever the refresh item was removed from the menu. startRefreshSpinner and
     * stopRefreshSpinner test it before acting.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the message on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    private static boolean sInitialized = true;

    private boolean bindingInProgress = false; // used to prevent onStart from
                                               // binding twice

    private static ActivityHelper sThemeHelper = new ActivityHelper();
    /**
     * These five flags gate the context menu entries and the share action. They start true and
     * this class never changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinkTimer runnable so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity.
     * Dialog changes are posted here from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance state and compared with R.string.no_track to decide when the title should be
     * blanked.
     */
    private String statusText;

    /**
     * Looked up again on every updateSeekBar and set to null in onStop. seekUpdater and the
     * position broadcasts do nothing while it is null.
     */
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Passed to StationNames for the default share text. -1 means unset, and onCreate replaces it
     * with StationNames.getDefaultId.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Both colours are replaced by applyThemeColors during onCreate and whenever a toolbar swatch
     * arrives.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Scroll offset of the description inside the track info dialog. It is saved from the live
     * view in onSaveInstanceState and re-applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by dialog 2. They are filled before showDialog(2)
     * and saved and restored across recreation, so the dialog can be rebuilt without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean trackInfoShowing;
    /**
     * The fetch that is running, if any. It is cancelled by cancelling the progress dialog and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is written before showDialog(3), read in
     * onPrepareDialog, and saved as a parcelable so a recreated activity restarts the request.
     */
    AudioItem pendingItem;
    /**
     * URL whose last metadata fetch ended with error code -3 or -1. It is written from the
     * MetadataFetchTask error callback and read by hasNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog looks up its children, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Builds share text wrapped in R.string.listening_to. Title "Rain" with artist "Ann" and year
     * "1999" gives "Rain (Ann, 1999)". Shareable items get a space and their uri appended. Without
     * a title the uri alone is used; with neither, "" is returned.
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item, or an item with neither title nor uri, reaches the final
        // check with length 0 and returns "".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                boolean artistExists = artist != null && artist.length() > 0;
                String album = item.album;
                boolean albumExists = album != null && album.length() > 0;
                String year = item.year;
                boolean yearExists = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album and year is
                // non-empty. Title "Bell" with only album "Sounds" gives "Bell (Sounds)", and with
                // only year "2001" it gives "Bell (2001)".
                if (artistExists || albumExists || yearExists) {
                    text += " (";

                    if (artistExists) {
                        text += artist;

                        if (albumExists) {
                            text += ", " + album;
                        }
                        if (yearExists) {
                            text += ", " + year;
                        }
                    }
                    else if (albumExists) {
                        text += album;
                        if (yearExists) {
                            text += ", " + year;
                        }
                    }
                    else if (yearExists) {
                        text += year;
                    }
                    text += ")";
                }
                // Only titled items reach this test. For untitled items the uri is used in place
                // of the title whatever shareWithUri returns.
                if (item.shareWithUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
             }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped only when non-empty, so callers test for length 0 and substitute the
        // station name themselves.
        String nowPlayingText = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return nowPlayingText;
    }

    /**
     * Stores the operation and index before anything else. Both the rationale dialog and
     * onRequestPermissionsResult finish the job from these fields, and the operation number is
     * reused as the permission request code.
     */
    private void setRingtoneWithPermission(int operation, final int whichItem) {
        pendingRequestCode = operation;
        pendingItemIndex = whichItem;
        // Setting a sound first needs storage write access. canWriteSettings has already been
        // checked by the caller or by onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // An explanation is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this one listener to both buttons, so
                                // which tells them apart. Only the positive button keeps the
                                // pending fields, for onRequestPermissionsResult to use.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337662.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation
                );
            }
        }
        else {
            // permission has been granted
            switch (operation) {
                // Any other operation value sets nothing, but the pending fields below are still
                // cleared.
                case 1:
                    setAsRingtoneType(whichItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(whichItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(whichItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work was started synchronously, so no callback needs these values any more.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Builds dialog text for a live stream from its server metadata. Artist, album and year are
     * blanked because the stream reports only stream-wide figures.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

        final String status;

        // Null or the empty metadata leaves the plain item title and an empty status, so
        // onPrepareDialog hides the statistics section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String nl = System.getProperty("line.separator");
            // A current song title is placed under the item title after a blank line. Item "Radio"
            // with song "Tune" gives "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online string and 0 selects offline. The listener,
            // peak, maximum and bitrate lines follow, one per line.
            final int resID = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            status = getString(resID) + nl +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's result callback. The task and pending item are dropped at
     * once, and the dialog switch is posted to the handler.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 first closes the progress spinner. The fields are filled
                    // before showDialog(2) because onPrepareDialog reads them while the dialog
                    // opens, and scroll is reset to the top for the new item.
                    removeDialog(3);
                    fillTrackInfo(finalItem, finalMetadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Gives a newly loaded list to the service while keeping the service's current track. If the
     * service holds a list that is neither equivalent to the field nor the same as the argument,
     * it returns without changing the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list is equivalent to the activity's list, the index remapping
                // is skipped and only the player state and hand-over below run.
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Make sure the current item is updated to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept when the new list has the service's current item
                    // at that same index. Otherwise the item is looked up by identity and then by
                    // uri; an item that moved from position 2 to 5 gives 5.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            currentIndex = playlist.indexOf(newItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own cursor
                    // untouched.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's state so that savePlaybackState stores what the
                // player is really doing.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever the service and the list exist and the early return was not taken,
            // even if the service had no list before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL is dim and SHUFFLE is highlighted. The SHUFFLE case
     * keeps whatever drawable is already set and only changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SRC_IN tinting keeps the icon's shape and replaces its colour, so one black drawable
            // serves both states.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity list, the service's list, the indicator and the
     * stored preference. The preference is what loadShuffleMode returns, so the toolbar toggle and
     * the options menu read it rather than the list field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list is updated separately because it can be a different instance from the
        // activity's list.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // After onServiceConnected the activity may hold the service's own list instance. In
            // that case hasSameOrder holds and the service list is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE in the shared preference file, and
        // commit writes it before the method returns.
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints and picks the repeat icon: OFF gets the plain icon dimmed, ONE_TRACK the repeat-one
     * icon highlighted, and ALL_TRACKS the plain icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first through its own setter. The list field, indicator and REPEAT_MODE
     * preference follow, and the preference is what the next toggle reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel dialog where both buttons call okListener. cancelListener handles back
     * and outside taps, so every way of leaving the dialog reaches one of the two listeners.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's list; playback of another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The buttons are looked up lazily because they live in the layout inflated from the
        // ViewStub in onCreate.
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isCurrentPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isCurrentPlaylist) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL gives false, so
     * dialog 3 falls back to empty metadata without fetching.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String formattedMessage) {
        if (formattedMessage != null && formattedMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(formattedMessage);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen where the user allows this app to change system settings, after a
     * confirm dialog. Request code 50 brings the result to onActivityResult, which resumes from
     * the stored pending fields.
     */
    private void requestWriteSettingsPermission(final int operation, final int item) {
        pendingRequestCode = operation;
        pendingItemIndex = item;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative and any other button clear the pending operation. Only the
                        // positive button leaves it for onActivityResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1) for a row that is
     * no longer bound.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the playlist index.
     * onContextItemSelected switches on the group and uses the item id as the row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow. It is added only when the row resolves to an
                // item; otherwise the header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs isNonCellularDevice to return true.
            // Notification, alarm and share depend only on their flags.
            if (ringtoneMenuEnabled) {
                if (isNonCellularDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio337662_activity_title);
        return title;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If permission is now granted and an
     * operation is pending, setRingtoneWithPermission continues and may still ask for storage
     * access; otherwise the pending operation is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks are dispatched by view id. Play, pause and stop go to the service as
     * startService intents, while prev and next only move the local cursor when the service is not
     * holding this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // With no playlist the service is asked for track 0. Otherwise it gets the
                    // list's current cursor, which prev and next may have moved while idle.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this list, the service moves to the previous track.
                // Otherwise only the list cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from the stored preference, not from the list field, so it
                // stays correct even before any playlist exists.
                Playlist.ShuffleMode playlistMode = loadShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Without
            // write-settings access the settings screen is requested first, and the item is
            // consumed even while that dialog is open.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuId);
                        if (item != null) {
                            String nowPlayingText = describeItem(item);
                            // An empty description, from an item without title or uri, is replaced
                            // by the station name for themeColor.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads and plays. It uses the bound cache service when present,
            // otherwise it starts AudioCacheService with the DOWNLOAD action and FROM_URI and
            // AUTOPLAY extras. Live streams and items that cannot be cached are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null && item.isCacheable()) {
                        if (item.type.isLiveStream()) {
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.pelberix.soundeffects.extra.FROM_URI", item.uri
                            );
                            intent.putExtra(
                                    "com.pelberix.soundeffects.extra.AUTOPLAY", true
                            );
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Group 12 is the same download with autoplay off. The inner breaks end the switch
            // right after the request is sent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        if (item.isCacheable()) {
                            if (item.type.isLiveStream()) {
                                break;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent(
                                    "com.pelberix.soundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.pelberix.soundeffects.extra.FROM_URI", item.uri
                            );
                            intent.putExtra(
                                    "com.pelberix.soundeffects.extra.AUTOPLAY", false
                            );
                            startService(intent);
                            break;
                        }

                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; there is no intent
            // fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the row, as a tap would.
            case 14:
            case 15:
                playTrack(menuId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the service holds this list and the row is its current
            // track. startPosition is reset and autoplay switched off before the pause intent is
            // sent.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canPlay =
                            playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuId);
                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                        break;
                    }
                }
                break;
            // Group 17 applies the same check as group 16 and sends stop instead.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canStop =
                            playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuId);
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                        break;
                    }
                }
                break;
            // Group 18 rewinds. The current track of the list the service is playing is sought to
            // 0 in the player, and the cached resume position for the row's uri is set to 0
            // whenever the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canReset =
                            playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(menuId);
                    boolean refreshMenu = false;
                    if (canReset) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(menuId);
                            audioCacheService.setPosition(fromUri, 0);
                        }
                        refreshMenu = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(menuId);
                            audioCacheService.setPosition(fromUri, 0);
                            refreshMenu = true;
                        }
                    }
                    // Rows are redrawn only when something was reset, so the shown position or
                    // state matches the cache.
                    if (refreshMenu) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                            break;
                        }
                        Intent intent = new Intent(
                                "com.pelberix.soundeffects.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.pelberix.soundeffects.extra.FROM_URI", item.uri
                        );
                        startService(intent);
                        break;
                    }
                }
                break;
            // Group 6 stores the item and opens progress dialog 3. Its onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group that ends with break reports the item as handled, even when nothing was
        // done, such as a null item.
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio337662_activity_title);

        // The control bar is inflated from the stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated view keep the id its own layout gives it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity, and onClick tells them apart by view id. Missing
        // views are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler must exist in audio_main. Fixed size lets RecyclerView skip relayout when
        // item content changes.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Only an unset (-1) theme colour is filled with the default station id.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        boolean needInfoRequest = false;

        // Restores the dialog and status state written by onSaveInstanceState. The keys must match
        // those written there exactly.
        if (icicle != null) {
            trackInfoShowing = icicle.getBoolean("ShowingTrackInfo");
            // Any restored dialog or pending fetch sets needInfoRequest, which drops the
            // playlist's allowed age to 0 below.
            needInfoRequest = trackInfoShowing;

            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needInfoRequest = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed to the title view at once, so the bar does not
            // show an empty title until the service reports.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state may start track 0 automatically;
        // refreshPlaylistAdapter or onServiceConnected consume the flag.
        startupPending = icicle == null;

        // A new request is made only when the manager is not already loading, which avoids a
        // duplicate LOAD when an activity is recreated mid-load.
        if (!Audio337662_PlaylistManager.isLoading(this)) {
            // The list is expandable or fixed depending on the track type and file arrays.
            // Expandable lists are loaded from PLAYLIST_FILENAME by the manager and arrive as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio337662_track_types,
                    R.array.Audio337662_track_files
            );
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 24 hours unless track info is being restored
                long maxAge = !trackInfoShowing && !needInfoRequest ? 86400000L : 0L;
                // maxAge travels as MAX_AGE_MILLISECS. With 86400000 a saved file up to 24 hours
                // old may be reused; with 0 the manager is given no allowed age.
                Intent intent = new Intent(
                        "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio337662_PlaylistManager.class
                );
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            }
            else {
                // Fixed lists are built synchronously from the resource arrays, with shuffle and
                // repeat taken from preferences. The list id is the same one expandPlaylist
                // uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio337662/playlist_815366_686137_337662";
                // The four resource arrays give file, title, description and type for each row.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio337662_track_files,
                        R.array.Audio337662_track_titles,
                        R.array.Audio337662_track_descriptions,
                        R.array.Audio337662_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                resourceBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                resourceBuilder.repeatMode = repeatMode;
                String className = getClass().getName();
                resourceBuilder.activityClassName = className;
                playlist = resourceBuilder.build();
                // audioService is still null here because binding only starts in onStart, so the
                // automatic start waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only for a fresh launch; a
            // recreated activity keeps its restored values. The spinner restarts if an expansion
            // is running.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio337662_track_types,
                        R.array.Audio337662_track_files
                );
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio337662_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View view = this.findViewById(R.id.contentAdLayout);

        AdManager.loadAds();

        // The rotation is read once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the progress spinner shown while info is
     * fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
            // read it after the dialog has been created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder.setCancelable(true).setView(trackInfoView);
            // OK and cancel both clear trackInfoShowing, so a later recreation does not reopen the
            // dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    trackInfoShowing = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    trackInfoShowing = false;
                }
            });
            return builder.create();
        } else
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and forgets the pending item, so no info
            // dialog opens later.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        }
        else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when enabled. The refresh item is kept only for expandable
     * lists and stored for the spinner helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item has
            // been found.
            if (progressPending) {
                startRefreshSpinner();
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
        View view = this.findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * The running fetch is cancelled and the service reference dropped, so later callbacks find no
     * service to drive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Items that leave handled false fall back to the superclass, including both shuffle items
     * even though they already changed the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves scroll and player state, then rebuilds the list from resources
            // through the manager.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists, and then count as handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's track when it has one, then from the list's
            // current item, and finally from the station name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. A shareable item's uri
                    // is still appended after it.
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(
                                    R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = describeItem(currentItem);
                }
                // The station-name fallback also covers a service track with no usable text and no
                // uri.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Scroll position, player state and current index are saved each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 has a heading, divider and text. A non-empty field shows all
        // three and an empty one hides all three, so the dialog never shows blank sections.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {

                // Title

                TextView titleText = trackInfoView.findViewById(
                        R.id.title_text
                );
                // An empty or missing title shows the track_has_no_title string instead.
                if (titleText != null) {
                    final String value =
                            trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(value);
                }

                // Artist

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stats

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView statsText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (statsText != null) {
                        statsText.setText(trackInfoShoutcast);
                        statsText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (statsText != null) {
                        statsText.setVisibility(View.GONE);
                    }
                }

                // Description

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable because the text has
                        // not been laid out yet, and scrolling earlier would be limited to the old
                        // content height.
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
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Without a pending item there is nothing to fetch, so the spinner is removed in a
            // posted runnable after preparation returns.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams use the server metadata fetch. Any other item reads tags from the
                // audio file, either as an asset or by uri.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A URL that failed before gets no new request; the dialog opens at once with
                    // empty metadata.
                    if (hasNewHtml(url)) {
                        pendingItem = item;

                        final MetadataFetchTask.ActionCallback listener = new MetadataFetchTask.ActionCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                // Success and failure both end in the track info dialog: after a
                                // failure the result is the empty metadata.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 (no page, unreadable page) remember the URL in
                                // lastBadHtml, so hasNewHtml skips the fetch next time.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // The task is stored so that cancelling the spinner or onDestroy can stop
                        // it.
                        MetadataFetchTask task =
                                new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    }
                    else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                }
                else {
                    pendingItem = item;
                    final AudioItem finalItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Runs on the main thread. The file's tags fill artist, album and year
                            // (blank without tags); the rest is set as showTrackInfo sets it.
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = finalItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = finalItem.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened relative to the playlist's folder when one is set.
                    // Folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3".
                    if (item.isAsset()) {
                        // Assets are read through a file descriptor opened here. The task receives
                        // the descriptor, not the name.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            boolean hasAudioFolder = audioFolder != null && !"".equals(audioFolder);
                            if (hasAudioFolder) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the flow quietly: the task and
                            // item are dropped and the spinner is removed, with no info dialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;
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
                    else {
                        // Non-asset files are read by uri in StreamMetadataTask, and the same
                        // listener fills the dialog.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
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
     * The radio items in both submenus are checked from the stored preferences, which is where the
     * toggle buttons also read the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int operation,
            String permissions[],
            int[] grantResults
    ) {
        // The request code is the operation number given to requestPermissions. On a grant, the
        // index saved before the request selects the item; a denial does nothing.
        switch (operation) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(operation, permissions, grantResults);
                break;
        }

        // Pending fields are cleared for every result, including ones forwarded to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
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

    /**
     * Marks that the activity is being kept for a configuration change. onPause resets the flag
     * afterwards.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the pending item lets the recreated activity count a fetch as still needed.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is saved and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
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

        // The spinner and refresh flags are saved so that a recreated menu shows the same refresh
        // state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the seek bar; while no
     * service is bound, updateSeekBar leaves the bar disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stays set until onStop, so repeated onStart calls before the
        // connection arrives do not bind again.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(
                    "com.pelberix.soundeffects.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(
                    intent, playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, so onStop unbinds only a
            // connection that exists.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, text, position, track and error broadcasts, and
        // filters out any that do not concern this list.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, which disables the bar until onServiceConnected calls
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Audio337662_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too. bindingInProgress is cleared together with the unbind, so
        // the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unbinding the cache service drops the connection, and a later onStart binds it again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The receivers are unregistered and nulled so that onStart creates and registers new
        // ones.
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
        // Cached views are dropped, so the next updateSeekBar or playTrack looks them up again and
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        // Stopping the blink leaves the time text visible in case it was stopped in its hidden
        // phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshSpinner();
    }

    /**
     * -1 means the swatch gave no toolbar colour, and the control bar background is left
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolBarColor, int statusBarColor) {
        if (toolBarColor != -1) {
            toolbarColor = toolBarColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    /**
     * Colours the control bar. Play, pause, prev, next, title and both times get highlightColor;
     * shuffle and repeat get dimColor until their indicator methods retint them.
     */
    private void applyThemeColors(int color) {
        // With -1 the highlight comes from the text colour of the toolbar theme; if that theme
        // cannot be resolved, the previous highlightColor stays.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(toolbarTheme);
                highlightColor = color;
            }
        }
        else {
            highlightColor = color;
        }

        // dimColor defaults to the highlight and is replaced by the theme's inactive variant of it
        // when the toolbar theme resolves.
        dimColor = highlightColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            dimColor = ThemeUtils.getInactiveColor(toolbarTheme, highlightColor);
        }

        ImageView viewPlay = (ImageView) findViewById(R.id.play);
        if (viewPlay != null) {
            viewPlay.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView viewPause = (ImageView) findViewById(R.id.pause);
        if (viewPause != null) {
            viewPause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewTitle = (TextView) findViewById(R.id.track_title);
        if (viewTitle != null) {
            viewTitle.setTextColor(highlightColor);
        }
        TextView viewTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (viewTimeCurrent != null) {
            viewTimeCurrent.setTextColor(highlightColor);
        }
        ImageView viewPrev = (ImageView) findViewById(R.id.prev);
        if (viewPrev != null) {
            viewPrev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView viewNext = (ImageView) findViewById(R.id.next);
        if (viewNext != null) {
            viewNext.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView viewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (viewShuffle != null) {
            viewShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView viewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewRepeat != null) {
            viewRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewTimeTotal = (TextView) findViewById(R.id.time_total);
        if (viewTimeTotal != null) {
            viewTimeTotal.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the chosen item, the list's folder and the sound type to SetRingtoneService. The
     * outcome comes back as the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneType(int item, int type) {
        // External storage must be mounted, otherwise a toast names the sound type and nothing
        // else runs.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }
                if (audioItem != null) {
                    // Live streams cannot be used as a sound, and the toast names the requested
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String messageText = getString(
                                R.string.unable_to_set_live_stream,
                                typeName
                        );
                        Toast.makeText(this, messageText,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds pass this test every time. A ringtone
                        // passes only when isNonCellularDevice returns true.
                        if (isNonCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String messageText = getString(
                    R.string.unable_to_set_no_external_storage,
                    typeName
            );
            Toast.makeText(this, messageText,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the list cursor and asks the service to play the row. Nothing is sent when the adapter
     * has no item for the row or the service is not connected, though the cursor has already
     * moved.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the row index, and the same intent is reused for a bind when
            // the service is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing the title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return ("Audio".toLowerCase()
                + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers pass only the ringtone,
     * notification and alarm constants; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it is still saved in the
        // instance state and compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The list set as the manager's
     * current playlist beforehand has no tracks but carries the id, source, modes and activity
     * class. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop
     * the spinner.
     */
    private void expandPlaylist() {
        // The request is built with the application context, so it does not depend on this
        // activity staying alive.
        Intent intent = new Intent(
                "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio337662_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337662/playlist_815366_686137_337662";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;
        String className = getClass().getName();
        builder.activityClassName = className;
        Playlist defaultList = builder.build();
        // The placeholder is set before startService, so it is in place when the manager handles
        // the EXPAND request.
        Audio337662_PlaylistManager.setCurrentPlaylist(defaultList);

        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337662_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337662_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337662_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337662_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is true, so this request also asks for the expanded list to be
        // written to PLAYLIST_FILENAME.
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current list and restores scroll. On a fresh launch it may start track 0 once both
     * the list and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row-click and context-menu
        // listener. Later calls only swap the list it shows.
        if (playlistView.getAdapter() == null) {
            final int resource = R.layout.audio_list_row_audio337662;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, resource);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll comes from the activity's own preferences, where savePlaybackState wrote
        // LIST_INDEX. It starts at row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int lastPosition = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }

        if (startupPending) {
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList =
                        playlist.isSameAs(servicePlaylist);
                // Track 0 starts if the service is stopped, or paused on a different list. A
                // service already playing, or paused on this list, is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    int trackNum = 0;
                    playTrack(trackNum);
                }
                // The flag is cleared only when both list and service were present, so the other
                // startup path can still act if one was missing.
                startupPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode stored by enum name in the shared preference file, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            // An unknown stored name makes Enum.valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Reads the shuffle mode from the same shared preference file, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Playlist.ShuffleMode playlistMode = null;
        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the scroll row and, when a list exists, its player state name and current index, in
     * the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                // Only completely visible items can be saved
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    // playerState is written by enum name, and CURRENT_TRACK may be -1 when the
                    // list has no current item.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's list, whether that list is playing, paused or
     * stopped. Callers check isPlaying or the state separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned without asking the
     * system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request is
     * remembered in progressPending.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in both cases, so a later menu creation does not restart a
     * finished spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only when
     * the service holds this list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                // With a track, the bar's maximum is the duration. A position of -1 shows 0 and
                // the text "0:00", and a duration of -1 likewise shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view reference was cleared, as
                    // playTrack and onStop do, so a restored status text is not overwritten on
                    // every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    timeText = "0:00";
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeText);
                    // While playing, seekUpdater is scheduled to run after 1000 ms and then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player, and only when it plays this
                        // list; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs once the AudioService bind completes. It takes the service from the binder, syncs the
     * controls, and either gives the service this list or adopts the list the service already
     * holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Playback paused on this list starts the blinking time display at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // An empty or missing service list gets this list with autoplay off. A service holding
            // the same list makes the activity use that very instance, so cursor and shuffle order
            // match the player.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean loadList = servicePlaylist == null || servicePlaylist.size() == 0;
                if (loadList) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // The adapter is switched to the shared instance, so the rows reflect the
                    // service's cursor.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Fresh launch: track 0 is played now that both the playlist and the service are
                // available, under the same rule as refreshPlaylistAdapter.
                if (startupPending) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
                        int trackNum = 0;
                        playTrack(trackNum);
                    }
                    startupPending = false;
                 }
            }
            // Indicators are refreshed from the stored preferences, not from the service.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache. On connect it loads this screen's cache index file, whose entries
     * the context menu and CacheSyncTask use by uri.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio337662_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick toggles the current-time text, making it blink while playback is paused. The state
     * broadcasts start and stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the control bar in step with AudioService broadcasts. Every broadcast is ignored
     * unless the service holds this activity's list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, switches to pause, stops blinking and resets
                    // position and time to zero.
                    case Preparing:
                        if (Audio337662.this.audioService != null) {
                            setTrackTitle(Audio337662.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and time, shows play, stops blinking, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-syncs the whole bar through updateSeekBar, which also restarts
                    // the once-a-second position updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change, so each row reflects the new player
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast moves the bar and time text only while seekBar is set,
                // that is between updateSeekBar and onStop.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Real text arriving while the
                // service is stopped and the title is not the placeholder is replaced by "",
                // matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (Audio337662.this.audioService != null &&
                            Audio337662.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title as
                // it is.
                String errorMessage =
                        intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service position once a second while playing. It stops rescheduling once playback
     * stops, and does nothing after onStop clears seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String timeText = "0:00";
                int position = audioService.getCurrentPosition();
                // A position of -1 goes to the bar unchanged, while the text keeps "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded lists replace the activity's
     * list, a list that could not be loaded triggers an expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tells whether the service had no
                // list or the old list. Only then is it given the new one.
                boolean stopPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded file carried, so shuffle and
                // repeat follow the user's last choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio337662_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before refreshPlaylistAdapter, so the cursor is set from
                    // the service's track before the rows are drawn and before any startup play.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode playlistMode = loadShuffleMode();
                    updateShuffleIndicator(playlistMode);
                    Playlist.RepeatMode mode = loadRepeatMode();
                    updateRepeatIndicator(mode);
                    // The list is written back to the file right after loading.
                    savePlaylist();
                    if (stopPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The bar is re-synced now that the list may match the service's, and a paused
                    // track of this list blinks.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED without the save here, and the spinner started by
                // expandPlaylist is stopped in every case.
                boolean stopPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio337662_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    Playlist.ShuffleMode playlistMode = loadShuffleMode();
                    updateShuffleIndicator(playlistMode);
                    Playlist.RepeatMode mode = loadRepeatMode();
                    updateRepeatIndicator(mode);
                    if (stopPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelberix.soundeffects.Audio337662.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the screen, by stopping the spinner.
                String status =
                        intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus actualStatus =
                            PlaylistStatus.valueOf(status);
                    switch (actualStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager receives only the file name. The list to save is handed over by setting the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelberix.soundeffects.Audio337662.PlaylistManager.action.SAVE",
                null,
                this,
                Audio337662_PlaylistManager.class
        );
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio337662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK live in the activity's own preferences via
     * getPreferences.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Shuffle and repeat modes are kept in this named preference file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private static final String SHARED_PREF_NAME = "com.pelberix.soundeffects.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name the manager loads from and saves to for this screen's expandable playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio337662_playlist.json";

    /**
     * Reconciles cache records with the playlist off the main thread. It clears stale cached
     * flags, queues waiting downloads, and marks the current track's cache state from the player;
     * onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {

        Audio337662 owningActivity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // changed becomes the task result and decides whether onPostExecute redraws the rows.
            boolean changed = false;
            if (owningActivity.playlist != null && owningActivity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, each cached row is checked and the current track's state
                // comes from the service; without it, only stale flags are cleared.
                if (owningActivity.audioService != null) {
                    boolean playingCurrent = owningActivity.playlist.isSameAs(owningActivity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item compared
                    // against, so no row counts as current.
                    AudioItem currentItem = playingCurrent ? owningActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owningActivity.playlist.size();
                    // isCancelled is checked on every row, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owningActivity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.matches(currentItem);
                            if (owningActivity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = owningActivity.audioCacheService.getItem(fromUri);
                                // A record marked cached is reset when caching is off, the uri is
                                // empty, or the file is gone. A cached record whose path returns
                                // false from File.exists becomes uncached.
                                boolean clearItem = cacheItem.cached && (!cacheEnabled ||
                                        owningActivity.audioCacheService == null ||
                                        fromUri == null || fromUri.length() <= 0 ||
                                        !new File(owningActivity.audioCacheService.getCacheFilePath(fromUri)).exists());
                                if (clearItem) {
                                    owningActivity.audioCacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED row is downloaded without
                                // autoplay unless it is a live stream or cannot be cached.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owningActivity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !current)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    owningActivity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the player
                            // plays, or PAUSED while paused; a stopped player leaves its state
                            // unchanged.
                            if (playingCurrent && current) {
                                if (owningActivity.audioService.isPlaying()) {
                                    owningActivity.audioCacheService.setState(
                                            fromUri,
                                            owningActivity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owningActivity.audioService.isPaused()) {
                                    owningActivity.audioCacheService.setState(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only stale downloads are cleared
                    int count = owningActivity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        String fromUri = null;
                        AudioItem item = owningActivity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            if (owningActivity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = owningActivity.audioCacheService.getItem(fromUri);
                                boolean clearItem = cacheItem.cached && (!cacheEnabled ||
                                        owningActivity.audioCacheService == null ||
                                        fromUri == null || fromUri.length() <= 0 ||
                                        !new File(owningActivity.audioCacheService.getCacheFilePath(fromUri)).exists());
                                if (clearItem) {
                                    owningActivity.audioCacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owningActivity.playlist != null) {
                AudioCacheService service = owningActivity.audioCacheService;
            }
            // The result is false when there is no list or no cache service.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is ignored after cancellation, so a stopped activity does not redraw its
            // rows.
            if (!isCancelled()) {
                Boolean changed = result;
                if (changed && owningActivity.playlistView != null) {
                    RecyclerView.Adapter adapter = owningActivity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
