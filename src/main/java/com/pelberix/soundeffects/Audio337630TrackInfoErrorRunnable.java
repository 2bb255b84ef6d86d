/*
 * Tells the user that a track-info lookup failed.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337630TrackInfoErrorRunnable
    implements Runnable
{

    final Audio337630 audio;

    Audio337630TrackInfoErrorRunnable(Audio337630 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Removing dialog 3 rather than dismissing it makes the next showDialog(3) create it
        // afresh.
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
