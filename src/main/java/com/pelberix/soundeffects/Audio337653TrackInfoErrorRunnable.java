/*
 * Runnable that, when run, removes managed dialog 3 from its activity and shows a long toast
 * saying track info is unavailable.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337653TrackInfoErrorRunnable implements Runnable {
    final Audio337653 activity;

    Audio337653TrackInfoErrorRunnable(Audio337653 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so a later showDialog(3) builds it afresh.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
