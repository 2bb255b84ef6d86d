/*
 * Fills the outer object's track-info fields from the captured item and the received metadata,
 * then removes dialog 3 and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337643$17 implements TrackInfoListener {
  final Audio337643 outer;
  final AudioItem item;
  
  Audio337643$17(  Audio337643 outer,   AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void onTrackInfo(  final TrackInfo metaX){
    outer.removeDialog(3);
    outer.setResultLabel();
    outer.trackInfoTitle=item.title;
    // A null metadata object sets artist, album and year to empty strings, so no earlier track's
    // values remain.
    if (metaX != null) {
      outer.trackInfoArtist=metaX.artist;
      outer.trackInfoAlbum=metaX.album;
      outer.trackInfoYear=metaX.year;
    }
    else {
      outer.trackInfoArtist="";
      outer.trackInfoAlbum="";
      outer.trackInfoYear="";
    }
    outer.trackInfoShoutcast="";
    outer.trackInfoDescription=item.description;
    outer.checkBookmarkState();
    outer.showingTrackInfo=true;
    outer.setWeGotTrackInfo();
    outer.showDialog(2);
  }
}
