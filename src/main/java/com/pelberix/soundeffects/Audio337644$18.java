/*
 * Shows track info for one item using only what the item itself holds: it removes dialog 3, resets
 * and hides the refresh progress, sets title and description from the item and blanks artist,
 * album, year and shoutcast. It then prepares the info, marks it showing and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337644$18 implements Runnable {

	final Audio337644 audio;

	final AudioItem item;

	Audio337644$18(final Audio337644 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();

		this.audio.hideRefreshProgress();

		// Load what we have.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.prepareTrackInfo();

		// Show track info.
		this.audio.trackInfoShowing = true;
		this.audio.showDialog(2);
	}
}
