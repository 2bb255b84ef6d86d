package com.pelberix.soundeffects;

/**
 * The task that displays the track info dialog.
 *
 */
final class TrackInfoDialogTask implements Runnable {

  /** The outer <code>Audio337658</code> instance. */
  private final Audio337658 owner;

  /** The <code>AudioItem</code> for which to display the track info dialog. */
  private final AudioItem item;

  /**
   * Constructor.
   *
   * @param owner The outer <code>Audio337658</code> instance.
   * @param item The <code>AudioItem</code> for which to display the track info
   *             dialog.
   */
  TrackInfoDialogTask(final Audio337658 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the same dialog as AudioInfoCallbackAdapter, but artist, album and year are always
   * empty. Here prepareTrackInfoDialog runs before the fields are filled, while the adapter calls
   * it after.
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio337658.clearTrackInfoTask(this.owner);
    Audio337658.clearPendingTrackInfoItem(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio337658.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
