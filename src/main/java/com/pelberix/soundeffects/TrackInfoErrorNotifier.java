/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio337656 activity;

    TrackInfoErrorNotifier(Audio337656 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
