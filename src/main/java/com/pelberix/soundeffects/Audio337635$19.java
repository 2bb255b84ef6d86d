/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337635$19 implements Runnable
{
    final Audio337635 this$0;

    Audio337635$19(Audio337635 this$0)
    {
        super();

        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
