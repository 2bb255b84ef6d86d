/*
 * Closes dialog 3, fills the activity's track-info fields from the item and the received
 * TrackInfo, then opens dialog 2; a null TrackInfo leaves artist, album and year empty.
 */
package com.pelberix.soundeffects;

final class Audio337654$17 implements TrackInfoListener {
	final Audio337654 audio;
	final AudioItem item;

	Audio337654$17(Audio337654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		// Action callbacks are stopped while the fields change and restarted just before the
		// dialog opens.
		this.audio.clearActionCallbacks();
		this.audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.putTrackInfoValues();
		this.audio.showingTrackInfo = true;
		this.audio.startActionCallbacks();
		this.audio.showDialog(2);
	}
}
