/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio337652 audio;
	
	TrackInfoErrorRunnable(Audio337652 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
