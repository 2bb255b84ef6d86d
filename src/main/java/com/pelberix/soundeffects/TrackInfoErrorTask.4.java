package com.pelberix.soundeffects;

import android.widget.Toast;

/**
 * The task that displays a message for an error that occurred while getting
 * track info.
 *
 */
final class TrackInfoErrorTask implements Runnable {

  /** The outer <code>Audio337658</code> instance. */
  private final Audio337658 owner;

  /**
   * Constructor.
   *
   * @param owner The outer <code>Audio337658</code> instance.
   */
  TrackInfoErrorTask(final Audio337658 owner) {
    this.owner = owner;
  }

  /**
   * Dismisses dialog 3 and then shows a long toast, using the owner as the Context.
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
