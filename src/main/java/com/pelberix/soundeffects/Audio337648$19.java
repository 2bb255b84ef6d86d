/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast, where 1 is
 * Toast.LENGTH_LONG.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337648$19 implements Runnable {
    final Audio337648 owner;

	Audio337648$19(Audio337648 audio337648) {
        this.owner = audio337648;
    }

	@Override
	public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
