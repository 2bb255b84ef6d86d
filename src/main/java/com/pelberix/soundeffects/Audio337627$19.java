/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string in
 * place of track info.
 */
package com.pelberix.soundeffects;

import android.widget.Toast;

final class Audio337627$19
	implements Runnable {
final Audio337627 this$0;

Audio337627$19(Audio337627 activity) {
	this$0 = activity;
}

@Override
public final void run() {
	this$0.removeDialog(3);
	Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
