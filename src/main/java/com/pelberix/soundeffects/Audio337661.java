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
 * Activity class that shows a music playlist.
 */

public class Audio337661 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

    // Member classes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for five playback actions and unregistered in onStop, so it runs
         * only while the activity is started. Every action is skipped unless the service is
         * playing this screen's playlist, and that check also guarantees that service and playlist
         * are non-null for all the code below it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // ignore broadcasts from unrelated players
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                // The state extra is turned into the enum by name, so a missing extra or a name
                // that is not a PlaybackState constant throws from valueOf instead of reaching the
                // default case.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    case Preparing:
                    {
                        // Preparing resets the controls for the track about to start: the title
                        // comes from the service, the pause button replaces the play button,
                        // blinking left over from an earlier pause stops, and the seek bar and
                        // time label go back to zero.
                        if (service != null)
                        {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped:
                    {
                        // On Stopped the position resets to 0:00 and the play button returns. The
                        // title is cleared unless it currently reads the no_track text, so a "no
                        // track" message stays visible while a real track name is removed.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        // refreshPlayerControls re-reads duration and position from the service
                        // and, because the service is now playing, schedules progressUpdater so
                        // the seek bar moves once a second.
                        shouldRefreshControls();
                        refreshPlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        // Paused leaves the seek bar where it is; the play button comes back and
                        // the current time starts blinking until another state calls stopBlinking.
                        updatePlayButtons(false);

                        // blink the current time while paused
                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }

                // The whole list is redrawn after each state change so any row that reflects the
                // playback state is refreshed along with the controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent; the same value drives the seek
                    // bar and, formatted by TimeFormatter, the current-time label.
                    int position = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isDebugEnabled();
            }
            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // An empty or missing text becomes the no_track string. A real text is blanked
                // instead when the service is stopped and the label does not already read
                // no_track; for example, a "Rain" broadcast arriving after Stopped leaves the
                // title empty, matching what the Stopped branch did.
                String nowPlayingText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelberix.soundeffects.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
            {
                // An error replaces the track title with its message; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }  // onReceive
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Both the loaded and the expanded branch replace the playlist with the one in
            // Audio337661_PlaylistManager's static slot, but keep the repeat and shuffle modes
            // from preferences instead of the ones stored with the loaded list.
            if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // hand the new playlist to the service unless it is playing a different one
                boolean updateServicePlaylist = true;
                // This check runs before playlist is reassigned below, so it compares the
                // service's playlist with the screen's previous one. A service that holds no
                // playlist at all counts as a match.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // A null playlist from the manager leaves the screen exactly as it was.
                Playlist newPlaylist = Audio337661_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The new playlist reaches the service first so the service's current track
                    // can be carried over into it; then the rows and mode icons are redrawn and
                    // the result is written back to Audio337661_playlist.json through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistToFile();

                    if (updateServicePlaylist)
                    {
                        // service is non-null here, because updateServicePlaylist was set to false
                        // whenever it was null.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    shouldRefreshControls();
                    refreshPlayerControls();
                    isDebugEnabled();

                    // After the refresh the blinking state is restored: a service paused on this
                    // playlist makes the current time blink again.
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt from resources; the
                // refresh animation started by expandPlaylist is stopped by the PLAYLIST_EXPANDED
                // branch or by an ERROR_EXPANDING status below.
                expandPlaylist();
            }
            else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // hand the new playlist to the service unless it is playing a different one
                boolean updateServicePlaylist = true;
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Unlike the loaded branch, this one neither saves the file itself, since
                // expandPlaylist asks the manager to save after expanding, nor refreshes the
                // player controls.
                Playlist newPlaylist = Audio337661_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateServicePlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    isCacheEnabled();
                }

                // Progress stops even when the manager had no playlist, so the refresh animation
                // is not left running after an expansion ends.
                stopProgress();
            }
            else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText shadows the field, so an error status never touches the
                // saved track title. The status name must match a PlaylistStatus constant or
                // valueOf throws; only ERROR_EXPANDING has an effect, stopping the refresh
                // animation.
                String statusText = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Recomputes the cache flags and states of every playlist entry on a background thread and
     * reports whether anything changed. activity must be assigned before execute, since every step
     * reads the playlist, the player service and the cache service through it.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object>
    {
        Audio337661 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object ... noParams)
        {
            boolean cacheStateChanged = false;

            // we have both a playlist and a cache service:
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change made while the loop is running
                // takes effect only on the next run.
                boolean offlineModeEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // service exists
                if (activity.service != null)
                {
                    // is it playing this playlist
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());

                    // get current track, if playing this playlist
                    AudioItem currentItem =
                            (isPlayingThisPlaylist)
                                ? activity.service.getCurrentItem()
                                : AudioItem.empty();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it after the current item.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isSameItem = item.matches(currentItem);

                        // Only entries the cache already knows are unpinned or moved between
                        // states here; the current track's state further down is written without
                        // this check.
                        if (activity.cacheService.contains(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            // A pinned entry is unpinned unless offline mode is on and its file
                            // exists on disk.
                            if (cacheItem.cached && !(offlineModeEnabled && activity.isFileCached(itemUri)))
                            {
                                // Example: with offline mode off, a pinned entry is unpinned even
                                // though its file is on disk; with offline mode on, it stays
                                // pinned only while isFileCached finds that file.
                                activity.cacheService.setCached(itemUri, false);
                                cacheStateChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A queued entry is downloaded only when auto-download is on, and
                            // only for cacheable items that are not live streams.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current track of this playlist is reset to STOPPED;
                                // when the service is on another playlist, every such mark in this
                                // list is reset.
                                if (!isPlayingThisPlaylist || !isSameItem)
                                {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheStateChanged = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while the service plays
                        // it and PAUSED while it is paused; a stopped service leaves it as the
                        // checks above set it. Each of these writes counts as a change even if the
                        // state was already the same.
                        if (isPlayingThisPlaylist && isSameItem)
                        {
                            if (activity.service.isPlaying())
                            {
                                if (activity.service.isStreaming())
                                {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                cacheStateChanged = true;
                            }
                            else if (activity.service.isPaused())
                            {
                                activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                cacheStateChanged = true;
                            }
                        }
                    }
                }
                // service was not created or had been destroyed
                else
                {
                    // Without a player service there is no current track, so only the pinned flags
                    // are checked against offline mode and the files on disk.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.cacheService.contains(itemUri)
                                    && activity.cacheService.getItem(itemUri).cached
                                    && !(offlineModeEnabled && activity.isFileCached(itemUri)))
                            {
                                activity.cacheService.setCached(itemUri, false);
                                cacheStateChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            Boolean result = new Boolean(cacheStateChanged);
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only when a change was reported and the
            // task was not cancelled, so a task cancelled in onStop leaves the views alone.
            boolean cacheStateChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && cacheStateChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fields

    private static boolean controlsEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a stopped player may clear the title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; almost every
     * control path checks it for null before use.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; cacheBound records whether the binding is held.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Root of the track info dialog layout, inflated when dialog 2 is created and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved with the instance state and reapplied when the
     * dialog is prepared again; reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, filled by setTrackInfo or by the tag callback in onPrepareDialog
     * and saved with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; while it is set, onSaveInstanceState stores it so dialog 3
     * can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch reported code -3 or -1; isNewHtml uses it
     * to skip fetching that URL again.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from Audio337661_PlaylistManager instead of fixed resource
     * arrays; saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state; the first of refreshList or onServiceConnected
     * that sees both a playlist and a service may start track 0, and clears it.
     */
    private boolean autoStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose expanded action view stands for refresh progress; null before the menu
     * exists or when the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Progress requested before refreshItem existed; onCreateOptionsMenu starts it once the item
     * is there.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; saved so a recreated activity knows the dialog
     * was open.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate takes the default from StationNames; names the station in share texts when
     * nothing better is known.
     */
    int stationId = -1;
    /**
     * Context menu action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and its
     * row index; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; the initial values are replaced by applyColors,
     * which onCreate calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playerBinding is set when bindService is called and playerBound when the connection arrives;
     * onStop unbinds when either is set, so a binding requested but not yet connected is also
     * undone.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * These flags gate the matching context menu entries and their handlers, and the share action
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Posts the track info dialog work; created with the activity, so its runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, restarts blinking for a
     * service paused on this playlist, reconciles this screen's playlist with the service's and
     * may start the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the field keeps it after unbinding
            // and only onDestroy clears it.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;

            // init UI
            refreshPlayerControls();
            isDebugEnabled();

            if (service.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist())
            {
                startBlinking();
            }

            if (playlist != null && service != null)
            {
                Playlist svcPlaylist = service.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // When the service already holds the same playlist by isSameAs, its object
                    // replaces ours so both share one current index and player state, and the
                    // adapter is switched to it. isCacheEnabled returns false, so auto-play is
                    // turned off here.
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        service.startPosition = 0;
                        service.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist or an empty one receives ours; a service holding
                    // a different non-empty playlist keeps it.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // start playing first track when the service is stopped, or paused on a different
                // playlist, as in refreshList
                if (autoStart)
                {
                    // Example: a service paused on another screen's playlist is switched to track
                    // 0 of this one, while a service paused on this same playlist is left paused.
                    boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                    if (service.isStopped() || service.isPaused() && !samePlaylist)
                    {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache index for this screen is loaded from Audio337661_cache.dat as soon as the
            // cache service is available.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio337661_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The cache session is dropped together with the connection.
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick shows the current-time label if blinkOn is set and hides it otherwise, then flips
     * blinkOn, so the label alternates from tick to tick; stopBlinking forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                            (blinkOn)
                            ? View.VISIBLE
                            : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Moves the seek bar once a second while the service plays, and stops rescheduling itself as
     * soon as the service is no longer playing or seekBar has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (service == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int currentPosition = service.getCurrentPosition();
                // A position of -1 is still written to the seek bar, with the label showing 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            isDebugEnabled();
        }
    };

    /**
     * These four helpers return fixed values; because isCacheEnabled returns false, every
     * setAutoPlay(isCacheEnabled()) call passes false.
     */
    private static boolean shouldRefreshControls()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * From Android 6.0 on, writing system settings needs a per-app grant that
     * Settings.System.canWrite reports; on earlier versions true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone menu entry and makes setAsSound refuse a ringtone.
     */
    private boolean hasPhone()
    {
        boolean result = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expanding the refresh action view starts the animation. Before the menu exists the request
     * is kept in refreshing and replayed by onCreateOptionsMenu.
     */
    private void startProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else
        {
            // set flag so when the actionbar is populated we can start the animation
            refreshing = true;
        }
    }

    private void stopProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time label visible, since a tick may have left it hidden; nothing
     * happens before currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the modes stored in preferences, not the playlist object.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is bound and a file exists at its cache path for url; a
     * null or empty url counts as not cached.
     */
    private boolean isFileCached(String url)
    {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getCacheFilePath(url)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio337661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 returns from the system write-settings page opened by requestSettingsPermission.
     * With the grant given, the pending action moves on to the storage permission step; without
     * it, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Clicks from the player bar. Play, pause and stop need a bound service; previous and next
     * fall back to moving the local playlist's current index when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // The service receives this playlist and is told to play its current index, or 0
                // without a playlist, so play also switches a service that was on another
                // playlist.
                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (service != null)
                {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (service != null)
                {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on another playlist nothing starts playing: only this
                // playlist's current index moves and the rows are redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // default is sequential
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, announcing the new mode in a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. An index of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // selected track index
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without the
            // write-settings grant the user is asked first and the choice waits in pendingType and
            // pendingIndex; an entry whose flag is off does nothing but still counts as handled.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestSettingsPermission(1, index);
                    }
                }
            }
            return true;
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestSettingsPermission(2, index);
                    }
                }
            }
            return true;
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestSettingsPermission(3, index);
                    }
                }
            }
            return true;
            case 4:
            {
                // The share text comes from describeItem, or names the station when the item
                // yields no text; a missing playlist or item only shows a toast and nothing is
                // shared.
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareMessage = describeItem(audioItem);
                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            return true;
            // Group 6 keeps the item in pendingItem and opens dialog 3, whose onPrepareDialog
            // starts the track info fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
            // Group 11 downloads a cacheable track that is not a live stream, with AUTOPLAY set;
            // group 12 below does the same without it. Without a bound cache service the request
            // goes out as an intent that starts AudioCacheService.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent =
                                new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent =
                                new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 13:
            {
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent route for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            return true;
            case 16:
            {
                if (service != null && playlist != null)
                {
                    // Acts only when the service is on this playlist and the index is its current
                    // one.
                    boolean restart = (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (restart)
                    {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
            }
            return true;
            // Stop follows the same rule as pause above, acting only on the row that is the
            // current track of the playlist the service plays.
            case 17:
            {
                if (service != null && playlist != null)
                {
                    boolean restart = (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (restart)
                    {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
            }
            return true;
            case 18:
            {
                // Group 18 rewinds. For the current track the player seeks to 0 and the cached
                // position is reset; for any other row only the cached position is reset, which
                // needs a bound cache service. The list is redrawn only when something changed.
                if (service != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            // Group 19 deletes the cached copy of the track, directly or through a DELETE intent
            // to AudioCacheService.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent intent =
                                new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            // Groups 14 and 15 both play the track, just as tapping its row does.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the player bar and the list, restores dialog and title state, then either asks
     * Audio337661_PlaylistManager to load the playlist or builds it from resources; playback can
     * start only later, once both a playlist and a bound service exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // call superclass
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio337661_activity_title);

        // The stub is replaced by the music_controls layout, and NO_ID keeps the inflated root's
        // own id; the buttons below are then found by their ids.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null)
        {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null)
        {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null)
        {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null)
        {
            imgBtn.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;
        // A dialog showing or a fetch in progress before recreation counts as gettingTrackInfo,
        // which sets the playlist load's max age to 0 below; the restored pendingItem lets dialog
        // 3 restart its fetch.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Only a fresh start may play automatically; a recreated activity leaves the service doing
        // whatever it was doing.
        autoStart = (savedInstanceState == null);

        if (!Audio337661_PlaylistManager.isLoading(this))
        {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            // On the expandable path the list stays empty until playlistReceiver gets
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337661_track_types, R.array.Audio337661_track_files);

            // if playlist is expandable
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // load playlist from file; if it doesn't exist or is too old it will be re-downloaded
                long maxAge =
                    (!showingTrackInfo && !gettingTrackInfo)
                    ? 86400000L
                    : 0L;
                Intent loadIntent = new Intent("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.LOAD", null, this, Audio337661_PlaylistManager.class);
                loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337661_playlist.json");
                loadIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }

            // playlist isn't expandable
            else
            {
                // A fixed list is built straight from the four resource arrays with the stored
                // shuffle and repeat modes, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio337661/playlist_815366_686137_337661";
                    builder = builder.fromResources(this, R.array.Audio337661_track_files, R.array.Audio337661_track_titles, R.array.Audio337661_track_descriptions, R.array.Audio337661_track_types);
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.activityClassName = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // playlist is being loaded by the manager
            if (savedInstanceState == null)
            {
                // After a start with no saved state the flags are recomputed here; otherwise they
                // came from the bundle. When the manager is expanding, the refresh animation is
                // requested now.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337661_track_types, R.array.Audio337661_track_files);
            }

            if (Audio337661_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched, and dialog 2
     * shows the result. Managed dialogs are created once and reused until removeDialog, so their
     * contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the running fetch and forgets the item, so it is no
                            // longer saved with the instance state; without a task the dialog is
                            // simply dismissed.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = progressDialog;
            }
            break;
            case 2:
            {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog
                                // and the saved state no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled the share entry sits on the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be re-expanded; a refresh requested
        // earlier through startProgress starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                startProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy()
    {
        // call superclass
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // dispatch on item id
        switch (item.getItemId())
        {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh:
            {
                // Refresh saves the scroll position, then rebuilds the playlist through the
                // manager; playlistReceiver's PLAYLIST_EXPANDED branch installs the result and
                // stops the animation.
                handled = true;
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.repeat_mode_all:
            {
                // A repeat entry counts as handled only when a playlist exists; the chosen mode is
                // stored without a toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.share:
            {
                handled = true;

                // The share text prefers what the service is playing: listening_to with the
                // now-playing text unless that is no_track, plus the track uri when shareWithUri
                // allows it. Without a track it describes the playlist's current item, and as a
                // last resort it names the station.
                String message = "";
                if (service != null && service.hasTrack())
                {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.shareWithUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected receives
            // them as well.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.stop:
            {
                handled = true;

                if (service != null)
                {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            break;
            default:
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // call superclass
        super.onPause();
        // The list's scroll position is saved on every pause so refreshList can restore it.
        saveListState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // call superclass
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading,
                // line and text are shown only when its field is non-empty; a track with no album,
                // for example, hides all three album views.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    title.setText((trackTitle != null && trackTitle.length() > 0)
                        ? trackTitle
                        : getString(R.string.track_has_no_title));
                }

                View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                sectionLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                sectionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the new description text
                            // has been laid out.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
            {
                // Dialog 3 starts its fetch when it is prepared, so a pendingItem restored in
                // onCreate restarts the fetch after recreation.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    final AudioItem selectedItem = item;

                    // live streams: read stream metadata
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URL last failed is not fetched again; the dialog
                        // shows right away with empty metadata instead.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                new MetadataFetchTask.ActionCallback()
                                {
                                    @Override
                                    public void onResult(TrackMetadata metadata)
                                    {
                                        showTrackInfo(selectedItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code)
                                    {
                                        // Codes -3 and -1 (no page, unreadable page) remember the
                                        // URL in lastBadHtml, so isNewHtml skips the fetch next
                                        // time.
                                        if (code == -3 || code == -1)
                                        {
                                            lastBadHtml = url;
                                        }
                                    }
                                }
                            );
                            this.trackInfoTask = metadataTask;
                            // onResult leads to showTrackInfo, which swaps dialog 3 for dialog 2;
                            // onError leaves dialog 3 as it is.
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // Runs on the main thread. The file's tags fill artist, album and
                                // year (blank without tags); the rest is set as showTrackInfo
                                // sets it.
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackTitle = selectedItem.title;
                                trackArtist = trackInfo != null ? trackInfo.artist : "";
                                trackAlbum = trackInfo != null ? trackInfo.album : "";
                                trackYear = trackInfo != null ? trackInfo.year : "";
                                trackShoutcast = "";
                                trackDescription = selectedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // if it's an asset, scan data directly
                        if (item.isAsset())
                        {
                            // For assets the path is the playlist folder joined to the item uri,
                            // so folder "sounds" and uri "rain.ogg" give "sounds/rain.ogg"; a null
                            // or empty folder leaves the uri unchanged.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;

                            try
                            {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened the fetch is abandoned, and
                                // removing the progress dialog is posted so it happens after this
                                // prepare call has finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            // Any other file is read from its uri by StreamMetadataTask, which
                            // reports to the same callback.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // on the handler's next pass.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            }
                        );
                    }
                }
            }
            break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int groupIndex =
                    (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(groupIndex);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int subItemResId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        subItemResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subItemResId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(subItemResId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending action types passed by setSoundWithPermission, and action 3
     * (alarm) maps to sound type 4 for setAsSound. The pending action is cleared after every
     * result, granted or not, and for other codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 1);
                }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 2);
                }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 4);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // call superclass
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // call superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // call superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror the ones onCreate reads, including the spelling "LastBad7Html", so a
     * change on one side needs the same change on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // call superclass
        super.onSaveInstanceState(outState);

        // if user is getting track info
        if (pendingItem != null)
        {
            // save currently-processing item
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // save flag for track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save track info to re-populate dialogs if shown
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers each time the activity starts; onStop
     * undoes all of it, and the null and flag checks stop a second registration or bind in
     * between.
     */
    @Override
    protected void onStart()
    {
        // call superclass
        super.onStart();

        // get player type from settings
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!playerBound && !playerBinding)
        {
            // bind only once
            playerBinding = true;

            // Bind to AudioService, creating it if necessary
            Intent startIntent = new Intent("com.pelberix.soundeffects.audio.action.START", null,
                Audio337661.this, AudioService.class);
            // Player type 0 matches the type the play button sends with its request.
            startIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; service is assigned later, in
            // playerConnection.onServiceConnected, not here.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheBound)
        {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null,
                Audio337661.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null)
        {
            // Create and register AudioServiceReceiver to handle service events.
            IntentFilter serviceReceiverFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, serviceReceiverFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Create and register SetRingtoneReceiver to handle service events.
            IntentFilter serviceReceiverFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, serviceReceiverFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter serviceReceiverFilter = new IntentFilter("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceReceiverFilter.addAction("com.pelberix.soundeffects.Audio337661.PlaylistManager.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, serviceReceiverFilter);
            }
        }

        // Controls are refreshed with whatever service reference remains from before; the
        // connection refreshes them again once bound.
        refreshPlayerControls();
    }

    @Override
    protected void onStop()
    {
        // call superclass
        super.onStop();

        // An expandable playlist is written back to its file on stop unless the manager is already
        // saving.
        if (playlistExpandable)
        {
            if (!Audio337661_PlaylistManager.isSaving(this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (playerBound || playerBinding)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // remove cached references
        trackTitleView = null;
        // Cached views are cleared so they are looked up again later; a null trackTitleView also
        // makes refreshPlayerControls take the title from the service.
        seekBar = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A bgColor of -1 means the swatch had no background color; the text color is applied
        // either way.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout musicControllerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControllerLayout != null)
            {
                musicControllerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A textColor of -1 takes the text color from the toolbar theme, and if the theme attribute
     * cannot be resolved activeColor keeps its previous value. inactiveColor is derived from
     * activeColor through the same theme and tints the shuffle and repeat indicators.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * With title "Rain", artist "A" and year "2001" the text is "Rain (A, 2001)"; with album "B"
     * and no artist it is "Rain (B, 2001)"; with only a year it is "Rain (2001)". Without a title
     * the url is used. A non-empty result is wrapped in the listening_to string; otherwise "" is
     * returned.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // append the details in parentheses: "title (artist, album, year)"
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // With shareWithUri the uri follows after a space, giving for example "Rain (A,
                // 2001)" followed by a space and the uri.
                text = item.shareWithUri()
                    ? ((title.length() > 0) ? title + " " : title) + item.uri
                    : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable in the inactive tint; SHUFFLE keeps the
     * current drawable and only tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling each when it is
     * turned on, then updates the icon, stores the mode under PLAYLIST_MODE for getShuffleMode,
     * and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (service != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // shuffle the service's playlist unless it is the same as ours
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    {
                        // When the service holds the very object adopted in onServiceConnected, it
                        // was already shuffled above and has the same order, so it is not shuffled
                        // a second time.
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences to disk before returning.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps setAsSound's types 1, 2 and 4 to display names; any other value, including the context
     * menu's 3 before it is mapped to 4, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result = "";

        switch (type)
        {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, tinted inactive and active respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service, then on this playlist, redraws the icon and stores it under
     * REPEAT_MODE for getRepeatMode; the toast appears only for a non-empty message, so the menu
     * entries, which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (service != null)
        {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A playing state counts only when the service plays this screen's playlist, so playback
     * started elsewhere still shows the play button here. Exactly one of the play and pause
     * buttons ends up visible.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = (playing && isPlayingThisPlaylist());

        // show/hide play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // show/hide pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URL whose metadata last failed, so that URL is not fetched a
     * second time.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the dialog 2 fields for a live stream. Example: item "Radio X" with song "Blue" gives
     * the title "Radio X", two line separators, then "Blue"; without a song title it is just
     * "Radio X". Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSep = System.getProperty("line.separator");

            // The title becomes "title", a blank line, then the song title, when a song title is
            // present.
            trackTitle = (metadata.getSongTitle().length() > 0)
                ? item.title + lineSep + lineSep + metadata.getSongTitle()
                : item.title;
            // The listener section lists online status, current and unique listeners, peak,
            // maximum and bitrate, one per line, each text formatted by its string resource.
            shoutcast =
                getString(
                    (metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSep +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + lineSep +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSep +
                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSep +
                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts to the handler so removing dialog 3 and showing
     * dialog 2 run on the main thread, whichever thread delivered the metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        setTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
           );
        }
    }

    /**
     * Hands newPlaylist to the service after moving its current index to the service's current
     * track and copying the player state. When the service's playlist is neither equivalent to nor
     * the same as the new one, it returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // At both call sites playlist has already been set to newPlaylist, so this
                // compares the service's playlist with the new one. When they are not equivalent
                // (the same object, or the same tracks in the same order), the service's current
                // track is carried over before the handover.
                if (!servicePlaylist.isEquivalentTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it still points, in the new
                    // playlist, at the item the service is actually playing. Otherwise the item is
                    // searched for in the new playlist, first as an object and then by its url.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), service.getCurrentItem()))
                    {
                        // Example: the service plays item X at index 2 of its list, but index 2 of
                        // the new list holds another item; X is then looked up, found at 5 by
                        // object or by uri, and 5 becomes current. If X is not found the index
                        // stays -1 and the new list keeps its own current index.
                        AudioItem track = service.getCurrentItem();
                        if (track != null)
                        {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the two playlists are equivalent.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Stores the pending action, then asks the user; OK opens the system write-settings page for
     * this package with request code 50, handled in onActivityResult, while cancel or dismissal
     * drops the pending action.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };

        // show permission dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second permission step, for external storage. The request code is the action type, so
     * onRequestPermissionsResult knows which sound to set. With the permission already granted the
     * action runs at once, mapping 3 to sound type 4, and the pending state is cleared.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(Audio337661.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system asks for one; its OK button then
            // requests the permission with pendingType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio337661.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio337661.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    };

                // show permission dialog
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio337661.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        else
        {
            switch (type)
            {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already in use instead of stacking a second toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the seek bar up afresh and enables it only while the service plays this playlist. For
     * a loaded track it sets the range to the duration, shows position and total time (0:00 for
     * -1) and starts progressUpdater while playing.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (service.hasTrack())
                {
                    seekBar.setMax(service.getDuration());
                    // The title is taken from the service only when the title view has been
                    // dropped, after onStop or playTrack; otherwise the broadcasts keep it
                    // current.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int currentPosition = service.getCurrentPosition();
                    String timeString;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int durationMillisecs = service.getDuration();
                    if (durationMillisecs != -1)
                    {
                        timeString = TimeFormatter.format(durationMillisecs);
                    }
                    else
                    {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // only react to changes made by the user
                            if (fromUser && service != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    service.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );

                // service is non-null here, as the enclosing check required it.
                updatePlayButtons(service.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through Audio337661_PlaylistManager's static slot, not the intent, so
     * it is stored there before the SAVE request starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.SAVE", null, this, Audio337661_PlaylistManager.class);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337661_playlist.json");
        Audio337661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places a playlist carrying only this screen's id, source and modes in the manager's slot and
     * sends the resource arrays to fill it, asking for the result to be saved to the same json
     * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
            new Intent("com.pelberix.soundeffects.Audio337661.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337661_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio337661/playlist_815366_686137_337661";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.activityClassName = getClass().getName();
        Audio337661_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337661_track_files);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337661_track_titles);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337661_track_descriptions);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337661_track_types);
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337661_playlist.json");
        expandIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by saveListState, or 0 when none was saved.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, Audio337661.this, Audio337661.this, playlist, R.layout.audio_list_row_audio337661));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // on first start, start playback
        if (autoStart && playlist != null && service != null)
        {
            // Same start rule as in onServiceConnected; whichever runs first with both a playlist
            // and a service may play track 0, and both clear autoStart.
            boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
            if (service.isStopped() || service.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
            autoStart = false;
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Reads the mode name stored by setRepeatMode, OFF when none is stored; a stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist and service are consulted only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (service != null)
            {
                return service.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Reads the mode name stored by setShuffleMode under PLAYLIST_MODE, SEQUENTIAL when none is
     * stored; as with repeat, an unknown name makes valueOf throw and the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (service != null)
            {
                return service.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row for refreshList, 0 when no row is fully visible, together
     * with the playlist's player state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has a phone; then
     * SetRingtoneService receives the item, the playlist folder and the type 1, 2 or 4. Each
     * failed check shows a toast.
     */
    private void setAsSound(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }

        if (item != null)
        {
            boolean streaming = item.type.isLiveStream();
            if (streaming)
            {
                int messageResourceId = R.string.unable_to_set_live_stream;
                Toast.makeText(this, getString(messageResourceId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // ringtones can't be set on devices without a phone
            if (!hasPhone() && type == 1)
            {
                int messageResourceId = R.string.unable_to_set_ringtone_on_wifi;
                Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
                return;
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        }
        else
        {
            int messageResourceId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText records every title, so the Stopped and now-playing branches can tell whether the
     * label reads no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * False when the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean match = (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
        return match;
    }

    /**
     * Marks index as current, hands this playlist to the service and sends a play request for that
     * index; nothing is sent when the adapter has no item there or no service is set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && service != null)
        {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the title view makes refreshPlayerControls take the new title from the
            // service.
            trackTitleView = null;

            // When the service is not bound yet, the play intent also serves to bind;
            // onServiceConnected then refreshes the controls.
            if (!playerBound)
            {
                // bind to service
                playerBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // populate track name, duration
            refreshPlayerControls();
        }
    }

    // Interface methods

    @Override
    public void onItemClick(int index)
    {
        // check for no track selected
        if (index < 0)
        {
            // Negative indexes mean no row was selected and are ignored.
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
