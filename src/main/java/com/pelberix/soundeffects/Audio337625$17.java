/*
 * When track info arrives, closes dialog 3, stops the refresh animation, fills the owner's track
 * info fields from the item and the result, and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337625$17 implements TrackInfoListener {
    final Audio337625 owner;
    final AudioItem item;

    Audio337625$17(Audio337625 pThis, AudioItem item) {
		owner = pThis;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, while title and description still
		// come from the item.
		if(trackInfo != null) {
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfo();
		owner.showDialog(2);
	}
}
