/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string in a long toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337660$19 implements Runnable {
	final Audio337660 owner;

	Audio337660$19(Audio337660 owner) {
        this.owner = owner;
    }
	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
