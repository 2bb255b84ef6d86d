/*
 * Opens the track-info dialog for an item using only the item's own title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.pelberix.soundeffects;

final class Audio337624ShowTrackInfoRunnable implements Runnable {
	final Audio337624 audio;
	final AudioItem item;
	
	Audio337624ShowTrackInfoRunnable(final Audio337624 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// The progress dialog, the stored task and the waiting item are all cleared before the
		// info fields are filled.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
