/*
 * Listener for track info on one AudioItem. It closes dialog 3, cancels the timeout, fills the
 * owning Audio337655's trackInfo fields and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337655$17 implements TrackInfoListener {
    final Audio337655 this$0;
    final AudioItem val$item;
    
    Audio337655$17(final Audio337655 audio337655, final AudioItem val$item) {
        this.this$0 = audio337655;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTimeout();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year. Title and
        // description always come from the item.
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
        // Tags load after every field is set and before dialog 2 is shown.
        this.this$0.loadTrackInfoTags();
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelRemoveBadHtml();
        this.this$0.showDialog(2);
    }
}
