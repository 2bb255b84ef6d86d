/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337643$19 implements Runnable {
  final Audio337643 outer;
  
  Audio337643$19(  Audio337643 outer) {
    this.outer=outer;
  }
  @Override
  public final void run(){
    outer.removeDialog(3);
    Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
