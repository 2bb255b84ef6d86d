/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast on the audio context.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337646$19 implements Runnable {

	private final Audio337646 audio;

	Audio337646$19(Audio337646 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
