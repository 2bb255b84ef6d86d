/*
 * When track info arrives, removes dialog 3, disables audio, copies the item's title and
 * description plus the fetched artist, album and year into the owner's fields, then dumps them,
 * sets showingTrackInfo, shows a notification and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337648$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio337648 owner;

	Audio337648$17(Audio337648 audio337648, AudioItem audioItem) {
        this.owner = audio337648;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.disableAudio();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year instead of leaving the earlier values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.dumpTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showNotification();
        this.owner.showDialog(2);
    }
}
