/*
 * Receives the looked-up track info for one audio item, removes the owner's dialog 3, clears its
 * task and pending item, fills the owner's track-info fields and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337642_TrackInfoReady implements TrackInfoListener {
	
	final Audio337642 owner;
	final AudioItem audioItem;
	
	Audio337642_TrackInfoReady(final Audio337642 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens dialog 2, with artist, album and year blank and the title and
		// description taken from the item.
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
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
	
}
