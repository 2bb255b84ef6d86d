/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337637$19 implements Runnable {
	final Audio337637 owner;

	Audio337637$19(Audio337637 audio337637)
	{
		owner = audio337637;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
