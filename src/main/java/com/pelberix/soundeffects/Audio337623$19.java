/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337623$19 implements Runnable {
	final Audio337623 audio;
	
	Audio337623$19(final Audio337623 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
