package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast.
 */
final class Audio337649$19 implements Runnable {
    final Audio337649 owner;

    Audio337649$19(Audio337649 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
