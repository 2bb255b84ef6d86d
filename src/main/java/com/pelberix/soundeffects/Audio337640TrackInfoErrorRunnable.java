/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337640TrackInfoErrorRunnable implements Runnable {
    final Audio337640 owner;
    
    Audio337640TrackInfoErrorRunnable(Audio337640 owner_) {
	this.owner = owner_;
    }

    @Override
    public final void run() {
	// removeDialog discards the dialog, so a later showDialog(3) creates it again.
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
