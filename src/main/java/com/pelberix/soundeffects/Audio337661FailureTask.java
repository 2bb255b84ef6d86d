package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337661FailureTask implements java.lang.Runnable {
    private final Audio337661 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio337661FailureTask(final Audio337661 audio337661) {
        super();
        this.activity = audio337661;
    }
}
