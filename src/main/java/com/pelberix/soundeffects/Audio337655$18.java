/*
 * Runnable that shows dialog 2 for one AudioItem with only the item's title and description,
 * blanking the other trackInfo fields. It does the same setup as the listener's null-TrackInfo
 * path, except that cancelRemoveBadHtml runs earlier.
 */
package com.pelberix.soundeffects;

final class Audio337655$18 implements Runnable {
    final Audio337655 this$0;
    final AudioItem val$item;
    
    Audio337655$18(final Audio337655 audio337655, final AudioItem val$item) {
        this.this$0 = audio337655;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTimeout();
        this.this$0.cancelRemoveBadHtml();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.loadTrackInfoTags();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
