/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337645$19 implements Runnable {
	
	final Audio337645 audio;
	
	Audio337645$19(Audio337645 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
