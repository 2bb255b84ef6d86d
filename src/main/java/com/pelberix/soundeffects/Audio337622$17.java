/*
 * Receives track info for one AudioItem and fills the outer Audio337622's trackInfo fields before
 * showing dialog 2. Dialog 3 is removed first; title and description come from the item, while
 * artist, album and year come from the result.
 */
package com.pelberix.soundeffects;

  final class Audio337622$17 implements TrackInfoListener {
    final Audio337622 outer;
    final AudioItem item;
    
    Audio337622$17(final Audio337622 item2, final AudioItem item) {
        this.outer = item2;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio337622.access$5100(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared, so a value from an earlier track never shows here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio337622.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio337622.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
