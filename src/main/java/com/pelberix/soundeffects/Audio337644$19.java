/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched, using the
 * owner as the toast's context.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337644$19 implements Runnable {

	final Audio337644 audio;

	Audio337644$19(final Audio337644 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);

		final Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
