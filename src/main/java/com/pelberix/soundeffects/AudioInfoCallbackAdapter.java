package com.pelberix.soundeffects;

/**
 * Shows the track info dialog once the <code>TrackInfo</code> for an
 * <code>AudioItem</code> has been received.
 *
 */
final class AudioInfoCallbackAdapter implements TrackInfoListener {

  /**
   * The outer <code>Audio337658</code> instance.
   */
  private final Audio337658 owner;

  /**
   * The <code>AudioItem</code> for which to display track info.
   */
  private final AudioItem item;

  /**
   * Constructor.
   * @param owner The outer <code>Audio337658</code> instance.
   * @param item The <code>AudioItem</code> for which to display track info.
   */
  AudioInfoCallbackAdapter(Audio337658 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog, with
   * empty artist, album and year. The title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio337658.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (null != trackInfo) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // This is always cleared, whether or not trackInfo is present.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio337658.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Audio337658.clearPendingTrackInfoItem(this.owner);
    this.owner.showDialog(2);
  }
}
