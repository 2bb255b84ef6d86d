/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio337651 activity;
	
	TrackInfoErrorRunnable(final Audio337651 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
