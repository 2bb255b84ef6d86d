/*
 * Posted when track info cannot be gathered, it closes dialog 3 and shows a long error toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337624TrackInfoErrorRunnable implements Runnable {
	final Audio337624 audio;
	
	Audio337624TrackInfoErrorRunnable(final Audio337624 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
