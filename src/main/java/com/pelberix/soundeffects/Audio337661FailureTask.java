/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be retrieved.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337661FailureTask implements java.lang.Runnable {
    private final Audio337661 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio337661FailureTask(final Audio337661 activity) {
        super();
        this.activity = activity;
    }
}
