/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337654$19 implements Runnable {
	final Audio337654 audio;

	Audio337654$19(Audio337654 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
