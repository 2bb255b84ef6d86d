/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337631$19 implements Runnable {
	final Audio337631 outer;
	
	Audio337631$19(Audio337631 outer) {
		this.outer = outer;
	}

    @Override
    public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG)
             .show();
    }	
}
