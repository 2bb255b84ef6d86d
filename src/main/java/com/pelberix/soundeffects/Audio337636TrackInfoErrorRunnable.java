/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337636TrackInfoErrorRunnable implements Runnable
{
	private final Audio337636 owner;

	Audio337636TrackInfoErrorRunnable(Audio337636 owner){ this.owner = owner; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
