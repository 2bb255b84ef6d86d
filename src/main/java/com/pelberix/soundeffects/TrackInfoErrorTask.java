/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audio337633 activity;
    TrackInfoErrorTask(Audio337633 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
