/*
 * Plays sounds through the AudioService base class and supplies what that class declares: the
 * stream type, the audio usage, the action strings and the audio focus handling. onStartCommand
 * routes each intent by its action string to a playback method. A new play request that arrives
 * while a sound is already playing first seeks back to the start. Audio focus is asked for as
 * transient with ducking, using a cached AudioFocusRequest on Android O and later and the plain
 * focus-gain constant before that, and focusState changes only when the focus listener reports
 * success. The progress and state callbacks are left empty.
 */
package com.pelberix.soundeffects;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void startPlayback(Intent intent)
    {
        // Seeking to 0 before the base call makes a repeated play request restart the current
        // sound from the beginning. The command check skips the seek when the player controls
        // cannot seek.
        if (this.playbackState == PlaybackState.Playing &&
            this.playerControls != null &&
            this.playerControls.isCommandAvailable(PlayerControls.Command.SEEK_TO))
        {
            this.playerControls.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    protected final void onProgress(String key, long duration)
    {

    }

    @Override
    protected final void onPlaybackStarted()
    {

    }

    @Override
    protected final void onPlaybackPaused()
    {

    }

    @Override
    protected final void onPlaybackStopped()
    {

    }

    @Override
    protected final void onPlaybackCompleted()
    {

    }

    @Override
    protected final void onSourceChanged(String source)
    {

    }

    @Override
    final int getStreamType()
    {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getAudioUsage()
    {
        return AudioAttributes.USAGE_VOICE_COMMUNICATION;
    }

    @Override
    public final String getPlayAction()
    {
        // The action strings returned by these getters must match the literals compared in
        // onStartCommand, or intents built from the getters are ignored.
        return "com.pelberix.soundeffects.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.pelberix.soundeffects.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.pelberix.soundeffects.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.pelberix.soundeffects.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.pelberix.soundeffects.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest()
    {
        // The request is built once and cached, so requestFocus and abandonFocus below receive the
        // same object.
        if (this.audioFocusRequest == null)
        {
            // Keep the focus kind in step with the requestFocus call on older platforms.
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener);
            // AudioFocusRequest exists only from API 26, and this method is called only inside the
            // Android O branches below.
            this.audioFocusRequest = builder.build();
        }

        return this.audioFocusRequest;
    }

    @Override
    final void requestAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Skipped when focus is already held or no listener is set. A refused request leaves
            // focusState unchanged, so the next call tries again.
            if (this.focusState != FocusState.Focused && this.focusListener != null)
            {
                if (this.focusListener.requestFocus(this.getAudioFocusRequest()))
                {
                    this.focusState = FocusState.Focused;
                }
            }
        }
        else
        {
            if (this.focusState != FocusState.Focused && this.focusListener != null)
            {
                if (this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                {
                    this.focusState = FocusState.Focused;
                }
            }
        }
    }

    @Override
    final void releaseAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Release mirrors the request: the O path passes the cached request, the older path
            // abandons without arguments, and focusState drops to NoFocus only on success.
            if (this.focusState == FocusState.Focused && this.focusListener != null)
            {
                if (this.focusListener.abandonFocus(this.getAudioFocusRequest()))
                {
                    this.focusState = FocusState.NoFocus;
                }
            }
        }
        else
        {
            if (this.focusState == FocusState.Focused && this.focusListener != null)
            {
                if (this.focusListener.abandonFocus())
                {
                    this.focusState = FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        this.setPlaybackState(PlaybackState.Playing);

        String notificationStatusContentText = this.getString(R.string.audio_notification_playing);
        // If getNowPlayingText returns "Door" and the string resource reads "playing", the
        // notification shows "Door (playing)".
        notificationStatusContentText = this.getNowPlayingText() + " (" + notificationStatusContentText + ")";
        this.updateNotification(notificationStatusContentText);

        // The player is started last, after the state is set to Playing and the notification shows
        // it.
        this.startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With no intent there is no action to dispatch, so the call returns without touching
        // playback.
        if (intent == null)
        {
            return Service.START_NOT_STICKY;
        }

        String action = intent.getAction();

        if ("com.pelberix.soundeffects.soundboard.action.PLAY".equals(action))
        {
            this.startPlayback(intent);
        }
        else if ("com.pelberix.soundeffects.soundboard.action.PAUSE".equals(action))
        {
            this.pause(true);
        }
        else if ("com.pelberix.soundeffects.soundboard.action.SKIP".equals(action))
        {
            this.skip();
        }
        else if ("com.pelberix.soundeffects.soundboard.action.STOP".equals(action))
        {
            this.stop();
        }
        else if ("com.pelberix.soundeffects.soundboard.action.REWIND".equals(action))
        {
            this.rewind();
        }
        else if ("com.pelberix.soundeffects.soundboard.action.URL".equals(action))
        {
            // The URL action and the two conditional pause and play actions have no getter in this
            // class, so senders must use these literals directly.
            this.playFromUrl(intent);
        }
        else if ("com.pelberix.soundeffects.soundboard.action.PAUSE_IF_PLAYING".equals(action))
        {
            this.pauseIfPlaying();
        }
        else if ("com.pelberix.soundeffects.soundboard.action.PLAY_IF_PAUSED".equals(action))
        {
            this.playIfPaused(intent);
        }

        // Unrecognised actions fall through to here. START_NOT_STICKY tells the system not to
        // recreate the service after it is killed unless new intents are pending.
        return Service.START_NOT_STICKY;
    }
}
