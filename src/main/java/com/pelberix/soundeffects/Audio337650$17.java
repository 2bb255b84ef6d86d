/*
 * Handles track info for one item: closes dialog 3, fills the outer object's trackInfo fields from
 * the item's title and description and from the received info, marks showingTrackInfo and opens
 * dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337650$17 implements TrackInfoListener {
	
	final Audio337650 this$0;
    final AudioItem val$item;
    
    Audio337650$17(final Audio337650 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio337650.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, artist, album and year are set to empty strings rather than left with
        // values from an earlier track; the shoutcast field is cleared in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio337650.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio337650.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
