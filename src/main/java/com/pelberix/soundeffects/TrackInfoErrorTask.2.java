package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * Runnable to remove the "Getting Track Info" dialog and show an error toast.
 */
final class TrackInfoErrorTask implements Runnable {

	final Audio337639 audio;
	
	TrackInfoErrorTask(Audio337639 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
        // Remove the "Getting Track Info" dialog.
		audio.removeDialog(3);

		// Show an error toast.
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
    		Toast.LENGTH_LONG).show();
	}
}
