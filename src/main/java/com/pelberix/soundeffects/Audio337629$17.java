/*
 * Receives track info for one AudioItem. It closes dialog 3, fills the owner's track info fields
 * from the item and the result, then opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337629$17 implements TrackInfoListener {
	final /* synthetic */ Audio337629 owner;
	final /* synthetic */ AudioItem item;

	Audio337629$17(Audio337629 audio337629, AudioItem audioItem) {
		this.owner = audio337629;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// All fields are set before updateDialogState and showDialog run.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.updateTrackInfoDescription();
		this.owner.showingTrackInfo = true;
		this.owner.updateDialogState();
		this.owner.showDialog(2);
	}
}
