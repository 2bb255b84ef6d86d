/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast cleared.
 */
package com.pelberix.soundeffects;

  final class Audio337622$18 implements Runnable {
    final Audio337622 outer;
    final AudioItem item;
    
    Audio337622$18(final Audio337622 item2, final AudioItem item) {
        this.outer = item2;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio337622.access$5100(this.outer);
        // Unlike the TrackInfoListener path, access$5300 runs here before the fields are set and
        // before showingTrackInfo becomes true.
        Audio337622.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio337622.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
