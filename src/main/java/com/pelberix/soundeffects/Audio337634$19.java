package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
final class Audio337634$19 implements Runnable
{
   final Audio337634 owner;
   Audio337634$19(Audio337634 owner$)
   {
      owner = owner$;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
