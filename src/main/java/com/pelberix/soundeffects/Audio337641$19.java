/*
 * Closes dialog 3 and shows the unable-to-get-track-info string as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337641$19
    implements Runnable
{

final Audio337641 owner;

@Override
public final void run()
{
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}

Audio337641$19(Audio337641 audio337641)
{
    super();
    owner = audio337641;
}
}
