/*
 * Receives a finished track-info lookup for one item, fills the activity's track-info fields from
 * it, and then swaps dialog 3 for dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337624TrackInfoLoadedListener implements TrackInfoListener {
	final Audio337624 audio;
	final AudioItem item;
	
	Audio337624TrackInfoLoadedListener(final Audio337624 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, and the title and description come from the item
		// rather than from the lookup.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfoItem();
		audio.showDialog(2);
	}
}
