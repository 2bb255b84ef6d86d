/*
 * Dismisses the activity's managed dialog with id 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337663TrackInfoErrorRunnable implements Runnable {
    final Audio337663 activity;

    Audio337663TrackInfoErrorRunnable(Audio337663 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
