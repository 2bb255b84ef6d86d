/*
 * Closes dialog 3 and shows the owner a long toast saying track info could not be fetched.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337662$19 implements Runnable {
   final Audio337662 owner;

   Audio337662$19(Audio337662 paramAudio337662) 
   {
      owner = paramAudio337662;
   }

   @Override
   public final void run() 
   {
      owner.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
