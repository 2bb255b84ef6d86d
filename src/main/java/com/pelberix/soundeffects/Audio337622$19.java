/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * outer Audio337622 as Context.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

  final class Audio337622$19 implements Runnable {
    final Audio337622 outer;
    
    Audio337622$19(final Audio337622 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
