package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337663TrackInfoErrorRunnable implements Runnable {
    final Audio337663 audio;

    Audio337663TrackInfoErrorRunnable(Audio337663 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
