/*
 * Removes the parent's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * Runnable Toast message.
 */

final class ToastRunnable implements Runnable 
{
    final Audio337657 parent;

    ToastRunnable(Audio337657 parent) 
    {
        this.parent = parent;
    }

    @Override
    public final void run() 
    {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
