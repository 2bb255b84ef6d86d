/*
 * Shows an item without track info: closes dialog 3, fills the outer object's trackInfo fields
 * from the item's title and description with every other field empty, marks showingTrackInfo and
 * opens dialog 2, like the null-info path in Audio337650$17 except that access$5300 runs before
 * the fields are set.
 */
package com.pelberix.soundeffects;

final class Audio337650$18 implements Runnable {
	
	final Audio337650 this$0;
    final AudioItem val$item;
    
    Audio337650$18(final Audio337650 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio337650.access$5100(this.this$0);
        Audio337650.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio337650.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
