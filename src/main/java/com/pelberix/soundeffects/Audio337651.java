/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps an index of downloaded copies. onStart binds
 * both services and registers broadcast receivers, and onStop undoes all of it. Service broadcasts
 * then update the title, seek bar, time labels and play or pause buttons, but only while this
 * screen's playlist is the one the service holds. The playlist is built from resource arrays or
 * comes from a playlist manager service that loads, expands and saves a JSON file and answers by
 * broadcast, after which it is handed to the audio service with its current track kept. Shuffle
 * and repeat modes are stored in shared preferences and copied to both the local and the service
 * playlist, while long-press menus set ringtones, share, show track info or manage the cached
 * copy.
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
 * Holds the screen state that the lifecycle callbacks, the three broadcast receivers and the two
 * service connections all read and write on the UI thread. The playlist, audioService and
 * audioCacheService fields are shared by these paths, so most methods test them for null before
 * use. The view fields are looked up lazily and some are cleared in onStop or playTrackAt so that
 * the next lookup finds them again.
 */
public class Audio337651 extends AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ItemContextMenuListener
{
//===========================================================================
// Inner Classes/Interfaces

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the five audio service actions registered in onStart. The guard below drops
         * every broadcast unless this screen's playlist is the one loaded in the service, so
         * playback started from another screen never moves these controls; TRACK_CHANGED is
         * registered but has no branch here and is ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final boolean playlistIsPlaying = isPlaylistPlaying();

            if (!playlistIsPlaying)
                return;

            if ("com.pelberix.soundeffects.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.pelberix.soundeffects.extra.STATE");
                intent.getIntExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name, so the sender must always include it.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state)
                {
                // A new track is being prepared, so the title is read from the service, the pause
                // button is shown, any paused blinking is stopped and the position display is
                // reset to zero.
                case Preparing:
                {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlaybackButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
                break;

                // On stop the title is cleared, but a title already showing the no_track text is
                // left alone so the placeholder stays visible.
                case Stopped:
                {
                    resetSeekBar();
                    updatePlaybackButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                }
                break;

                // updateSeekBar reads the new duration and position and, while playing, schedules
                // progressUpdater, so the seek bar starts moving again after a resume.
                case Playing:
                {
                    updateSeekBar();
                    updatePlaybackButtons(true);
                    stopBlinking();
                }
                break;

                // Paused playback shows the play button and makes the current time label blink
                // through timeBlinker until another state stops it.
                case Paused:
                {
                    updatePlaybackButtons(false);
                    startBlinking();
                }
                break;

                default:
                {
                }
                }

                // The list rows reflect per-track playback state, so every state change redraws
                // the whole list rather than a single row.
                final RecyclerView.Adapter adapter = Audio337651.this.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.pelberix.soundeffects.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra drives both the seek bar and the time label; the bar's
                // maximum was set from the service duration in updateSeekBar, so both use the
                // service's position units. A missing extra reads as 0.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.pelberix.soundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            }

            else if ("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty now-playing text falls back to the no_track string, so the title
                // view is never left blank by this branch alone.
                String newText = intent.getStringExtra("com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT");
                boolean empty = (newText == null || newText.length() == 0);
                String title = empty ? getString(R.string.no_track) : newText;

                // A stopped service keeps the cleared title instead of the new text
                if (!empty && audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }

                setTrackTitle(title);
            }

            else if ("com.pelberix.soundeffects.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and is also stored in statusText, so it
                // survives recreation; a broadcast without a message changes nothing.
                final String message = intent.getStringExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache index with the files on disk and with the audio service's playback
     * state, off the UI thread, and redraws the list afterwards if any entry changed. The activity
     * field must be set before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio337651 activity = null;

        @Override
        protected final Object doInBackground(final Object[] parameters)
        {
            final Playlist playlist = activity.playlist;
            // Becomes true as soon as any cache entry is changed, and onPostExecute uses it to
            // decide whether the list needs a redraw.
            boolean updateHandled = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                final AudioCacheService audioCacheService = activity.audioCacheService;
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final AudioService audioService = activity.audioService;
                    // Both later uses of isCurrentTrack are paired with isCurrentPlaylist, so the
                    // empty placeholder item used for another screen's playlist never marks a
                    // track as current.
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentTrack = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();

                    // The loop also checks isCancelled on every pass, so a cancel from onStop ends
                    // the scan between items instead of after the whole playlist.
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            final boolean isCurrentTrack = item.matches(currentTrack);

                            // Only URIs that the cache index already knows are reconciled; other
                            // items only get the playback-state update further down.
                            if (audioCacheService.contains(fromUri))
                            {
                                final CacheItem cacheEntry = audioCacheService.getItem(fromUri);
                                // fileExists is false whenever cacheEnabled is false. With caching
                                // disabled, every entry marked cached is therefore reset to
                                // uncached.
                                final boolean fileExists = cacheEnabled && activity.isFileCached(fromUri);

                                // Example: an entry marked cached whose file was deleted gets
                                // fileExists false, so it is set to uncached and the list will
                                // redraw.
                                if (cacheEntry.cached && !fileExists)
                                {
                                    audioCacheService.setCached(fromUri, false);
                                    updateHandled = true;
                                }

                                final CacheItem.CacheState cacheState = cacheEntry.state;

                                // With auto-download on, a queued entry for a cacheable, non-live
                                // item is started with the same arguments the download-only menu
                                // entry uses.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }

                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING)
                                         && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // An entry still marked PLAYING or STREAMING whose track is no
                                    // longer the service's current one is reset to STOPPED, so
                                    // only one row can show as active.
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    updateHandled = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it was.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);

                                    else
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);

                                    updateHandled = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    updateHandled = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no playback state to compare, so only
                    // the file-existence check runs here.
                    final int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.uri;

                            if (audioCacheService.contains(fromUri)
                                    && audioCacheService.getItem(fromUri).cached
                                    && !(cacheEnabled && activity.isFileCached(fromUri)))
                            {
                                audioCacheService.setCached(fromUri, false);
                                updateHandled = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The boxed flag crosses from the background thread to onPostExecute, which unboxes it
            // on the UI thread.
            return new Boolean(updateHandled);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object object)
        {
            // The list is redrawn only when some entry changed, the task was not cancelled and the
            // recycler view is still there.
            final Boolean updateHandled = (Boolean)object;

            if (!isCancelled() && updateHandled && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

//===========================================================================
// Class Data
    private static boolean isFirstRun = true;

    /**
     * Shared by all instances to check, with the "material" tag, whether a parent screen can be
     * reached for up navigation.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Dialog box IDs.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the progress dialog; showing it makes onPrepareDialog start the track info lookup for
     * pendingItem.
     */
    private static final int DIALOG_TRACK_INFO_WAITING = 3;

//===========================================================================
// Instance Data

    int stationId = -1;
    /**
     * Toolbar color
     */
    private int toolbarColor;

    /**
     * Pending requests
     */
    private int pendingRequestType = -1;
    /**
     * Holds the track index of a ringtone request that waits for a permission answer, with
     * pendingRequestType holding the request kind 1 to 3; both are -1 when no request is waiting
     * and are reset together on every path.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onDestroy; null before the first connection, so
     * every user checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the text last shown as title, including error messages, and is saved and restored so
     * the title survives recreation.
     */
    private String statusText;

    /**
     * One Toast reused by showToast so a new message replaces the old one instead of queueing
     * another popup.
     */
    private Toast toast = null;

    /**
     * May be swapped for the service's own instance in onServiceConnected when both describe the
     * same playlist, so that the current index and state are shared.
     */
    private Playlist playlist;
    private CacheSession cacheHandle;

    /**
     * Starting colour for enabled controls; applyThemeColors replaces it from the theme or the
     * toolbar swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart skips binding if either is set, and onStop unbinds if either is set because
     * a call already made must be undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers; all start as true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Cancelled and dropped in onStop so a running sync stops with the screen.
     */
    private CacheSyncTask syncTask;

    /**
     * Receives the audio service binder; the connection stays registered until onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service.
         *
         * @param name    The concrete component name of the service whose
         *                connection has been established.
         * @param service The IBinder of the Service's communication channel,
         *                which you can now make calls on.
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference gives back the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Now that the service is known, the seek bar can be enabled and filled if this
            // playlist is the one playing.
            updateSeekBar();

            // A screen that reconnects to paused playback of its own playlist starts blinking at
            // once, without waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying())
                startBlinking();

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist, starting at position 0 with auto-play
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service takes this playlist, starting from the beginning of a track and
                    // without starting playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Same playlist already in the service: the screen adopts the service's
                    // instance so both share one current index, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // scrollPending is only true after a fresh onCreate. The first track is started
                // once the service exists and is idle, and the flag is cleared so this happens only once.
                // setupRecyclerAdapter clears the same flag when it runs first.
                if (scrollPending)
                {
                    // isCurrentPlaylist is read after the branches above, so an empty service that
                    // was just given this playlist already counts as current here.
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                        playTrackAt(0);

                    scrollPending = false;
                }
            }

            // Icons follow the stored modes, which getPlaylistMode and getRepeatMode read first
            // from preferences.
            updateModeIcons();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@see #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection replaces it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service.
         *
         * @param name    The concrete component name of the service whose
         *                connection has been established.
         * @param service The IBinder of the Service's communication channel,
         *                which you can now make calls on.
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Each screen keeps its cache index in its own file, named after this screen.
            audioCacheService.loadCache("Audio337651_cache.dat");
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@see #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            // cacheHandle is dropped with the connection.
            cacheHandle = null;
        }
    };

    /**
     * The track-info fields hold the text of the info dialog; onSaveInstanceState stores them and
     * onCreate restores them, so a dialog shown again after recreation keeps its text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means a lookup is running. It is saved as a
     * parcelable, and onCreate treats its presence as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the waiting dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by hasNewError against an item URI to decide whether a live stream needs a fresh
     * metadata fetch; saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; both its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        // BlinkTimer calls this repeatedly while started; each call flips the label between
        // visible and invisible.
        @Override
        public final void run()
        {
            // Nothing toggles until currentTimeText has been looked up. The first tick hides the
            // text because timeVisible starts false.
            if (currentTimeText != null)
            {
                // Example: the first tick sets INVISIBLE and timeVisible becomes true, the second
                // sets VISIBLE and it becomes false again.
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Starts false so the first blink hides the label; stopBlinking forces it visible again
     * without resetting this flag.
     */
    private boolean timeVisible = false;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether a
     * refresh action is offered, whether onStop saves the playlist file and whether onRestart
     * resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only after an onCreate without saved state; whichever of onServiceConnected or
     * setupRecyclerAdapter sees both playlist and service first starts track 0 and clears it.
     */
    private boolean scrollPending;
    /**
     * Set when the system asks to retain a non-config instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, kept only while needRefreshAction is true; startRefreshSpin and
     * stopRefreshSpin expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spin requested before the options menu existed; onCreateOptionsMenu starts it once the
     * item is available, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * A Handler made with no Looper argument binds to the thread that constructs the activity, the
     * UI thread, so work posted from lookup callbacks runs where views can be touched.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Builds the share text for one item. Example: title "Rain", album "Nature", no artist, year
     * "2001" gives "Rain (Nature, 2001)". A shareable item then gets " " and its uri appended. The
     * result is wrapped in the listening_to string, or empty when there is no description.
     */
    private String buildTrackDescription(final AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            final String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String albumTitle = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                trackDescription = title;

                // Example: no album, artist "Artist", year "2001" gives "Rain (Artist, 2001)";
                // with only a year it gives "Rain (2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";

                    if (hasAlbum)
                    {
                        trackDescription += albumTitle;

                        if (hasArtist)
                        {
                            trackDescription += ", ";
                            trackDescription += artist;
                        }

                        if (hasYear)
                        {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackDescription += artist;

                        if (hasYear)
                        {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                if (item.shareWithUri())
                {
                    // The title branch always leaves a non-empty text here, so the space separator
                    // is always added before the URI.
                    if (trackDescription.length() > 0)
                        trackDescription += " ";

                    trackDescription += item.uri;
                }
            }
            else
            {
                // Without a title the uri is used alone. With neither a title nor a uri, the
                // description stays empty.
                final String description = item.uri;

                if (description != null && description.length() > 0)
                    trackDescription = item.uri;
            }
        }

        // A null item also reaches this line, with an empty description, and gets "".
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and the time label and reposts itself, and the chain stops on the first run that finds
     * playback no longer playing.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio337651.this.audioService == null)
                return;

            if (seekBar != null)
            {
                final int position = audioService.getCurrentPosition();

                // A position of -1 means none is known, so the label shows 0:00 instead of a
                // formatted value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String currentTimeString = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeString);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * recycler view interface
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * UI Widget Fields
     */
    private SeekBar seekBar;
    /**
     * The view fields are filled on first use; onStop and playTrackAt null some of them so that
     * the next lookup finds the current views again.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

//===========================================================================
// Construction

//---------------------------------------------------------------------------
// Overrides/Overloads

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int accentColor)
    {
        // A background colour of -1 means the swatch has none, so the controls keep their current
        // background and only the icon colours are updated.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        // An accent of -1 is passed on and makes applyThemeColors fall back to the toolbar theme's
        // text colour.
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio337651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The toolbar title is set before the controls are inflated and the playlist is built.
        setToolbarTitle(R.string.Audio337651_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is inflated in place of the R.id.music_controls placeholder; with an
            // inflated id of -1, which is View.NO_ID, the inflated view keeps the id from its own
            // layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached because updatePlaybackButtons toggles them on
        // every state change; the other controls only need a click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // recyclerView must exist in the layout: playTrackAt and the prev, next and context menu
        // paths call getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and only gets the default station id, used by the share text
        // fallback.
        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);

        boolean trackInfoVisible = false;
        boolean trackInfoLoading = false;

        // Restores the track info dialog state, the title and the refresh and expandability flags
        // saved in onSaveInstanceState; the keys must match the ones written there.
        if (savedInstanceState != null)
        {
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoVisible;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was running, which later forces the saved
            // playlist to be reloaded with a maximum age of 0.
            if (pendingItem != null)
                trackInfoLoading = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh start, with no saved state, asks for the first track to be played once both the
        // playlist and the service are ready.
        scrollPending = (savedInstanceState == null);

        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // and reported back by broadcast, while a fixed playlist is built here straight from the
        // resource arrays.
        if (!Audio337651_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337651_track_types,
                                                             R.array.Audio337651_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist is reused for a day unless track info is being restored
                long maxAge = (!showingTrackInfo && !trackInfoLoading) ? 86400000L : 0L;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
                // PlaylistManagerReceiver once onStart has registered it.
                final Intent intent = new Intent("com.pelberix.soundeffects.Audio337651.PlaylistManager.action.LOAD",
                                                 null, this, Audio337651_PlaylistManager.class);
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337651_playlist.json");
                intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }

            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used when expandPlaylist builds its seed playlist, so both ways
                // of building this screen's playlist share one id.
                builder.id = "Audio337651/playlist_815366_686137_337651";
                builder = builder.fromResources(this, R.array.Audio337651_track_files,
                                                  R.array.Audio337651_track_titles,
                                                  R.array.Audio337651_track_descriptions,
                                                  R.array.Audio337651_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's modes.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            // The manager is still busy from an earlier request: flags are restored only on a
            // fresh start, and the playlist itself arrives later by broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337651_track_types,
                                                                 R.array.Audio337651_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner again; without the menu item yet, the
            // spin is only flagged.
            if (Audio337651_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The display rotation is recorded here.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to use the toolbar theme colours until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running; onCreate reads its presence
        // as a lookup in progress.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Key names here must match the ones read in onCreate, including the "LastBad7Html"
        // spelling.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed only while the info dialog is open and its view exists;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume here only for expandable playlists.
        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The first visible row, the player state and the current track are stored whenever the
        // screen leaves the foreground, so setupRecyclerAdapter can scroll back to that row.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is still pending or already done, so repeated starts
        // never stack connections.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent startServiceIntent = new Intent("com.pelberix.soundeffects.audio.action.START",
                                                         null,
                                                         this,
                                                         AudioService.class);
            // Player type 0 is sent with the start action; the play actions in onClick send the
            // same value.
            startServiceIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound through cacheConnection, which opens this screen's index.
        if (!cacheServiceBound)
        {
            // The flag is set from bindService's return value, true when binding has started, so a
            // failed bind is retried on the next start; cacheConnection sets it again when the
            // connection arrives.
            cacheServiceBound = this.bindService(new Intent("com.pelberix.soundeffects.AudioCache.action.START", null, this, AudioCacheService.class),
                             cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so registration happens once per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelberix.soundeffects.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelberix.soundeffects.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // These actions are the answers to the LOAD, EXPAND and SAVE requests sent to the
            // playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back to its JSON file, unless the manager is already
        // in the middle of saving.
        if (playlistExpandable)
            if (!Audio337651_PlaylistManager.isSaving(this))
                savePlaylistFile();

        if (syncTask != null)
        {
            // The sync task is cancelled with interruption allowed, and its loop also checks
            // isCancelled between items.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that has been requested but not yet connected is still unbound here, so the
        // pending connection is not left behind.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // These views are looked up again later, so no stale reference is kept; updateSeekBar and
        // setTrackTitle refetch them on demand.
        trackTitleText = null;
        seekBar = null;

        // The blinking stops and the refresh spinner collapses while the screen is not visible.
        stopBlinking();
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A track info lookup still running is cancelled so it cannot report into a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


//---------------------------------------------------------------------------
// Event Handling

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * and is synced into the service, a missing file starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before the playlist field is replaced, because it compares
                // the service's playlist with the old one; with no service it is false, and with a
                // service that has no playlist it is true.
                final boolean playlistIsCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Audio337651_PlaylistManager.getPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored preferences override the modes read from the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, keeping its current track in the new list;
                    // setupRecyclerAdapter may then start track 0 on a fresh start.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylistFile();

                    if (playlistIsCurrent)
                    {
                        // When the old playlist was the service's, or the service had none, the
                        // new instance is handed over again with playback starting at position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt by expansion, which also
                // starts the spinner.
                expandPlaylist();
            }

            else if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playlistIsCurrent = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Audio337651_PlaylistManager.getPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after any expansion answer, even one that brought no playlist.
                stopRefreshSpin();
            }

            else if ("com.pelberix.soundeffects.Audio337651.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String stateName = intent.getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS");

                if (stateName != null)
                {
                    // The status must name a PlaylistStatus constant or valueOf throws; only an
                    // expansion error has an effect here, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(stateName))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpin();
                        }
                        break;

                        default:
                        break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.pelberix.soundeffects.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // With the settings permission granted, the pending request moves on to the storage
            // permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingRingtoneType);
            }
            else
            {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request codes are the request kinds 1 to 3 passed through setRingtoneWithPermission,
        // and each maps to one RingtoneManager type; pendingRingtoneType carries the track index.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not, so a later result
        // cannot reuse it.
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return ("Audio".toLowerCase()+ "_event");
    }

//---------------------------------------------------------------------------
// Operations

    private void setRingtoneWithPermission(final int requestType, final int trackIndex)
    {
        // Second step of setting a sound: the request is recorded first so that the permission
        // dialogs and the result callback can find it again.
        pendingRequestType = requestType;
        pendingRingtoneType = trackIndex;

        // Without storage write permission the request waits for the user, either behind an
        // explanation dialog or directly through the system prompt.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                // The request kind itself is used as the permission request code,
                                // which is how onRequestPermissionsResult tells ringtone,
                                // notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio337651.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                            }
                            else
                            {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }

        // Permission is already held, so the sound is set at once and the pending request is
        // cleared below.
        switch (requestType)
        {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        // First step, used when the system settings cannot be written: the request is kept while
        // the user visits the system screen, and onActivityResult continues it.
        pendingRequestType = requestType;
        pendingRingtoneType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app, and the
                        // result returns with request code 50.
                        intent.setData(Uri.parse("package:com.pelberix.soundeffects"));
                        startActivityForResult(intent, 50);
                    }
                    else
                    {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which value;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType)
    {
        // Setting a sound needs mounted external storage; otherwise a toast names the kind of
        // sound that could not be set.
        final boolean canSetRingtone = "mounted".equals(Environment.getExternalStorageState());

        if (canSetRingtone)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                // An index outside the playlist leaves selectedItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                    selectedItem = playlist.getItem(trackIndex);

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        // Live streams cannot be set as any kind of sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A device without telephony refuses only ringtones; notification and
                        // alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService together with the item, the
                        // playlist folder and the ringtone type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String timeString)
    {
        // The view is looked up only when not cached, and the text is dropped when the layout has
        // no such view.
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    private void setTotalTimeText(final String timeString)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(timeString);
    }

    private void setTrackTitle(final String trackTitle)
    {
        // statusText is updated even when the title view is missing, so the value is still saved
        // and restored.
        statusText = trackTitle;

        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(trackTitle);
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null)
            return;

        final int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist, so pressing play after browsing starts the selected track.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pelberix.soundeffects.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (viewId == R.id.prev)
        {
            // isPlaylistPlaying implies a bound service, so the service moves to the previous
            // track; otherwise only the local current index moves and the list redraws to show it.
            if (isPlaylistPlaying())
            {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // only the local index moves, as a manual advance.
            if (isPlaylistPlaying())
            {
                final Intent nextIntent = new Intent(audioService.getNextAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other stored mode
            // also switches to SEQUENTIAL.
            final Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            final Playlist.RepeatMode mode = getRepeatMode();

            switch(mode)
            {
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                default:
                break;
            }
        }
    }

    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int id)
    {
        // The menu item id is the track index and the group id is the action, which
        // onContextItemSelected decodes; nothing is added for an invalid index.
        if (playlist == null || !playlist.isValidIndex(id)) return;
        final AudioItem selectedItem = playlist.getItem(id);

        if (selectedItem != null)
        {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony, matching the check in
        // setAsRingtoneOrSound.
        if (ringtoneMenuEnabled && hasTelephony())
            contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        // Items without an id of their own go to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        // Track info
        if (groupId == 6)
        {
            // Track info is shown in two steps: pendingItem is set, and showing the waiting dialog
            // makes onPrepareDialog start the lookup.
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_WAITING);
                }
            }

            return true;
        }

        // Groups 1 to 3 go to the storage permission step when system settings can be written,
        // otherwise to the write-settings request first.
        switch(groupId)
        {
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);

                    return true;
                }
            }
            break;

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);

                    return true;
                }
            }
            break;

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);

                    return true;
                }
            }
            break;

            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem item2 = playlist.getItem(id);

                        if (item2 != null)
                        {
                            // An item with neither title nor URI gives an empty description, so
                            // the station name is shared instead.
                            String trackText = buildTrackDescription(item2);

                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackText);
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
                        return true;
                    }
                }
            }
            break;

            // Download and play when cached
            case 11:
            {
                // Group 11 downloads and then plays: through the bound cache service when there is
                // one, otherwise through a start intent with AUTOPLAY true.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            final Intent playWhenCachedIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            playWhenCachedIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                            playWhenCachedIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", true);
                            startService(playWhenCachedIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            break;

            // Download only
            case 12:
            {
                // Group 12 downloads without playing, by the same two routes as group 11.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                            return true;
                        }

                        final Intent downloadIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the track at this position.
                playTrackAt(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16:
            {
                // Pause is sent only when the row is the current track of the playlist the service
                // holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent playIntent = new Intent(audioService.getPauseAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                    startService(playIntent);

                    return true;
                }
            }
            break;

            case 17:
            {
                // Stop follows the same rule as pause: only for the current track of the service's
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
            }
            break;

            case 18:
            {
                // Rewinding the current track seeks the service to 0 and clears the stored cache
                // position; for any other track only the cache position is cleared, which needs
                // the cache service.
                if (audioService != null && playlist != null)
                {
                    boolean needToUpdate = false;
                    final boolean isThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (isThisTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(id), 0);

                        needToUpdate = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        needToUpdate = true;
                    }

                    if (needToUpdate)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }

                        final Intent deleteIntent = new Intent("com.pelberix.soundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // A known group whose condition failed breaks to here, so the selection is still reported
        // as handled.
        return true;
    }

    private boolean hasNewError(String errorHtml)
    {
        // A null value is never new; when lastBadHtml is null, any non-null value counts as new.
        boolean isNewError = (errorHtml != null && !errorHtml.equals(lastBadHtml));
        return isNewError;
    }

    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        String shoutcast = "";

        // The check against empty() compares references, so only that exact instance counts as
        // having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            // Example: item title "Radio" with song title "Song" gives "Radio", two line breaks,
            // then "Song"; an empty song title leaves just "Radio".
            final String newline = System.getProperty("line.separator");
            boolean hasTitle = (metadata.getSongTitle().length() > 0);
            // A status other than 0 is shown as online.
            boolean isActive = (metadata.status != 0);

            trackInfoTitle = (hasTitle) ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            shoutcast = getString(isActive ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for track info built here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The lookup is over, so it is no longer kept for cancelling or for saving.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog switch is posted to the UI handler, so a caller on a background thread
            // never touches the dialogs itself.
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Removing rather than dismissing the waiting dialog makes the next
                        // showDialog build it fresh.
                        removeDialog(DIALOG_TRACK_INFO_WAITING);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewError(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Called by the track-info helpers before they fill the dialog: the lookup is over, so it is
     * no longer kept for cancelling.
     */
    void clearTrackInfoTask()
    {
        currentTask = null;
    }

    /**
     * Called by the track-info helpers before dialog 2 opens: new info starts scrolled to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: no item waits for info any more, so a recreated screen
     * does not fetch again.
     */
    void clearPendingTrackInfoItem()
    {
        pendingItem = null;
    }

//---------------------------------------------------------------------------
// Utility

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Builds each dialog once per id; onPrepareDialog then fills it on every show.
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton
                        (android.R.string.ok,
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(final DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
            }

            case DIALOG_TRACK_INFO_WAITING:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets its item; with
                // no task running the cancel only closes the dialog.
                progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog, so the dialogs always show the current fields.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each of the five sections below follows one rule: a non-empty value shows its
            // heading, divider line and text, and an empty or null value hides all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description is shown; it
                        // is posted so that it runs after layout, once the text has its height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        }
        else if (id == DIALOG_TRACK_INFO_WAITING)
        {
            // Showing the waiting dialog is what starts the lookup for the item stored in
            // pendingItem.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                final boolean isLive = audioItem.type.isLiveStream();

                // A live stream is fetched only when its URI differs from lastBadHtml; a matching
                // URI opens the info dialog at once with empty metadata.
                if (isLive)
                {
                    boolean newError = hasNewError(audioItem.uri);

                    if (newError)
                    {
                        pendingItem = audioItem;

                        TrackLoadListener trackLoadListener = new TrackLoadListener(this, audioItem);
                        MetadataFetchTask mediaMetadataTask = new MetadataFetchTask(trackLoadListener);
                        currentTask = mediaMetadataTask;
                        mediaMetadataTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Non-live items are read from the app's assets or from a stream, both
                    // reporting to the same listener.
                    pendingItem = audioItem;

                    TrackInfoListener assetLoadListener = new Audio337651TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(assetLoadListener);
                        currentTask = assetInfoTask;

                        try
                        {
                            String fromUri = audioItem.uri;
                            // A playlist folder is put in front of the asset path; for example
                            // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder))
                                fromUri = audioFolder + "/" + fromUri;

                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException localIOException)
                        {
                            // A missing asset clears the lookup and posts ShowTrackRunnable for
                            // the item instead.
                            localIOException.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new ShowTrackRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(assetLoadListener);
                        currentTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, for example after the lookup was cancelled, an error
                // runnable is posted.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // The submenu check marks follow the stored modes each time the menu is shown.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                final Playlist.ShuffleMode mode = getPlaylistMode();
                final MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();

                int id;

                switch (mode)
                {
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;

                    default:
                    {
                        id = R.id.repeat_mode_off;
                    }
                }

                final MenuItem item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Picks the option from the menu when chosen.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // handled starts true; cases that set it false pass the item on to the base class.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                // The shuffle items apply the mode without a toast and still pass the item on to
                // the base class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.share:
            {
                String trackText = "";

                // The service's now-playing text is used when it has a track, even for another
                // screen's playlist; otherwise this list's current item is described.
                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, trackTitle);

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.shareWithUri())
                    {
                        if (trackText.length() > 0)
                            trackText += " ";

                        trackText += audioItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackText = buildTrackDescription(playlist.getCurrentItem());
                }

                // With nothing else to share, the station name is used.
                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(shareIntent);
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved before the playlist is rebuilt by expansion.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            default:
                handled = false;
        }

        if (!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Configure the action bar from options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action when enabled, and removed from the menu
        // otherwise.
        if (shareOptionEnabled)
        {
            MenuItem actionItem = menu.findItem(R.id.share);

            if (actionItem != null)
            {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionItem != null)
                {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a spin requested earlier is
        // started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpin();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

//---------------------------------------------------------------------------
// Inquiry

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is disabled unless this screen's playlist is the one in the service.
            if (audioService == null || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                final int duration = audioService.getDuration();
                // The maximum is the service's duration, so positions from the service and from
                // user drags share one scale.
                seekBar.setMax(duration);

                // The title is read from the service only when the title view is not cached, such
                // as after playTrackAt cleared it.
                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String timeString;

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTimeText(timeString);

                position = audioService.getDuration();
                timeString = (position != -1)
                           ? TimeFormatter.format(position)
                           : "0:00";

                setTotalTimeText(timeString);

                // Starts the one-second polling chain in progressUpdater; calling this again while
                // playing posts another copy of the runnable.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call; only drags by the user seek, and only while
            // this playlist is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistPlaying())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar()
    {
        // Unlike updateSeekBar, this keeps a cached seek bar and sets progress back to 0.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private void stopBlinking()
    {
        // Blinking stops only once the time label has been found, and the label is left visible.
        if (timeBlinker != null && currentTimeText != null)
        {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's or the service's.
     */
    Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // The stored name wins; valueOf throws for a name that is not a RepeatMode constant, and
        // the fallbacks apply only when no preferences object is returned.
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultValue));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;

            else if (audioService != null)
                mode = audioService.getRepeatMode();

            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * Returns the saved shuffle mode, falling back to the playlist's or the service's.
     */
    Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the fallback.
        SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;

            else if (audioService != null)
                mode = audioService.getShuffleMode();

            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (completeIndex == -1)
                completeIndex = 0;

            SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (savedPreferences != null)
            {
                SharedPreferences.Editor editor = savedPreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", completeIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values exist before the screen is left.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether this activity's playlist is the one loaded in the service.
     */
    private boolean isPlaylistPlaying()
    {
        // Playlists are compared with isSameAs, so a separate instance describing this playlist
        // also counts.
        return (audioService != null
                && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean isFileCached(final String fromUri)
    {
        // A null or empty URI, or no bound cache service, always counts as not cached.
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getCacheFilePath(fromUri)).exists();
    }

//---------------------------------------------------------------------------
// Implementation

    private void applyThemeColors(final int swatchAccent)
    {
        // -1 takes the colour from the toolbar theme's text colour, while a swatch accent is used
        // as it is.
        if (swatchAccent == -1)
        {
            final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0)
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
        }
        else
        {
            activeIconColor = swatchAccent;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        inactiveIconColor = activeIconColor;

        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0)
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeIconColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour; updateModeIcons recolours them for the
        // stored modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * Tells the audio service to play the specified track.
     */
    private void playTrackAt(final int trackID)
    {
        // The local index moves first, so even an item the adapter cannot return leaves this track
        // selected.
        if (playlist != null)
            playlist.setCurrentIndex(trackID);

        // recyclerView must exist here; a missing adapter or item ends the call with nothing sent
        // to the service.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackID) : null;

        if (audioItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
            playIntent.putExtra("com.pelberix.soundeffects.extra.TRACK_INDEX", trackID);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar read the new title from the
            // service.
            trackTitleText = null;

            // A service not yet bound is bound with the same play intent; the seek bar is then
            // updated when the connection arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void updatePlaybackButtons(final boolean playing)
    {
        // Playing counts only for this screen's playlist, and exactly one of play and pause is
        // visible.
        final boolean playlistIsPlaying = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(!playlistIsPlaying ? View.VISIBLE : View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(playlistIsPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button == null)
            return;

        int color;

        // SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE keeps the current icon in the
        // active colour.
        switch (shuffleMode)
        {
            case SEQUENTIAL:
            {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
            }
            break;

            case SHUFFLE:
            {
                color = activeIconColor;
            }
            break;

            default:
            {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView == null)
            return;

        int color;

        // OFF is dimmed, ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows the plain
        // repeat icon; both repeating modes end with the active colour.
        switch (repeatMode)
        {
            case OFF:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
            }
            break;

            case ONE_TRACK:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
            }
            break;

            case ALL_TRACKS:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeIconColor;
            }
            break;

            default:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Turning shuffle on reorders the local playlist at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // When both fields refer to one instance, as after onServiceConnected adopts the
            // service's playlist, the shuffle above has already reordered it; hasSameOrder decides
            // whether the service list is shuffled as well.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored so getPlaylistMode returns it for new playlists and after restarts.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // The service gets the mode directly, and the local playlist keeps its own copy.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        final SharedPreferences preferences = getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created once with empty text, and each call only swaps its text before
            // showing it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only point it at the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337651));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            // Scrolls back to the row saved by savePlaylistPosition, or to the top.
            int completeIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(completeIndex);
        }

        // On a fresh start, play the first track when the service is idle
        if (scrollPending && playlist != null && audioService != null)
        {
            // Same rule as in onServiceConnected: play track 0 when the service is stopped, or
            // paused on another playlist.
            final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                playTrackAt(0);

            scrollPending = false;
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and state.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.sync();

            // Callers assign the new playlist to the field first, so this compares the service's
            // list with the new one; an equivalent list keeps its index as it is.
            if (!servicePlaylist.isEquivalentTo(playlist))
            {
                // A service holding some other playlist is left alone, and the new list is not
                // handed over.
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                int trackIndex = servicePlaylist.getCurrentIndex();

                // The service's index is kept when the new list has the same item there; otherwise
                // the item is searched by value, then by URI. Example: the current item moved from
                // index 4 to 2, so indexOf gives 2.
                if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    final AudioItem currentSongItem = audioService.getCurrentItem();

                    if (currentSongItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(currentSongItem);

                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentSongItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }

            // The new list takes over the service's playback state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

//---------------------------------------------------------------------------
// Extension
    private void expandPlaylist()
    {
        // The seed playlist goes to the manager through its static setter and the resource ids
        // tell it what to expand; it saves the file afterwards and answers with PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.pelberix.soundeffects.Audio337651.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Audio337651_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio337651/playlist_815366_686137_337651";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio337651_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337651_track_files);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337651_track_titles);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337651_track_descriptions);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337651_track_types);
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337651_playlist.json");
        intent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void savePlaylistFile()
    {
        final Intent saveIntent = new Intent("com.pelberix.soundeffects.Audio337651.PlaylistManager.action.SAVE",
                                             null, this, Audio337651_PlaylistManager.class);
        saveIntent.putExtra("com.pelberix.soundeffects.PlaylistManager.extra.FILENAME", "Audio337651_playlist.json");
        // The manager receives the playlist through its static setter before the save request
        // starts.
        Audio337651_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

//---------------------------------------------------------------------------
// Inquiry

    private String getRingtoneTypeName(final int ringtoneType)
    {
        String strRingtoneType = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                strRingtoneType = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_RINGTONE:
            {
                strRingtoneType = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                strRingtoneType = getString(R.string.alarm_sound);
            }
            break;

            // Only the three RingtoneManager types used by this screen are accepted.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return strRingtoneType;
    }

    /**
     * Returns true if phone capable.
     *
     * @return boolean
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as able to make calls, so the ringtone option is
        // shown.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

//---------------------------------------------------------------------------
// Animation

    private void startRefreshSpin()
    {
        // Without the menu item yet, spin once the options menu is created
        if (refreshMenuItem != null)
        {
            // The pending flag is cleared because the spin has now started.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // The spin is remembered until onCreateOptionsMenu finds the refresh item.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Collapsing the item ends the spin, and clearing the flag stops a later menu rebuild from
        // restarting it.
        refreshSpinning = false;
    }
}
