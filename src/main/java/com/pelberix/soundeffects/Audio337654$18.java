/*
 * Shows track info with only the item's title and description, leaving artist, album, year and
 * shoutcast empty, then opens dialog 2; callbacks restart before the fields are set.
 */
package com.pelberix.soundeffects;

final class Audio337654$18 implements Runnable {
	final Audio337654 audio;
	final AudioItem item;

	Audio337654$18(Audio337654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearActionCallbacks();
		this.audio.startActionCallbacks();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.putTrackInfoValues();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
