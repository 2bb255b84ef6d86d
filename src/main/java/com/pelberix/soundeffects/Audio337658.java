/*
 * Shows one playlist in a RecyclerView and relays the player controls to a bound AudioService. It
 * also mirrors what that service does back onto the screen, through AudioServiceReceiver. A fixed
 * list is built in onCreate from resource arrays. An expandable list is requested from
 * Audio337658_PlaylistManager, and PlaylistManagerReceiver takes it back as PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED, merges it with the service's list and redraws. Setting a ringtone,
 * notification or alarm sound passes a write-settings check and then a storage-permission check,
 * with pendingRequestCode and pendingItemIndex carrying the choice across those callbacks. Track
 * info uses dialog 3, a progress dialog that starts a lookup, and dialog 2, the sheet filled from
 * the trackInfo fields; these fields survive recreation through the saved-state bundle. Services
 * are bound and receivers registered in onStart and released in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist with player controls. Playback runs in AudioService, bound from
 * onStart to onStop; the playlist is loaded, expanded and saved by Audio337658_PlaylistManager,
 * whose results arrive as broadcasts. Repeat and shuffle modes are kept in preferences and applied
 * to both the screen's and the service's playlist.
 */
public class Audio337658 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Assigned in onCreate from R.id.recycler, and then read without a null check by playTrackAt,
     * the prev/next handlers and the broadcast receivers, so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    /**
     * savePreferences uses it to store the first fully visible row, and refreshList uses it to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;

    private boolean configRetained;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and carried across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before refreshMenuItem existed, so that onCreateOptionsMenu
     * can start the spinner once the item is found. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Non-null only while the inflated options menu has a refresh item. Both spinner methods check
     * it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the list comes from the playlist manager's JSON file instead of being built in
     * place. It decides whether onStop saves the list and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity starts without saved state. Either refreshList or the service
     * connection may then auto-play track 0, whichever first sees both a playlist and a service,
     * and that path clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Replaced by the playlist manager's list after a load or an expand, and by the service's own
     * instance when the service connects with a playlist that isSameAs this one.
     */
    private Playlist playlist;

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private CacheSession cacheSource = null;
    /**
     * onStop cancels it and clears it. Cancelling makes the task's loops stop at their next
     * isCancelled check and makes onPostExecute skip the redraw.
     */
    private PlaylistSyncTask syncTask;

    /**
     * Set while a bind request to AudioService is outstanding. This stops onStart from binding a
     * second time and lets onStop unbind a request that has not yet connected.
     */
    private boolean serviceBinding;
    /**
     * Holds the value returned by bindService, so onStop unbinds the cache connection only when
     * the bind was accepted.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in playerConnection. It is null before the first connection and again
     * after onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered once in onStart, only while its field is null, and
     * unregistered and nulled in onStop, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These views are fetched lazily by findViewById and cached. onStop drops seekBar and
     * trackTitleView, so they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText, and the receivers compare it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * -1 means not yet chosen. onCreate fills it from StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName for their fallback text.
     */
    private int accentColor = -1;
    /**
     * Either holds -1, meaning nothing is pending, or a request code of 1 (ringtone), 2
     * (notification) or 3 (alarm). It stays set while a permission dialog or the system settings
     * screen is open.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist row the pending ringtone action applies to, or -1. It is cleared together with
     * pendingRequestCode on every finishing or cancelling path.
     */
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so each new message updates that same toast.
     */
    private Toast toast = null;

    /**
     * Placeholder colours that applyThemeColors replaces from the toolbar theme. defaultIconColor
     * is used for the play controls and times, and activeIconColor for the shuffle and repeat
     * indicators.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * True while the track-info sheet (dialog 2) is up. Its OK and cancel handlers clear it, and
     * it is saved so that onPrepareDialog refills the sheet after recreation.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog(2). It is read by onPrepareDialog to fill the sheet and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    private boolean serviceBound = false;
    /**
     * These menu flags decide which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on. shareActionEnabled decides whether the share toolbar action
     * is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTimer tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables, such as those that remove dialog 3 or show
     * dialog 2, run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical offset of the sheet's scroll view. It is captured in onSaveInstanceState, restored
     * in onCreate, and reset to 0 whenever a new sheet is filled.
     */
    int trackInfoScrollY;

    @SuppressWarnings("FieldCanBeLocal")
    private int displayRotation = -1;
	/**
	 * The sheet's text sections. onPrepareDialog(2) hides a section whose string is null or empty,
	 * and every field is saved under a TrackInfo key.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as GettingTrackInfo, so a
     * recreated screen can prepare dialog 3 again for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item URL by hasNewBadHtml and saved as LastBad7Html. volatile makes a
     * write from another thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;

    private static boolean sDefaultFlag = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives the constant "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are dropped before any playlist index is changed.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // For an index the playlist rejects, no header and no entries are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item at a valid index still gets the ringtone, notification, alarm and share
            // entries under the generic title, but no info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony. Notification and alarm sounds depend
            // only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line, e.g. title "Rain" with artist "X" and year "1999" gives "Rain (X,
     * 1999)"; a missing part is skipped with its comma. A shareable item gets a space and its URL
     * appended, an untitled item uses the URL alone, and a non-empty result is wrapped in the
     * listening_to string; otherwise "" is returned.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesised part is skipped when artist, album and year are all empty. For
                // example, album "LP" and year "1999" with no artist give "Rain (LP, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // An item that shareWithUri approves gets its URL appended, so a title-less "(…)"
                // part still ends up next to the link.
                if (item.shareWithUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * A background pass over the playlist that brings the cache service's per-URL records in line
     * with files on disk and, when a player is bound, with what is playing. It returns whether any
     * record changed, so that onPostExecute can redraw the list.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground dereferences it on the worker thread
         * without a check.
         */
        Audio337658 activity;

        public PlaylistSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean mutated = false;

            // Without both a playlist and a bound cache service, nothing is examined and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a player bound, this branch also rewrites playback states. Without one,
                // only the file check in the else branch runs.
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item, so no track matches it.
                    AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; i++){
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only URLs the cache service already lists get the file check and the
                            // state clean-up.
                            if (activity.cacheService.contains(url)) {
                                boolean keepFile = false;
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A record marked cached keeps the mark only while caching is
                                // enabled and its file still exists. For example, with caching
                                // disabled every cached record is reset and counts as a change.
                                if (ci.cached) {
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                File f = new File(activity.cacheService.getCacheFilePath(url));
                                                if (f.exists()) {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setCached(url, false);
                                        mutated = true;
                                    }
                                }
                                CacheItem.CacheState cs = ci.state;
                                // Queued entries start downloading when auto-download is on,
                                // provided the item is cacheable and is not a live stream.
                                if (autoDownloadQueued && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistCurrent || !isCurrentItem) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        mutated = true;
                                    }
                                }
                            }
                            // This step runs for every row, including URLs the cache did not list.
                            // It stamps the service's current row STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused; any other state leaves the row
                            // as it is.
                            if (isPlaylistCurrent){
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        mutated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        mutated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player no row can be current, so only the cached-file check runs.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; i++){
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.cached) {
                                    boolean keepFile = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                File f = new File(activity.cacheService.getCacheFilePath(url));
                                                if (f.exists()) {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setCached(url, false);
                                        mutated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask hands results over as Object.
            return new Boolean(mutated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean mutated = (Boolean) result;

            if (!isCancelled()) {
                if (mutated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to the controls and the list. Every broadcast is ignored
     * unless the service's playlist isSameAs this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio337658.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the sender must use the constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While paused, the current-time label blinks. The Stopped, Playing and
                    // Preparing branches stop the blink and leave the label visible.
                    case Paused: {
                        Audio337658.this.updatePlayPauseButtons(false);

                        if (Audio337658.this.blinkTimer != null) {
                            Audio337658.this.blinkTimer.start();
                        }
                        break;
                    }
                    // On stop, the bar and current time go back to 0:00 and the title is blanked,
                    // unless the title currently shows the no_track text.
                    case Stopped: {
                        if (Audio337658.this.seekBar == null) {
                            Audio337658.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio337658.this.seekBar != null) {
                            Audio337658.this.seekBar.setProgress(0);
                        }
                        Audio337658.this.setCurrentTime("0:00");

                        Audio337658.this.updatePlayPauseButtons(false);
                        if (Audio337658.this.blinkTimer != null) {
                            if (Audio337658.this.currentTimeView != null) {
                                Audio337658.this.blinkTimer.stop();
                                Audio337658.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Audio337658.this.statusText != null && !Audio337658.this.statusText.equals(getString(R.string.no_track))) {
                            Audio337658.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar re-reads duration and position, and restarts the
                        // one-second progress updater when the service reports playing.
                        Audio337658.this.updateSeekBar();

                        Audio337658.this.updatePlayPauseButtons(true);
                        if (Audio337658.this.blinkTimer != null) {
                            if (Audio337658.this.currentTimeView != null) {
                                Audio337658.this.blinkTimer.stop();
                                Audio337658.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio337658.this.audioService != null) {
                            // Preparing shows the service's now-playing text at once, and resets
                            // the bar to 0 ahead of the new track.
                            Audio337658.this.setTrackTitle(Audio337658.this.audioService.getNowPlayingText());
                        }

                        Audio337658.this.updatePlayPauseButtons(true);
                        if (Audio337658.this.blinkTimer != null) {
                            if (Audio337658.this.currentTimeView != null) {
                                Audio337658.this.blinkTimer.stop();
                                Audio337658.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Audio337658.this.seekBar != null) {
                            Audio337658.this.seekBar.setProgress(0);
                        }
                        Audio337658.this.setCurrentTime("0:00");
                        break;
                    }
                }
                // After any state change the rows redraw, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = Audio337658.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio337658.this.seekBar != null) {
                    // The SEEK_POSITION extra is in the same units as the bar's max, which
                    // updateSeekBar sets from getDuration.
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    Audio337658.this.seekBar.setProgress(position);
                    Audio337658.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. With real text while the
                // service is stopped, the title is blanked instead, unless it already shows
                // no_track.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (Audio337658.this.audioService != null) {
                        AudioService.PlaybackState state = Audio337658.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (Audio337658.this.statusText != null && !Audio337658.this.statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                Audio337658.this.setTrackTitle(status);
            } else if (!"com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelberix.soundeffects.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio337658.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Mirrors the service's current track into the loaded playlist before handing it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // No index work is done when the service's list is equivalent to the loaded one. A
                // service list that is not the same playlist ends the method here, before
                // setPlaylist, so the service keeps its own list.
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when the loaded list holds the service's
                    // current item at that spot. Otherwise the item is searched for, first by
                    // identity and then by URI. For example, if the service is at index 3 but the
                    // item moved to 5, the list's current index becomes 5.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(playlist.getItem(idx), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            idx = playlist.indexOf(serviceItem);
                            if (idx == -1) {
                                idx = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index as
                    // it was.
                    if (playlist.isValidIndex(idx)) {
                        playlist.setCurrentIndex(idx);
                    }
                }
                // The service's state is copied, so savePreferences later stores the player state
                // that matches this list.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            // Every setPlaylist call in this class is followed by resetting startPosition to 0.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to the playlist manager and
     * installs the list the manager now holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the list shown until now. A service with no playlist counts as current.
                boolean isPlaylistCurrent = (Audio337658.this.audioService != null) &&
                        ((Audio337658.this.audioService.getPlaylist() == null) ||
                        Audio337658.this.audioService.getPlaylist().isSameAs(Audio337658.this.playlist));
                // Stored shuffle and repeat modes override those from the file, keeping the
                // screen, the icons and the preferences in agreement.
                Playlist.RepeatMode repeatMode = Audio337658.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio337658.this.loadShuffleMode();
                Playlist playlist = Audio337658_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio337658.this.playlist = playlist;
                    Audio337658.this.playlist.repeatMode = repeatMode;
                    Audio337658.this.playlist.shuffleMode = shuffleMode;

                    Audio337658.this.syncServicePlaylist(Audio337658.this.playlist);

                    Audio337658.this.refreshList();
                    Audio337658.this.updateShuffleIcon(Audio337658.this.loadShuffleMode());
                    Audio337658.this.updateRepeatIcon(Audio337658.this.loadRepeatMode());
                    // After a load the merged list is sent back for saving. The expand path skips
                    // this because its request already asks the manager to save after expanding.
                    Audio337658.this.savePlaylist();

                    if (isPlaylistCurrent) {
                        Audio337658.this.audioService.setPlaylist(Audio337658.this.playlist);
                        Audio337658.this.audioService.startPosition = 0;
                    }
                    // Once the list is in place the controls are refreshed. If the service is
                    // paused on this list, the time label starts blinking.
                    Audio337658.this.updateSeekBar();
                    if( Audio337658.this.audioService != null )
                    {
                        if( Audio337658.this.isPlayingThisPlaylist() )
                        {
                            if( Audio337658.this.audioService.getState() == AudioService.PlaybackState.Paused )
                            {
                                if( Audio337658.this.blinkTimer != null )
                                {
                                    Audio337658.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays through
                // the expand request.
                Audio337658.this.expandPlaylist();
            } else if ("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistCurrent = (Audio337658.this.audioService != null) &&
                        ((Audio337658.this.audioService.getPlaylist() == null) ||
                        Audio337658.this.audioService.getPlaylist().isSameAs(Audio337658.this.playlist));
                Playlist.RepeatMode repeatMode = Audio337658.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio337658.this.loadShuffleMode();
                Playlist playlist = Audio337658_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio337658.this.playlist = playlist;
                    Audio337658.this.playlist.repeatMode = repeatMode;
                    Audio337658.this.playlist.shuffleMode = shuffleMode;

                    Audio337658.this.syncServicePlaylist(Audio337658.this.playlist);

                    Audio337658.this.refreshList();
                    Audio337658.this.updateShuffleIcon(Audio337658.this.loadShuffleMode());
                    Audio337658.this.updateRepeatIcon(Audio337658.this.loadRepeatMode());

                    if (isPlaylistCurrent) {
                        Audio337658.this.audioService.setPlaylist(Audio337658.this.playlist);
                        Audio337658.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager returned no playlist.
                Audio337658.this.stopRefreshSpinner();
            } else if (!"com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio337658.this.stopRefreshSpinner();
                            break;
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

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.indicator_shuffle) {
				// The tap flips the stored shuffle mode: SEQUENTIAL becomes SHUFFLE, and anything
				// else becomes SEQUENTIAL.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// Each tap moves the repeat mode one step along OFF → ONE_TRACK → ALL_TRACKS → OFF
				// and announces the new mode with a toast.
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
				}
            } else if (id == R.id.prev) {
                // When the service plays this list, the previous action goes to the service.
                // Otherwise only the local index moves and the rows redraw, without any sound.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.play) {
                // The play button hands this screen's list to the service and asks it to play the
                // list's current index. That index falls back to 0 when there is no playlist.
                // Nothing happens while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
				// OFF is also the entry checked for any mode the switch does not list.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item, refreshMenuItem is nulled, so the spinner methods only
            // toggle the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";
                // Share text: the service's track title, unless it is the no-track text, plus the
                // URL when the item is shareable; else the playlist's current item; else a default
                // built from StationNames.getName.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shareWithUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = this.formatTrackTitle(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);

                // The shuffle entries apply the mode but leave handled false, so the superclass
                // also receives the selection.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);

                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only when a playlist is loaded. Otherwise they fall through
                // to the superclass.
                if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
			// The go-to-current-track entry only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
            {
                // Stores the scroll position and current track before the list is rebuilt, so
                // refreshList can scroll back to the same row.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        boolean result = false;
        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                        setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the pending pair first, because the storage-permission answer arrives later in
     * onRequestPermissionsResult. When the permission is already held, the action runs at once and
     * the pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        String permission = null;
        String prompt = null;

        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When Android advises a rationale, a confirm dialog explains the request first. OK
            // then asks for the permission with the stored request code, while Cancel, other
            // buttons or dismissal clear the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio337658.this.pendingRequestCode = -1;
                                Audio337658.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio337658.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio337658.this.pendingRequestCode);
                                break;
                            default:
                            {
                                Audio337658.this.pendingRequestCode = -1;
                                Audio337658.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio337658.this.pendingRequestCode = -1;
                        Audio337658.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here, but the pair is still cleared.
            switch( requestCode )
            {
                case 1:
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                }
                case 2:
                {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                }
                case 3:
                {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemIndex, ringtoneType);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist present, the index valid
     * and the item found, the item not a live stream, and telephony when the type is the phone
     * ringtone. Each failure shows its own toast; success hands the item, playlist folder and type
     * to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast errToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
                        errToast.show();
                    } else {
                        boolean setRingtone = true;
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds are set on devices without one.
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                setRingtone = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (setRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast errToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errToast.show();
                }
            } else {
                Toast errToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errToast.show();
            }
        } else {
            Toast errToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            errToast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException; this class passes only the three handled types.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = "";

        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch( id )
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated sheet view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancelling clear showingTrackInfo, so a later
                        // recreation does not reopen the sheet.
                        Audio337658.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio337658.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // removeDialog drops the managed dialog, so the next showDialog(3) creates
                        // it again.
                        if (Audio337658.this.trackInfoTask != null) {
                            Audio337658.this.trackInfoTask.cancel(true);
                            Audio337658.this.trackInfoTask = null;
                            Audio337658.this.pendingItem = null;
                            Audio337658.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch( id )
        {
            case 3:
            {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Streams are fetched only when the URL differs from lastBadHtml; a matching
                    // URL goes straight to the sheet with TrackMetadata.empty().
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.ActionCallback listener = new AudioTrackCallbackAdapter(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoListener listener = new AudioInfoCallbackAdapter(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "sfx" and uri "a.mp3" open "sfx/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (!(folder == null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (final IOException ex) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // TrackInfoDialogTask is posted with the item, instead of starting
                                // AssetInfoTask.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoDialogTask(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; dialog 3 is removed, with an error
                    // toast, through the handler instead of from inside this prepare call.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            case 2:
            {
                // Fills the sheet only while it is marked as showing. The title falls back to
                // track_has_no_title, and each other section hides its heading, divider and text
                // when its string is null or empty.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    String title = this.trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    if (titleView != null) {
                        titleView.setText(title);
                    }
                    String artist = this.trackInfoArtist;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    String album = this.trackInfoAlbum;
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(album);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    String year = this.trackInfoYear;
                    boolean hasYear = (year != null) && (year.length() > 0);
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(year);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    String shoutcast = this.trackInfoShoutcast;
                    boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(shoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    String desc = this.trackInfoDescription;
                    boolean hasDesc = (desc != null) && (desc.length() > 0);
                    View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (hasDesc) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(desc);
                            descView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied in a runnable posted to the scroll
                                // view, so it runs after the sheet's current layout pass.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the handler swaps the progress dialog for the
     * filled sheet. Callers on other threads thus reach the dialogs through the handler rather
     * than directly.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio337658.this.removeDialog(3);

                    String shoutcastInfo = "";

                    // empty() is compared by identity as the no-metadata marker. With real metadata
                    // the stream name follows the title after a blank line, and a status block is
                    // built for the shoutcast section.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        // With real metadata the title gets a blank line and the stream's song
                        // title. For example, item "Radio" with song "Tune" becomes "Radio", an
                        // empty line, then "Tune".
                        String lineSep = System.getProperty("line.separator");

                        String title = item.title;
                        String streamName = info.getSongTitle();
                        if (streamName.length() > 0) {
                            title += lineSep + lineSep + streamName;
                        }
                        Audio337658.this.trackInfoTitle = title;

                        // A non-zero status picks the online label. The listener counts and
                        // bitrate are formatted into one line each and joined with the platform
                        // line separator.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online  : R.string.metadata_status_offline);
                        String listenersCurrent = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String listenersPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String listenersMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = status + lineSep + listenersCurrent + lineSep + listenersPeak + lineSep + listenersMax + lineSep + bitrate;
                    } else {
                        Audio337658.this.trackInfoTitle = item.title;
                    }
                    Audio337658.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked here, so the sheet for this path
                    // shows only title, shoutcast block and description.
                    Audio337658.this.trackInfoArtist = "";
                    Audio337658.this.trackInfoAlbum = "";
                    Audio337658.this.trackInfoYear = "";
                    Audio337658.this.trackInfoDescription = item.description;
                    Audio337658.this.trackInfoScrollY = 0;
                    Audio337658.this.showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the sheet: the lookup is over, so it is
     * no longer kept for cancelling.
     */
    static void clearTrackInfoTask(Audio337658 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Called by the track-info helpers before the sheet opens: new info starts scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio337658 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: no item waits for info any more, so a recreated screen
     * does not fetch again.
     */
    static void clearPendingTrackInfoItem(Audio337658 activity) {
        activity.pendingItem = null;
    }

    /**
     * False for a null URL. Otherwise true unless the URL equals lastBadHtml, so a null
     * lastBadHtml gives true for any URL.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = true;

        int idx = item.getItemId();
        if( idx != -1 )
        {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch( groupId )
            {
                case 1:
                    if( this.ringtoneMenuEnabled )
                    {
                        // The ringtone groups first need permission to write system settings.
                        // Without it, the system settings screen is opened through
                        // requestWriteSettingsPermission, and onActivityResult resumes from there.
                        boolean canWriteSettings = canWriteSettings();
                        if( canWriteSettings )
                        {
                            setRingtoneWithPermission(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;
                case 2:
                    if( this.notificationMenuEnabled )
                    {
                        boolean canWriteSettings = canWriteSettings();
                        if( canWriteSettings )
                        {
                            setRingtoneWithPermission(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;
                case 3:
                    if( this.alarmMenuEnabled )
                    {
                        boolean canWriteSettings = canWriteSettings();
                        if( canWriteSettings )
                        {
                            setRingtoneWithPermission(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;
                case 4:
                    if( this.shareMenuEnabled )
                    {
                        if( this.playlist != null )
                        {
                            AudioItem aItem = this.playlist.getItem(idx);
                            if( aItem != null )
                            {
                                // Shares the formatted row title. An empty result falls back to
                                // the station-name text, as the toolbar share does.
                                String title = formatTrackTitle(aItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( intent != null )
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 5:
                    handled = false;
                    break;
                case 6:
                    if( this.playlist != null )
                    {
                        AudioItem aItem = this.playlist.getItem(idx);
                        if( aItem != null )
                        {
                            aItem.type.isLiveStream();
                            // Only the item is stored here. onPrepareDialog for dialog 3 starts
                            // the matching lookup when the dialog shows.
                            this.pendingItem = aItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if( this.playlist != null )
                    {
                        AudioItem aItem = this.playlist.getItem(idx);
                        // Groups 11 and 12 download cacheable, non-live rows. With the cache
                        // service bound they call it directly; otherwise they send a DOWNLOAD
                        // intent. They differ only in the last download flag and the AUTOPLAY
                        // extra: true for 11 and false for 12.
                        if( aItem != null && aItem.isCacheable() && !aItem.type.isLiveStream() )
                        {
                            if( this.cacheService != null )
                            {
                                this.cacheService.download(aItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.pelberix.soundeffects.AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if( this.playlist != null )
                    {
                        AudioItem aItem = this.playlist.getItem(idx);
                        if( aItem != null && aItem.isCacheable() && !aItem.type.isLiveStream() )
                        {
                            if( this.cacheService != null )
                            {
                                this.cacheService.download(aItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.pelberix.soundeffects.AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. There is no intent-based fallback
                    // for this action.
                    if( this.playlist != null && this.cacheService != null )
                    {
                        AudioItem aItem = this.playlist.getItem(idx);
                        if( aItem != null )
                        {
                            this.cacheService.cancelDownload(aItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row from the start through
                    // playTrackAt.
                    playTrackAt(idx);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Pause (16) and stop (17) are only sent when the service holds a playlist
                // equivalent to this one and the chosen row is its current one. Autoplay is
                // switched off first.
                case 16:
                    if( this.audioService != null )
                    {
                        boolean isPlayingPlaylist = false;
                        if( this.playlist != null )
                        {
                            Playlist svcPlaylist = this.audioService.getPlaylist();
                            if( this.playlist.isSameAs(svcPlaylist) )
                            {
                                if( this.playlist.isCurrentIndex(idx) )
                                {
                                    isPlayingPlaylist = true;
                                }
                            }
                        }
                        if( isPlayingPlaylist )
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                case 17:
                    if( this.audioService != null )
                    {
                        boolean isPlayingPlaylist = false;
                        if( this.playlist != null )
                        {
                            Playlist svcPlaylist = this.audioService.getPlaylist();
                            if( this.playlist.isSameAs(svcPlaylist) )
                            {
                                if( this.playlist.isCurrentIndex(idx) )
                                {
                                    isPlayingPlaylist = true;
                                }
                            }
                        }
                        if( isPlayingPlaylist )
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                // The track is rewound to 0 only when this playlist is in the service. In both
                // branches the row's saved cache position is set to 0 when the cache service is bound,
                // and then the list is redrawn.
                case 18:
                    if( this.audioService != null )
                    {
                        if( this.playlist != null )
                        {
                            boolean isPlaylistActive = false;
                            Playlist svcPlaylist = this.audioService.getPlaylist();
                            if( this.playlist.isSameAs(svcPlaylist) )
                            {
                                if( this.playlist.isCurrentIndex(idx) )
                                {
                                    isPlaylistActive = true;
                                }
                            }
                            boolean updateAdapter = false;
                            if( isPlaylistActive )
                            {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if( this.cacheService != null )
                                {
                                    this.cacheService.setPosition(this.playlist.getUri(idx), 0);
                                }
                                updateAdapter = true;
                            } else {
                                if( this.cacheService != null )
                                {
                                    this.cacheService.setPosition(this.playlist.getUri(idx), 0);
                                    updateAdapter = true;
                                }
                            }
                            if( updateAdapter )
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if( adapter != null )
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached copy, directly when the cache service is bound and
                    // through a DELETE intent when it is not.
                    if( this.playlist != null )
                    {
                        AudioItem aItem = this.playlist.getItem(idx);
                        if( aItem != null )
                        {
                            if( this.cacheService != null )
                            {
                                this.cacheService.delete(aItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), com.pelberix.soundeffects.AudioCacheService.class);
                                intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", aItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if( handled == false )
            {
                if( super.onContextItemSelected(item) )
                {
                    handled = true;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings page
     * for this package with request 50, and any other button or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        String message = "";

        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio337658.this.pendingRequestCode = -1;
                        Audio337658.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio337658.this.pendingRequestCode = -1;
                Audio337658.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned. From
     * API 23 on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio337658_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks it up by R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultId(this);
        }

        // Tracks whether a track-info lookup was in progress when the state was saved. In that
        // case the load below asks for a max age of 0.
        boolean pendingFetch = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingFetch = true;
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
                setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh launch (no bundle) allows one auto-play of track 0 once both the list and the
        // service are available.
        this.pendingPlaylistRefresh = savedInstanceState == null;

        // When the manager is not already loading this list, an expandable list is loaded from its
        // saved JSON file and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // A fixed list is built right away from the resource arrays.
        if (!Audio337658_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337658_track_types, R.array.Audio337658_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86,400,000 ms (24 × 60 × 60 × 1000) on a normal start. It is 0
                // while a track-info sheet or lookup is being restored.
                long maxAge = 0;
                if (!this.showingTrackInfo && !pendingFetch) {
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                Intent intent = new Intent("com.pelberix.soundeffects.Audio337658.PlaylistManager.action.LOAD", null, this, com.pelberix.soundeffects.Audio337658_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337658_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
				// A fixed list is built from the four resource arrays with the stored modes, so it
				// is ready without any broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio337658/playlist_815366_686137_337658";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
					R.array.Audio337658_track_files,
					R.array.Audio337658_track_titles,
					R.array.Audio337658_track_descriptions,
					R.array.Audio337658_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				this.playlist = trackBuilder.build();

                this.refreshList();
            }
        } else {
            // While the manager is still working on this list, only the flags are recomputed on a
            // fresh start. If the manager is expanding, the spinner starts, and the result arrives
            // later through the receiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337658_track_types, R.array.Audio337658_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio337658_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // White is the value applyThemeColors treats as a request to take the text colour from the
        // toolbar theme.
        this.applyThemeColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the sheet is showing. Otherwise
        // the last stored offset is saved.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, player state and current track each time the screen leaves the
        // foreground.
        this.savePreferences();
        this.configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does nothing without a layout manager. A result of -1 from the visibility query (no row
     * fully visible) is stored as row 0. commit writes synchronously before returning.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.pelberix.soundeffects.audio.action.START", null, this, AudioService.class);
            // Start and play intents in this class all pass 0 as PLAYER_TYPE.
            intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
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
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelberix.soundeffects.Audio337658.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio337658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            // A bind still in progress is also unbound, which withdraws the connection request.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the blink leaves the time label visible, so it is not left hidden when the
        // screen returns.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        this.stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info lookup and drops the item and the service reference, so
        // nothing from a finished lookup refers back to the destroyed screen.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the saved row, and may auto-play once.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337658);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            boolean isPlaylistCurrent = this.playlist.isSameAs(svcPlaylist);
            // Auto-play starts track 0 only when the service is stopped, or paused on a different
            // list. For example, a service paused on this same list keeps its position.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistCurrent)) {
                playTrackAt(0);
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it to the JSON file
     * afterwards. The empty playlist set as pending carries only id, modes, source and class
     * name; the outcome comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, both of
     * which stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337658.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), com.pelberix.soundeffects.Audio337658_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio337658/playlist_815366_686137_337658";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist playlist = builder.build();

		com.pelberix.soundeffects.Audio337658_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337658_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337658_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337658_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337658_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337658_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshSpinner();
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent is sent.
     * The manager writes it to the same JSON file that LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337658.PlaylistManager.action.SAVE", null, this, com.pelberix.soundeffects.Audio337658_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337658_playlist.json");
        com.pelberix.soundeffects.Audio337658_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * With a refresh item the action view is expanded and no later start is needed. Without one,
     * refreshSpinning is set, so onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshSpinner() {
        boolean refreshing = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshing = false;
        }
        this.refreshSpinning = refreshing;
    }

    /**
     * Collapses the action view when present, and always clears the pending-start flag.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeIconColor, while SHUFFLE keeps the current
     * drawable and tints it defaultIconColor. Any other mode is handled like SEQUENTIAL and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeIconColor; break;
				case SHUFFLE:
					color = defaultIconColor; break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with activeIconColor, and ONE_TRACK the repeat-one icon with
     * defaultIconColor. ALL_TRACKS uses the plain icon, and the shared setColorFilter after the
     * switch replaces the colorPrimary tint with defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor; break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor; break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the screen's list and the service's list get the new mode. When they have the same
     * order (the same instance does) it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!svcPlaylist.hasSameOrder(this.playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        // The modes live in a named preferences file under PLAYLIST_MODE and REPEAT_MODE, separate
        // from the per-activity preferences that savePreferences uses.
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service, the local list and the icon, then stores it. A non-empty
     * message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name is read with OFF as the default. valueOf throws if the stored name is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if( mode == null )
        {
            if( this.playlist != null )
            {
                mode = this.playlist.repeatMode;
            }
            else if( this.audioService != null )
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * This mirrors loadRepeatMode, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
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
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // True when the device has a phone radio, or when telephony can't be queried.
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(primaryTextColor);
    }

    /**
     * White means "take the colour from the toolbar theme"; any other value is used as given.
     * activeIconColor is then the theme's inactive variant of that colour. The play controls and
     * times use the default colour, and the shuffle and repeat indicators the active one.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == 0xffffffff) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.defaultIconColor = primaryTextColor;
            }
        } else {
            this.defaultIconColor = primaryTextColor;
        }
        this.activeIconColor = this.defaultIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultIconColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs reports equal to this one; a missing
     * service or playlist counts as not playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            boolean isCurrentPlaylist = this.playlist.isSameAs(svcPlaylist);
            if (isCurrentPlaylist) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Looks the bar up each time it runs. The bar is disabled unless the service plays this list.
     * When it does, the bar gets max, position and times, a user-drag listener, and matching
     * play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, in the same units the service uses
                    // for getCurrentPosition and the POSITION_CHANGED extra.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is filled from the service only when no title view is cached
                        // yet. That is why playTrackAt drops trackTitleView before calling here.
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int time = this.audioService.getCurrentPosition();
                    String timeText = "";
                    // A position of -1 shows 0:00 with an empty bar. A real position sets both, as
                    // formatted by TimeFormatter.
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        timeText = TimeFormatter.format(time);
                    } else {
                        timeText = "0:00";
                    }
                    this.setTotalTime(timeText);
                    if( this.audioService.isPlaying() )
                    {
                        // Schedules the first of the once-a-second progress updates, which stop
                        // rescheduling once the service is no longer playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only while the service plays this
                        // list. The time label follows the thumb even when no seek is sent.
                        if( fromUser )
                        {
                            if( Audio337658.this.audioService != null )
                            {
                                if( Audio337658.this.isPlayingThisPlaylist() )
                                {
                                    Audio337658.this.audioService.seekTo(progress);
                                }
                                Audio337658.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                } );

                boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isPlaying);
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service's list is this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean disablePlay = false;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            disablePlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local index first, then fetches the item through the adapter. With a service
     * bound, it hands the list over and sends play with the row as TRACK_INDEX; with no item or no
     * service, only the index changes.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", position);

                startService(intent);
                this.trackTitleView = null;
                // If the connection is not bound yet, the same play intent is used to bind, and
                // updateSeekBar then runs from onServiceConnected.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    /**
     * On connect it updates the controls and starts the blink if paused on this list. It then
     * takes the service's list when it isSameAs this one, or hands over this list when the
     * service's list is null or empty. A pending first-launch auto-play runs next, and the mode
     * icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio337658.this.audioService = (AudioService) binder.serviceReference.get();
            Audio337658.this.serviceBound = true;

            Audio337658.this.updateSeekBar();

            if( Audio337658.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio337658.this.isPlayingThisPlaylist() )
            {
                if( Audio337658.this.blinkTimer != null )
                {
                    Audio337658.this.blinkTimer.start();
                }
            }
            if( Audio337658.this.playlist != null && Audio337658.this.audioService != null )
            {
                Playlist svcPlaylist = Audio337658.this.audioService.getPlaylist();
                if( svcPlaylist != null && svcPlaylist.size() != 0 )
                {
                    if( Audio337658.this.playlist.isSameAs(svcPlaylist) )
                    {
                        // Adopting the service's instance makes screen and service share one
                        // object, so index changes made by either are seen by both.
                        Audio337658.this.playlist = svcPlaylist;
                        Audio337658.this.audioService.startPosition = 0;
                        Audio337658.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio337658.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    Audio337658.this.audioService.setPlaylist(Audio337658.this.playlist);
                    Audio337658.this.audioService.startPosition = 0;
                    Audio337658.this.audioService.setAutoPlay(false);
                }
                // On a fresh start track 0 plays as soon as the service connects, under the same
                // condition as in refreshList.
                if( Audio337658.this.pendingPlaylistRefresh )
                {
                    boolean isPlaylistCurrent = Audio337658.this.playlist.isSameAs(svcPlaylist);
                    if( Audio337658.this.audioService.isStopped() || (Audio337658.this.audioService.isPaused() && !isPlaylistCurrent) )
                    {
                        Audio337658.this.playTrackAt(0);
                    }
                    Audio337658.this.pendingPlaylistRefresh = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = Audio337658.this.loadShuffleMode();
            Audio337658.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio337658.this.loadRepeatMode();
            Audio337658.this.updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the bound flag drops. audioService keeps the last reference until onDestroy.
            Audio337658.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // On connect it opens this screen's cache index file, Audio337658_cache.dat, before
            // any cache lookups.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio337658_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            cacheSource = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Every stop path in
     * this class sets it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Copies the service's position onto the bar and time label, and reschedules itself after 1000
     * ms while the service reports playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
          if( audioService != null )
          {
              if( seekBar != null )
              {
                  int progress = audioService.getCurrentPosition();
                  if(progress != -1) {
                      seekBar.setProgress(progress);
                      String text = TimeFormatter.format(progress);
                      setCurrentTime(text);
                  } else {
                      seekBar.setProgress(progress);
                      setCurrentTime("0:00");
                  }

                  if( audioService.isPlaying() ) {
                      seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
          }
      }
    };

}
