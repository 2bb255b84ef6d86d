/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337632ErrorToastTask implements Runnable {
    final Audio337632 outer;

    Audio337632ErrorToastTask(Audio337632 activity) {
        outer = activity;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
