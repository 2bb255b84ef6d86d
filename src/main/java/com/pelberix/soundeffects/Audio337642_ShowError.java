/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337642_ShowError implements Runnable {
	
	final Audio337642 owner;
	
	Audio337642_ShowError(final Audio337642 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
