/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337629$19 implements Runnable {
	final /* synthetic */ Audio337629 owner;

	Audio337629$19(Audio337629 audio337629) {
		this.owner = audio337629;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);
		Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
