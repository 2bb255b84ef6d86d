/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337625$19 implements Runnable {
    final Audio337625 owner;

    Audio337625$19(Audio337625 pThis) {
		owner = pThis;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// The owner serves as the Context for the toast.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
