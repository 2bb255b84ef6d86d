/*
 * Runs when TrackInfo arrives. It removes dialog 3, clears the pending request and fills the
 * owner's fields: title and description from the AudioItem, and artist, album and year from the
 * result, or empty strings when the result is null. It then runs prepareTrackInfo, refreshes the
 * dialog and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337660$17 implements TrackInfoListener {
    final Audio337660 owner;
    final AudioItem item;

	Audio337660$17(Audio337660 audio337660, AudioItem item) {
		owner = audio337660;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
	}
}
