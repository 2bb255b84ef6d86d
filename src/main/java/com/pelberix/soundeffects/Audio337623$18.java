/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and shoutcast empty.
 */
package com.pelberix.soundeffects;

final class Audio337623$18 implements Runnable {
	final Audio337623 audio;
	final AudioItem item;
	
	Audio337623$18(final Audio337623 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.refreshTrackInfoLayout();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
