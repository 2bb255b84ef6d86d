package com.pelberix.soundeffects;

import android.widget.Toast;

// Referenced classes of package com.pelberix.soundeffects:
//            Audio337630

final class Audio337630$19
    implements Runnable
{

    final Audio337630 audio;

    Audio337630$19(Audio337630 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
