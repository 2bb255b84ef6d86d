/*
 * Fills the owner's track-info fields for one item when track info arrives, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the given TrackInfo, or are left blank when it is null, and the shoutcast field is always
 * cleared. resetTrackInfo runs before the fields are set and prepareTrackInfo runs after, so the
 * display reflects only this item.
 */
package com.pelberix.soundeffects;

final class Audio337644$17 implements TrackInfoListener {

	final Audio337644 audio;

	final AudioItem item;

	Audio337644$17(final Audio337644 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();

		this.audio.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			/*
			 * We've been given current track info to display, such as
			 * artist and album.
			 */
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;

		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		
		this.audio.trackInfoDescription = this.item.description;

		this.audio.prepareTrackInfo();

		// Show track info.
		this.audio.trackInfoShowing = true;

		this.audio.hideRefreshProgress();
		this.audio.showDialog(2);
	}
}
