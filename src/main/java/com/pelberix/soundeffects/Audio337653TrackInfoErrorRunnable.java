package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337653TrackInfoErrorRunnable implements Runnable {
    final Audio337653 this$0;

    Audio337653TrackInfoErrorRunnable(Audio337653 audio337653) {
        this$0 = audio337653;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
