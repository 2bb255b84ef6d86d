/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337638$19 implements Runnable {
    final Audio337638 outer;

    Audio337638$19(Audio337638 audio337638) {
        outer = audio337638;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
