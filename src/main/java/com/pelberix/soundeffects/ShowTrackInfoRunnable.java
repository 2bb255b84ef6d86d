/*
 * Removes dialog 3 and calls two Audio337652 helpers. It then fills the track-info fields from the
 * item's title and description, leaving artist, album, year and Shoutcast blank, calls
 * access$4900, sets showingTrackInfo and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio337652 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio337652 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio337652.access$5100(audio);
		Audio337652.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio337652.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
