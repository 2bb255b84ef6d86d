/*
 * Shows a list of audio tracks, plays them through a separately bound playback service, tracks
 * their cache state through a second bound service, and lets the user save a track as a ringtone,
 * notification or alarm sound, share it, or view its track info. When the resource track list is
 * not expandable, the playlist is built at once from resource arrays. Otherwise a playlist manager
 * service loads or expands it and replies with broadcasts that PlaylistManagerReceiver installs.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them again, so most handlers here check audioService or audioCacheService for null
 * first. The player reports state, position, text and errors through AudioServiceReceiver, which
 * changes the seek bar, play and pause buttons, title line and blinking time only while the player
 * holds this screen's playlist. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the local playlist and the player.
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

/**
 * The activity is its own click listener for the player buttons and also the item-click and
 * context-menu listener for the list rows, which is why refreshPlaylistView passes this three
 * times when it creates the PlaylistAdapter.
 */
public class Audio337638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean needsInit = true;

    // Used for shared helper methods
    private static ActivityHelper helper = new ActivityHelper();

    /**
     * Returned by getActivityTypeForAnalytics and built into PREFS_NAME, so changing this string
     * also moves the stored shuffle and repeat modes to a different preference file and the old
     * values are no longer read.
     */
    private final static String EVENTCLASS = "Audio";

    // Context menu groups; the first three double as permission request codes
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Group ids 11 to 19 are written as literal cases in onContextItemSelected, so these named
     * groups must stay outside that range or the switch there would get duplicate case labels and
     * stop compiling.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showing DIALOG_GETTING_TRACK_INFO starts a metadata fetch, and the fetch result later closes
     * it and opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound save once the user comes back from that screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Preference file that holds only the shuffle and repeat mode names; the list scroll position,
     * player state and current track go to getPreferences instead, which is a separate
     * per-activity file.
     */
    private static final String PREFS_NAME = "com.pelberix.soundeffects." + EVENTCLASS + "Activity";
    /**
     * Keys written by savePlaylistState; only LIST_INDEX_KEY is read back here, by
     * refreshPlaylistView, to scroll to the row that was first fully visible when the screen was
     * last paused.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Modes are stored as enum names and turned back with valueOf in getPlaylistMode and
     * getRepeatMode, so renaming a ShuffleMode or RepeatMode constant would make an already stored
     * value throw there.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Instance-state keys written in onSaveInstanceState and read in onCreate, so a rotation
     * restores the track info dialog and its contents, a fetch in progress, the refresh animation
     * and menu flags, and the title line.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Service
    private AudioService audioService;

    // Receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private boolean cacheBound;

    /**
     * Set by cacheServiceConnection once the cache service is bound; the context-menu actions call
     * it directly when it is non-null and otherwise send the matching action intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    // Set ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that brings cache flags and play states in line with the player; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheSession trackInfoCache;

    /**
     * -1 means no label chosen yet; onCreate replaces it with StationNames.getDefaultId, and both
     * share actions fall back to that station name when no track text can be built.
     */
    int shareLabelResId = -1;

    // Permission-related stuff
    private int pendingPermissionType = -1;
    /**
     * The pending sound save: a menu group (1 to 3) and a list position, -1 when nothing waits.
     * They are stored before an asynchronous permission prompt or settings screen, read when its
     * result arrives to finish the save, and reset when the round trip ends or the user declines.
     */
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // UI stuff
    private TextView trackTitleText;

    /**
     * Views are found lazily with findViewById and cached. onStop drops trackTitleText and seekBar
     * so they are looked up again, and playTrackAt drops trackTitleText so updateSeekBar refreshes
     * the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast kept by showToast, so successive messages reuse it by changing its text
     * instead of each creating a new toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyColorTheme, which runs from onCreate and again from
     * onToolbarSwatchReady, before any icon is tinted with it.
     */
    private int iconColor = -536870913;

    /**
     * Tint for the shuffle and repeat buttons while their mode is off; it equals iconColor unless
     * a toolbar theme exists, in which case ThemeUtils.getInactiveColor derives it from iconColor.
     */
    private int inactiveIconColor = -536870913;

    // The Handler that gets information back from the other threads and
    // executes their code in the UI thread.
    private final Handler handler = new Handler();

    /**
     * Last text put in the title line, which may be a track title, the no-track text or an error
     * message. The Stopped handling compares it with R.string.no_track to tell whether a real
     * title is showing, and it is saved across rotation.
     */
    private String statusText;

    // Player service stuff
    private boolean serviceBound = false;

    /**
     * True from bindService until onStop. Together with serviceBound it keeps onStart and
     * playTrackAt from binding twice, and it tells onStop to call unbindService even when the
     * connection has not arrived yet.
     */
    private boolean serviceBinding = false;

    // Adapter stuff
    private Playlist playlist;

    // State
    private int lastRotation = -1;

    /**
     * Feature switches for the row context menu: each decides whether its entry is added in
     * onCreateItemContextMenu and whether a chosen entry acts in onContextItemSelected. The
     * ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Governs the share action in the toolbar menu, separately from shareEnabled, which governs
     * the per-row share entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Swatch color from the toolbar, set as the music bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Phase of the paused-time blink; each tick applies it and then flips it, and stopBlinking
     * forces the text visible whatever the phase.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the current-time text while playback is paused. It is started on Paused, after a
     * playlist loads while paused and after the service connects while paused, and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            // Before setCurrentTimeText has looked up the view the tick does nothing, not even
            // flip the phase.
            if (currentTimeText != null) {
                // The flag is applied before it is flipped: starting from false, the first tick
                // hides the text, the second shows it, and so on.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" line: the title, then the item's non-empty artist, album and year
     * in brackets. For example title "Rain", artist "A" and year "1999" give "Rain (A, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item !=null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean artistOk = trackArtist != null && trackArtist.length() > 0;
                boolean albumOk = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearOk = trackYear != null && trackYear.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // so a title without credits stays bare, for example just "Rain".
                boolean credit = artistOk || albumOk || yearOk;
                if (credit)
                {
                    trackTitle += " (";
                    // needsComma puts separators only between parts that are present: artist "A"
                    // and year "1999" with no album give "A, 1999", never "A, , 1999".
                    boolean needsComma = false;
                    if (artistOk)
                    {
                        trackTitle += trackArtist;
                        needsComma = true;
                    }
                    if (albumOk)
                    {
                        if (needsComma)
                            trackTitle += ", ";
                        trackTitle += trackAlbum;
                        needsComma = true;
                    }
                    if (yearOk)
                    {
                        if (needsComma)
                            trackTitle += ", ";
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                nowPlayingText = trackTitle;
                // Remote files and streams also get their URI, after a space.
                if (item.shareWithUri()) {
                    if (trackTitle.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title the URI stands in; with neither, the result is empty.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // The built text is passed as the argument of the listening_to string. An item that is
        // null or has neither title nor URI gives an empty string rather than the bare template,
        // so both share actions can substitute the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Saves the item at position as the sound kind named by requestType, one of the groups 1 to 3,
     * after making sure external storage may be written. When the permission is still missing the
     * save is parked in the pending fields and continued by onRequestPermissionsResult, which uses
     * the request code as the sound kind.
     */
    private void saveSoundWithPermission(int requestType, int position) {
        // Need WRITE_EXTERNAL_STORAGE permission
        pendingPermissionType = requestType;
        pendingPermissionItem = position;
        // The type and position just stored let onRequestPermissionsResult finish this save after
        // the asynchronous prompt; the request code passed below is requestType itself, so the
        // result names the sound kind.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of the rationale dialog: only OK goes
                        // on to the system prompt, while Cancel and any other button drop the
                        // pending save.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType was set to requestType above, so the
                                // result callback receives the menu group as its request code and
                                // can map it back to the sound kind.
                                ActivityCompat.requestPermissions(Audio337638.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissal by back press or an outside tap presses no button, so the
                        // pending save is cleared here as well.
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
        }
        else {
            // Permission has already been granted
            switch (requestType) {
                // Maps the menu group to the RingtoneManager type; any other requestType matches
                // no case, saves nothing and still clears the pending fields below.
                case MENU_GROUP_RINGTONE: {
                    saveToSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    saveToSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_ALARM: {
                    saveToSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Runs when a stream metadata fetch ends, with TrackMetadata.empty() when the fetch was
     * skipped. The in-flight task and item are cleared at once, so onSaveInstanceState stops
     * recording a fetch in progress, and the dialog work is posted to handler so it runs on the
     * main thread whatever thread the callback arrives on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with TrackMetadata.empty() is by reference: null or that
                    // shared empty instance shows only the item's own title and no stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Jazz FM" and song title "Tune" give "Jazz FM", two
                        // line separators, then "Tune"; an empty song title leaves only "Jazz FM".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                        // Five lines are joined with the system line separator: online or offline
                        // from status (any non-zero value counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled
                        // into its string resource.
                        String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners)
                        }) + lineSep + getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(metadata.peakListeners)
                        }) + lineSep + getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(metadata.maxListeners)
                        }) + lineSep + getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(metadata.bitrate)
                        });
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year here; the empty strings make
                    // onPrepareDialog hide those rows together with their headings and divider
                    // lines.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; only a restored rotation brings back
                    // a saved offset through onCreate.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with iconColor for SHUFFLE and with inactiveIconColor for
     * SEQUENTIAL or any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and the default case also reset the drawable, while SHUFFLE only
                // changes the tint and keeps whatever drawable the button already has.
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the player's copy, updates the icon, then
     * stores the mode name in preferences, which getPlaylistMode reads as the current mode from
     * then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Player state
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list at once, so the rows show the new order
            // on the next redraw.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playbackList = null;
        if (audioService != null)
            playbackList = audioService.getPlaylist();
        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
            // The player's list is shuffled only when hasSameOrder reports that it does not
            // already match the local list, which keeps one list from being shuffled twice when
            // both sides already agree.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !playbackList.hasSameOrder(playlist))
                    playbackList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the new mode is already stored by the time
        // getPlaylistMode or onPrepareOptionsMenu reads it next.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                ed.commit();
            }
        }
        // Menu selections pass null and show no toast; the toolbar shuffle button passes a message
        // saying whether shuffle is on or off.
        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain one, both tinted
     * with iconColor; OFF and any other mode get the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, the player is told through its own setRepeatMode call rather than by
     * editing its playlist; the local playlist, icon and stored preference are then updated the
     * same way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Player state
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * Both buttons share okClickListener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal that presses no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while the player is playing this screen's playlist and play otherwise, so a
     * player busy with another playlist still leaves the play button here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean active = (isPlaying && isPlaylistActive());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Brings the cache states of the playlist items in line with the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because every step reaches the playlist and both
         * services through this reference.
         */
        Audio337638 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns Boolean true when any cache entry was changed, so
         * onPostExecute redraws the list only when something differs.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player's current item is used only if the player holds this playlist;
                    // otherwise the empty item stands in and any row still marked PLAYING or
                    // STREAMING is reset to STOPPED below.
                    boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop ends early once the task is cancelled, which onStop does.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean playing = item.matches(currentItem);
                            if (activity.audioCacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    // A cached flag stands only if caching is enabled and the
                                    // cache file for this URI really exists on disk; a deleted
                                    // file or a disabled cache clears the flag.
                                    boolean fileExists = (cacheEnabled && (activity.audioCacheService != null)) && (filePath != null) && (filePath.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(filePath)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(filePath, false);
                                        hasChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED row starts downloading unless it
                                // is a live stream or not cacheable; otherwise a PLAYING or
                                // STREAMING mark on a row the player is not playing becomes
                                // STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playerActive || !playing)) {
                                    activity.audioCacheService.setState(filePath, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The row the player is on is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped player leaves its mark as
                            // it is.
                            if (playerActive && playing)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(filePath, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(filePath, CacheItem.CacheState.PLAYING);
                                    hasChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filePath, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                        }
                    }
                }
                else {
                    // With no player connected only the on-disk check runs, and play states stay
                    // untouched.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.audioCacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    boolean fileExists = (cacheEnabled && (activity.audioCacheService != null)) && (filePath != null) && (filePath.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(filePath)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(filePath, false);
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only a change triggers notifyDataSetChanged, which redraws every row so the cache
            // markers follow the new states.
            boolean hasChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && hasChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Contents of the track info dialog are kept in fields so onPrepareDialog can fill it on every
     * show and onSaveInstanceState can carry it across rotation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    /**
     * Scroll offset of the track info text, read from the scroll view when state is saved and
     * reapplied after layout by a posted scrollTo.
     */
    int trackInfoScrollY;

    String trackInfoDescription;

    /**
     * The running track info fetch, kept so the progress dialog's cancel listener or onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info is being fetched; it is saved across rotation, and onCreate counts a
     * restored value as a dialog on screen, which also sets the playlist load's maximum age to 0.
     */
    AudioItem gettingTrackInfoItem;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is played through playTrackAt, which
        // also binds the service when it is not yet bound.
        if (position < 0) {
            return;
        }
        // Simply play the track when the user clicks it
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * URL of the last stream page that could not be fetched; volatile so a write made on any
     * thread is seen by the main thread's hasChangedHtml check.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs the playlist manager; it picks loading over building
     * in onCreate, triggers the save in onStop and the ad resume in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set only by a fresh onCreate. Whichever of refreshPlaylistView and onServiceConnected first
     * sees both a playlist and a connected service may start track 0 and clears the flag, so
     * playback starts at most once.
     */
    private boolean pendingPlaylistSync;

    /**
     * The refresh action from the options menu; null until the menu is built and whenever the menu
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it then; it is also saved across rotation.
     */
    private boolean refreshAnimating;

    /**
     * Keeps the refresh action in the menu; set for expandable playlists in onCreate and restored
     * from the bundle after a rotation.
     */
    private boolean needRefreshAction;

    /**
     * Each entry's item id is the list position and its group id the action, which
     * onContextItemSelected decodes. An invalid position adds nothing, while a null item still
     * gets the save and share entries but no track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is hidden on devices without telephony, the same check
            // saveToSound makes before accepting a ringtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the player holds another playlist, so playback started from
     * another screen does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState constant name; Enum.valueOf throws
                    // on null or on an unknown name.
                    String stateName = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                    intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button and resets the progress to 0:00 before a position is reported.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayControls(false);
                            stopBlinking();
                            // Clear only if there was a track title set
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            // Playing installs the duration, position and the one-second progress
                            // updater through updateSeekBar.
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            // Paused blinks the time display until a later Preparing, Playing or
                            // Stopped stops it.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so per-row play markers follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar maximum taken from
                        // getDuration, and TimeFormatter turns it into text of the same form as
                        // the "0:00" placeholder.
                        int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text; while the player is stopped and a real
                    // title is still showing, non-empty text instead clears the title line.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        // Don't clear track title text if we are stopped and it was previously set
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded playlists are installed, a list
     * that could not be loaded starts an expand, and an expand error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sync is computed before the playlist field is replaced, so it reflects whether the
            // player held nothing or the old version of this playlist.
            if ("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the player if it is playing this playlist or none at all
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Before updating the playlist with brand new one, save some
                // old state so it's not blown away
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences, so the stored shuffle and repeat choice
                // replaces whatever the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio337638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the player's current index and play state into the new
                    // list and hands it to the player.
                    syncPlaylist(playlist);
                    // It is our responsibility to refresh the recycler view
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager; the expanded branch below
                    // skips this because the expand request already asks for a save afterwards.
                    savePlaylistToService();
                    // sync hands the playlist to the player a second time with startPosition reset
                    // to 0, matching what playTrackAt does before playing.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A player that was already paused on this playlist when the list arrived gets
                    // its blinking time display back.
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off expand operation
                expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the player if it is playing this playlist or none at all
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Before updating the playlist with brand new one, save some
                // old state so it's not blown away
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio337638_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    // It is our responsibility to refresh the recycler view
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws if the status extra is not a constant name; a
                    // missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh animation by expanding the refresh item's action view; without a menu yet
     * the flag defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Started once the options menu has been created
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * On connection the screen adopts the player's copy of its own playlist, or hands its playlist
     * to an empty player, then finishes a pending fresh start and refreshes the seek bar and mode
     * icons. A player holding tracks from another playlist keeps them.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The cast in the line above works only because the service's binder is a
            // ServiceBinder holding a reference to the service.
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistActive()) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                boolean playerPlaylistHasTracks = (playerPlaylist != null) && (playerPlaylist.size() != 0);
                // A player list with tracks that is not this playlist is left alone; only an empty
                // or missing list is replaced.
                if (playerPlaylistHasTracks) {
                    // Take over the player's copy of the same playlist
                    if (playlist.isSameAs(playerPlaylist)) {
                        // After this both the screen and the player refer to one list object, so
                        // index changes on either side are seen by the other.
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playerPlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing player list gets this playlist with autoplay off, ready
                    // for the play button.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Only a fresh start (no saved state) sets this flag, so a rotation never restarts
                // playback. As in refreshPlaylistView, a busy player is left alone.
                if (pendingPlaylistSync) {
                    // Example: a stopped player, or one paused on another playlist, starts track
                    // 0; a player paused on this playlist or playing keeps its track.
                    boolean sync = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                        playTrackAt(0);
                    }
                    pendingPlaylistSync = false;
                }
            }
            // Now update button icons
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is left set; the binding state is kept in serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Loads this screen's cache index file as soon as the cache service connects; a disconnect
     * clears cacheBound and trackInfoCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio337638_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * themeColor -1 means no color was given: the toolbar theme's text color is used if a theme
     * exists, otherwise iconColor keeps its current value. The play, pause, prev and next icons,
     * the title and both times are then tinted with iconColor.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = themeColor;
            }
        }
        else {
            iconColor = themeColor;
        }
        // The inactive color starts equal to iconColor before the toolbar theme check below.
        inactiveIconColor = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The inactive color starts out equal to iconColor and changes only when a toolbar theme
            // is present.
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }
        ImageView iv = null;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = null;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode buttons are set to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon raise them to iconColor when their mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * True only when the player holds a playlist that isSameAs this screen's; it gates the prev
     * and next routing, the seek bar, user seeking and every player broadcast.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row has an item, the item is
     * not a live stream and a ringtone has telephony; each refusal shows a toast and returns. The
     * copy itself is left to SetRingtoneService, which gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void saveToSound(int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                // Live streams have no file to copy, so the toast names the refused sound kind
                // through getSoundTypeName.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Matches the telephony check that hides the ringtone entry in the context menu.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is set even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored repeat mode name, OFF when nothing is stored; the playlist's mode, then the
     * service's, then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String repeatModeString;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            repeatModeString = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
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
     * Reads the stored shuffle mode name, SEQUENTIAL when nothing is stored; the playlist's mode,
     * then the service's, then SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String playlistModeString;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.ShuffleMode playlistMode = null;
        if (settings != null) {
            playlistModeString = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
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
     * Stores the first fully visible row, turning -1 (no fully visible row) into 0, plus the
     * playlist's player state name and current index, all in getPreferences rather than
     * PREFS_NAME.
     */
    private void savePlaylistState() {
        // Save list scroll position, player state and current track
        if (layoutManager != null) {
            int saveListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveListIndex == -1)
                saveListIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, saveListIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * afterwards only swaps the playlist into it; then scrolls to the saved row and, on a fresh
     * start, may begin playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337638));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                // Example: if row 12 was the first fully visible row when the screen was paused,
                // the list scrolls back to 12; with nothing saved it goes to row 0.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // On a fresh start, begin playing the first track unless the player is busy with this playlist
        if (pendingPlaylistSync && (playlist != null) && (audioService != null)) {
            boolean sync = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                playTrackAt(0);
            }
            pendingPlaylistSync = false;
        }
    }

    /**
     * Carries the player's position and play state into sourcePlaylist and hands it to the player.
     * When the player's list is neither equivalent to the current playlist nor the same as
     * sourcePlaylist, it returns without touching the player; with no player list the source is
     * simply handed over.
     */
    private void syncPlaylist(Playlist sourcePlaylist) {
        if ((audioService != null) && (sourcePlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // Runs before isEquivalentTo and isSameAs, which compare the two playlists below.
                Playlist.sync();
                if (!playerPlaylist.isEquivalentTo(playlist)) {
                    if (!playerPlaylist.isSameAs(sourcePlaylist))
                        return;
                    // The player's index is kept only if the source has the same item there;
                    // otherwise the item is looked up with indexOf and then by URI, so a track
                    // moved from row 3 to row 5 in a reloaded list yields 5.
                    int currentItemIndex = playerPlaylist.getCurrentIndex();
                    // If current track index not set, try to find it by looking up the item
                    // and/or its URI
                    if ((currentItemIndex == -1) || !AudioItem.areSame(sourcePlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = sourcePlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = sourcePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentItemIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the source's own current index
                    // unchanged.
                    if (sourcePlaylist.isValidIndex(currentItemIndex))
                        sourcePlaylist.setCurrentIndex(currentItemIndex);
                }
                // The play state is copied even when the two lists were equivalent and no index
                // search was needed.
                sourcePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(sourcePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist itself goes into the manager's static slot before the service starts, since the
     * intent carries only the file name to save to.
     */
    private void savePlaylistToService() {
        Intent mIntent = new Intent("com.pelberix.soundeffects.Audio337638.PlaylistManager.action.SAVE", null, this, Audio337638_PlaylistManager.class);
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337638_playlist.json");
        Audio337638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mIntent);
    }

    /**
     * Hands the manager a playlist built only from the id, modes and activity name, then asks it
     * to fill it from the four resource arrays and save it afterwards; the result returns as a
     * PLAYLIST_EXPANDED broadcast and the refresh animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent mIntent = new Intent("com.pelberix.soundeffects.Audio337638.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio337638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used in onCreate, so playlists built here, loaded from file or built from
        // resources all carry one id.
        String playlistUuid = "Audio337638/playlist_815366_686137_337638";
        builder.id = playlistUuid;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337638_PlaylistManager.setCurrentPlaylist(builder.build());
        // Tell it where our playlist contents (files, titles and descriptions) are
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337638_track_files);
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337638_track_titles);
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337638_track_descriptions);
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337638_track_types);
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337638_playlist.json");
        mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mIntent);
        startRefreshAnimation();
    }

    /**
     * Always looks the seek bar up again, then leaves it disabled unless this playlist is active.
     * With a track it sets the maximum to the duration, shows position and total (0:00 for -1) and
     * starts the updater while playing; it then reinstalls the listener and the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String text = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    text = null;
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // postDelayed on the view runs progressUpdater on the main thread after
                        // about a second, and the updater keeps rescheduling itself while playback
                        // lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);
                // Only drags by the user seek, and only on the active playlist; the time text
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Marks position as current, hands the playlist to the service with autoplay off and sends its
     * play action with the track index. The same intent serves as the bind intent when the service
     * is not yet bound; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so nothing plays before
        // refreshPlaylistView has set an adapter.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new track's title text
            // from the service.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Reschedules itself only while the player is playing, so a pause or stop ends the chain
     * without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 means the player reports no position; it is passed to the seek bar
                        // unchanged while the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while the player is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The last blink tick may have hidden the text, so it is made visible again after the timer
     * stops.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets the seek bar and the time text back to zero, looking the bar up first if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True when uri differs from the last URL whose fetch failed; a null uri is never fetched.
     */
    private boolean hasChangedHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    private boolean hasTelephony() {
        // Treat devices without a phone radio as unable to use ringtones
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports a device without a phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Settings.System.canWrite exists only from API level M; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Used when the app may not yet write system settings: the pending save is stored, a dialog
     * explains why, and OK opens the system write-settings screen, from which onActivityResult
     * resumes the save.
     */
    private void saveSoundWithPermissionRequest(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingPermissionItem = position;
        // Explain to the user why the settings screen for the write settings
        // permission is about to be opened.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The result code is not checked; only whether canWriteSettings now passes decides. Success
     * continues with saveSoundWithPermission, which may still have to ask for storage permission;
     * failure drops the pending save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    saveSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the music controls and list, restores dialog and menu state from a saved bundle, then
     * either asks the manager to load an expandable playlist or builds the playlist from resources
     * at once. A manager already busy loading is left to finish and report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio337638_activity_title);

        // The music control bar is inflated before the buttons are looked up below, since those
        // buttons exist only after this step.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();

            if (musicControls == null) {
                // Inflate didn't work, so just hide the stub
                stub.setVisibility(View.GONE);
            }
        }
        // Set button listeners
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareLabelResId == -1) {
            shareLabelResId = StationNames.getDefaultId(this);
        }

        boolean showingDialog = false;
        // A visible track info dialog or a restored fetch item both count as a dialog on screen,
        // which changes the load's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            if (showingTrackInfo)
                showingDialog = true;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        // A null bundle means a fresh start, the only case in which track 0 may start playing
        // automatically.
        pendingPlaylistSync = (savedInstanceState == null);
        // Unless the manager is already loading or expanding, an expandable list is loaded from its
        // JSON file in the background, and any other list is built at once from the resource
        // arrays and shown immediately.
        if (!Audio337638_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337638_track_types, R.array.Audio337638_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file: 24 * 60 * 60 * 1000 = 86,400,000 ms
                // normally, and 0 when a dialog is being restored.
                long maxAge = (!showingTrackInfo && !showingDialog) ? (24L * 60 * 60 * 1000) : 0L;
                Intent mIntent = new Intent("com.pelberix.soundeffects.Audio337638.PlaylistManager.action.LOAD", null, this, Audio337638_PlaylistManager.class);
                mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337638_playlist.json");
                mIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(mIntent);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String playlistUuid = "Audio337638/playlist_815366_686137_337638";
                builder.id = playlistUuid;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio337638_track_files, R.array.Audio337638_track_titles, R.array.Audio337638_track_descriptions, R.array.Audio337638_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags come from the resources; after a rotation they were
            // already restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337638_track_types, R.array.Audio337638_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running gets its refresh animation back.
            if (Audio337638_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take the text color from the toolbar theme;
        // onToolbarSwatchReady applies the swatch's text color later.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; their contents are set
     * on every show in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so it is
                                // not reopened after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog != null) {
            return dialog;
        }
        else
            return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, removing the share action when shareMenuEnabled is off and the
     * refresh action when needRefreshAction is off; a kept refresh item is stored so a deferred
     * animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Cancels any running track info fetch and drops the service and fetch references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Prev and next go through the service when this playlist is active; otherwise they only move
     * the local current index and redraw the rows, so the next play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service, taking over from any
                        // other list, and starts at the playlist's current index, or 0 with no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs on every showDialog. For track info each of the artist, album, year, stream and
     * description rows, heading and divider included, is shown only when its text is non-empty.
     * For the progress dialog the right fetch is started for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View targetView = null;
                    targetView = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (targetView != null)
                            targetView.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (targetView != null)
                            targetView.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    targetView = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (targetView != null)
                            targetView.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (targetView != null)
                            targetView.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    targetView = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (targetView != null)
                            targetView.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (targetView != null)
                            targetView.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    targetView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (targetView != null)
                            targetView.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (targetView != null)
                            targetView.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    targetView = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (targetView != null)
                            targetView.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Scrolling is posted so it runs after layout, once the new text
                                // has given the scroll view its content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (targetView != null)
                            targetView.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams get station metadata from a web fetch unless their URL failed
                    // before; other items get their tags from the asset or from the stream.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            // A fetch that fails reports its code first and then an empty
                            // result, which shows the item's own info.
                            MetadataFetchTask.ActionCallback trackInfoListener = new MetadataFetchTask.ActionCallback() {
                                public final void onResult(final TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                public final void onError(final String url, final int code) {
                                    // Codes -3 and -1 (no page, unreadable page) remember the URL
                                    // in lastBadHtml, so hasChangedHtml skips the fetch next time.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
                            // Kept so the progress dialog's cancel listener can stop the fetch.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {
                                    item.uri
                            });
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else {
                        gettingTrackInfoItem = item;
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as showTrackInfo sets
                                // it.
                                trackInfoTask = null;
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
                        // Assets are opened under the playlist folder when one is set: folder
                        // "sounds" and uri "bell.mp3" give "sounds/bell.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                if ((directory != null) && !"".equals(directory))
                                    fileName = directory + "/" + fileName;
                                assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(fileName)
                                });
                            }
                            catch (IOException e) {
                                // A missing or unreadable asset ends the fetch and closes the
                                // progress dialog without showing any track info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are not assets are read through their URI.
                            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                }
                else {
                    // A progress dialog without an item, for example one reshown with no fetch
                    // pending, has nothing to fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Nothing is being fetched, so just close the progress dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any mode other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; items that leave processed false, including both shuffle
     * entries after their mode is set, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Save list and player state before the playlist gets replaced
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                processed = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefer player state to playlist state
                if ((audioService != null) && audioService.hasTrack()) {
                    // The service's now-playing text is used unless it equals the no-track text;
                    // an item shared with its URI adds that URI after a space.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shareWithUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a track in the player, the playlist's current item is described
                    // through getNowPlayingText.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                // With nothing to describe, the default station name is shared instead.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, shareLabelResId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            // The shuffle entries set the mode without a toast, as the null message asks.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if (processed) {
            return true;
        }
        else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * True while the activity is being kept across a configuration change; cleared again in
     * onPause.
     */
    private boolean retainingConfiguration;

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and player state are saved each time the screen is paused, so
        // refreshPlaylistView can scroll back later.
        savePlaylistState();
        retainingConfiguration = false;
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
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the dialog contents, the scroll offset read from the live scroll view,
     * the animation and menu flags and the title line under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch runs; a missing key is read back as null in
        // onCreate.
        if (gettingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, registers the three receivers,
     * then draws the seek bar. Each receiver is registered only when its field is null, matching
     * onStop, which unregisters it and clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent mIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            mIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(mIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheServiceConnection, which opens this screen's
        // index.
        if (!cacheBound) {
            // bindService's result is kept, so onStop unbinds only a binding the system accepted.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerServiceIntentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceIntentFilter.addAction("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceIntentFilter.addAction("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceIntentFilter.addAction("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceIntentFilter.addAction("com.pelberix.soundeffects.Audio337638.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerServiceIntentFilter);
            }
        }
        // On the first start the service has not connected yet, so the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, stops blinking, unregisters the receivers and forgets
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio337638_PlaylistManager.isSaving(this))
            savePlaylistToService();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding covers a bind whose connection has not arrived, which still has to be
        // unbound.
        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Blinking starts again in onServiceConnected after the next bind if still paused.
        blinkTimer.stop();
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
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
        // The forgotten views are looked up again the next time they are used.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337638_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENTCLASS;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means no color, and the music bar keeps its background; the title text color,
     * -1 included, still goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // Set swatch color for music bar
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The request code is the menu group passed by saveSoundWithPermission and is mapped back to
     * the sound kind; a denial or empty result just drops the pending save.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveToSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveToSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveToSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed to super.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The item id carries the list position, set in onCreateItemContextMenu, and the group id
     * selects the action. An id of -1 is handed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackInfoItem = selectedItem;
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for gettingTrackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Deletes the row's cached copy, through the bound cache service or, without one, by a
            // DELETE intent to AudioCacheService.
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else {
                            Intent mIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            mIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                            startService(mIntent);
                        }
                    }
                }
                return true;
            }
            case 18: {
                // Rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    // For the player's current track of this playlist, seeks to 0; either way the
                    // cache's stored position for the row's URI is set to 0 when the cache service
                    // is bound, and the rows are redrawn.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Stop here and pause (16) act only when the row is the player's current track of this
            // playlist.
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            // Both groups simply play the row, as a tap would.
            case 15:
            case 14: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Cancels a running download of the row's file.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Downloads the row's file; 12 passes false and 11 below passes true as the last
            // download argument, matching the AUTOPLAY extra in their intent fallbacks. Live
            // streams and items that are not cacheable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, false);
                        }
                        else {
                            Intent mIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            mIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                            mIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(mIntent);
                        }
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true);
                        }
                        else {
                            Intent mIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            mIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", selectedItem.uri);
                            mIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(mIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // The save entries go straight to saveSoundWithPermission when system settings may be
            // written, otherwise through the write-settings request first.
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveSoundWithPermission(MENU_GROUP_ALARM, position);
                    else
                        saveSoundWithPermissionRequest(MENU_GROUP_ALARM, position);
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveSoundWithPermission(MENU_GROUP_NOTIFICATION, position);
                    else
                        saveSoundWithPermissionRequest(MENU_GROUP_NOTIFICATION, position);
                }
                return true;
            }
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        saveSoundWithPermission(MENU_GROUP_RINGTONE, position);
                    else
                        saveSoundWithPermissionRequest(MENU_GROUP_RINGTONE, position);
                }
                return true;
            }
            // Shares the row's description built by getNowPlayingText as plain text, falling back
            // to the station name when it is empty.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    String shareText = null;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            shareText = getNowPlayingText(selectedItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, StationNames.getName(this, shareLabelResId));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
