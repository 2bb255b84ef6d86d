/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the captured item's title and
 * description, clearing the artist, album, year and shoutcast fields.
 */
package com.pelberix.soundeffects;

final class Audio337643$18 implements Runnable {
  final Audio337643 outer;
  final AudioItem item;
  
  Audio337643$18(  Audio337643 outer,   AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void run(){
    outer.removeDialog(3);
    outer.setResultLabel();
    outer.setWeGotTrackInfo();
    outer.trackInfoTitle=item.title;
    outer.trackInfoArtist="";
    outer.trackInfoAlbum="";
    outer.trackInfoYear="";
    outer.trackInfoShoutcast="";
    outer.trackInfoDescription=item.description;
    outer.checkBookmarkState();
    outer.showingTrackInfo=true;
    outer.showDialog(2);
  }
}
