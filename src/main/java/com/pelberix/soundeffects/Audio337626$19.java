/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337626$19 implements Runnable {
	final Audio337626 outer;
	
	Audio337626$19(Audio337626 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast available = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		available.show();
	}
}
