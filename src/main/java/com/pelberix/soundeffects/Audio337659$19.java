/*
 * Runnable that removes dialog 3 and tells the user track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337659$19
implements Runnable {
    final Audio337659 activity;

    Audio337659$19(Audio337659 audio337659) {
        this.activity = audio337659;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
