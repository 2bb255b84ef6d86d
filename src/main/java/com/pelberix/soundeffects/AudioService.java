package com.pelberix.soundeffects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Playback service of the sound screens. They bind it with the START action and command it with
 * the intents whose actions the get...Action methods return (PLAY takes the playlist index in
 * TRACK_INDEX). It holds the playlist, plays its items with a MediaPlayer (asset items from
 * assets/&lt;Playlist.folder&gt;/&lt;uri&gt;, the others from their uri), goes on at the end of a
 * track as the shuffle and repeat modes say, holds audio focus and a notification while a track is
 * loaded, and broadcasts its state, the now-playing text, the position, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String EXTRA_TRACK_INDEX = "com.pelberix.soundeffects.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.pelberix.soundeffects.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.pelberix.soundeffects.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.pelberix.soundeffects.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.pelberix.soundeffects.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.pelberix.soundeffects.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.pelberix.soundeffects.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelberix.soundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.pelberix.soundeffects.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.pelberix.soundeffects.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.pelberix.soundeffects.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { NoFocus, Focused }

    /** The commands the loaded player takes: seeking, unless it plays a live stream. */
    public static class PlayerControls {
        public enum Command { SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlayerControls(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        public boolean isCommandAvailable(Command command) {
            return command == Command.SEEK_TO && seekable;
        }

        public void seekTo(long position) {
            player.seekTo((int) position);
        }
    }

    /**
     * Asks the AudioManager for audio focus and gives it back; on a passing loss it pauses and
     * lets playback resume when focus returns (auto-play), on a lasting loss it pauses for good.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (autoPlay && playbackState == PlaybackState.Paused) {
                    resume();
                }
                autoPlay = false;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(true);
                focusState = FocusState.NoFocus;
            }
            else if (playbackState == PlaybackState.Playing) {
                pause(false);
                autoPlay = true;
            }
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControls playerControls;
    FocusListener focusListener;
    FocusState focusState = FocusState.NoFocus;
    /** Where the next track that starts begins, in ms; used once, then 0 again. */
    public int startPosition;

    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (player != null && playbackState == PlaybackState.Playing) {
                int position = player.getCurrentPosition();
                sendPosition(position);
                onProgress(currentItem.uri, position);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
    }

    /** The screens bind with START, or with the PLAY intent when they start a track unbound. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause(true);
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            skip();
        }
        else if (getPreviousAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.pelberix.soundeffects.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.pelberix.soundeffects.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.pelberix.soundeffects.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.pelberix.soundeffects.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.pelberix.soundeffects.audio.action.REWIND";
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the list; the loaded track plays on until the next command. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track loaded in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the loaded track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** True when a prepared track is playing or paused. */
    public boolean hasTrack() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** Length of the loaded track in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Position in the loaded track in ms, -1 without one. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (playerControls != null && playerControls.isCommandAvailable(PlayerControls.Command.SEEK_TO)) {
            playerControls.seekTo(position);
            sendPosition(position);
        }
    }

    /** The loaded track's title (its uri without one), "" when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether a track paused by a passing loss of audio focus resumes when focus comes back. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX (the current index without it, the first one when
     * that is not valid). When that track is already loaded it carries on, or resumes if paused.
     */
    void startPlayback(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    /** Plays the intent's data uri as a remote sound outside the playlist. */
    void playFromUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            prepare(new AudioItem(uri.toString(), uri.getLastPathSegment(), "", AudioItem.Type.REMOTE));
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Pauses a playing track. releaseFocus (a pause the user asked for) also gives back audio
     * focus and drops a pending auto-play; a pause for a passing focus loss keeps both.
     */
    void pause(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            handler.removeCallbacks(positionUpdate);
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        }
        if (releaseFocus) {
            autoPlay = false;
            releaseAudioFocus();
        }
    }

    /** Releases the player and the notification; the playlist and its index stay. */
    void stop() {
        releasePlayer();
        currentItem = null;
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        sendNowPlayingText();
        releaseAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the next track in play order (after the last comes the first). */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track in play order (before the first comes the last). */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared or paused player, at startPosition when one is set. */
    void startPlayer() {
        if (player == null) {
            return;
        }
        if (playerControls == null) {
            playerControls = new PlayerControls(player, !currentItem.type.isLiveStream());
        }
        if (startPosition > 0 && playerControls.isCommandAvailable(PlayerControls.Command.SEEK_TO)) {
            playerControls.seekTo(startPosition);
        }
        startPosition = 0;
        player.start();
        handler.postDelayed(positionUpdate, POSITION_INTERVAL_MILLIS);
        onPlaybackStarted();
    }

    /** At the end of a track the playlist says what comes next: the same, the next, or nothing. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(positionUpdate);
        onPlaybackCompleted();
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Sets the state, mirrors it into the playlist and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    /** Shows text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getAudioUsage())
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** The focus request of API 26+, made once: abandoning needs the request that gained focus. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(getAudioFocusRequest())
                    : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.Focused) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(getAudioFocusRequest())
                    : focusListener.abandonFocus();
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /** Called about once a second while playing with the track's uri and position in ms. */
    protected void onProgress(String key, long position) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /** Called when a track is loaded, with its uri. */
    protected void onSourceChanged(String source) {
    }

    /** Loads item into a new player and prepares it; onPrepared starts it. */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
        }
        catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        onSourceChanged(item.uri);
        updateNotification(getNowPlayingText());
        requestAudioFocus();
        if (focusState != FocusState.Focused) {
            stop();
            return;
        }
        player.prepareAsync();
    }

    private void resume() {
        requestAudioFocus();
        if (focusState != FocusState.Focused) {
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** The loaded track cannot be played: stop, then say so in an ERROR broadcast. */
    private void fail() {
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stop();
        sendError(message);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdate);
        playerControls = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
