/*
 * Opens the same track-info dialog as the TrackInfoListener path but with no fetched info: artist,
 * album, year and shoutcast are blanked, and only the item's title and description are kept.
 */
package com.pelberix.soundeffects;

final class Audio337648$18 implements Runnable {
    final AudioItem item;
    final Audio337648 owner;

	Audio337648$18(Audio337648 audio337648, AudioItem audioItem) {
        this.owner = audio337648;
        this.item = audioItem;
    }

	@Override
	public final void run() {
        this.owner.removeDialog(3);
        this.owner.disableAudio();
        // Here showNotification is called before the fields and showingTrackInfo are updated.
        this.owner.showNotification();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.dumpTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
