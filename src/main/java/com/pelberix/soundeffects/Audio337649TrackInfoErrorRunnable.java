/*
 * Runs on the owner screen: dropping dialog 3 and raising a long toast are its only effects, with
 * no field of the owner changed.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast.
 */
final class Audio337649TrackInfoErrorRunnable implements Runnable {
    final Audio337649 owner;

    Audio337649TrackInfoErrorRunnable(Audio337649 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog instead of only hiding it, so a later showDialog(3)
        // builds it from scratch.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
