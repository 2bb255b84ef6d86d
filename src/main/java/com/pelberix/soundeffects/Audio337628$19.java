/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337628$19
    implements Runnable
{

    final Audio337628 mtd;

    @Override
    public final void run()
    {
        mtd.removeDialog(3);
        Toast.makeText(mtd, R.string.unable_to_get_track_info, 1).show();
    }

    Audio337628$19(Audio337628 audio337628)
    {
        mtd = audio337628;
    }
}
