/*
 * Receives a TrackInfo lookup result for one AudioItem, copies its artist, album and year into the
 * owner's fields, and shows dialog 2 in place of dialog 3.
 */
package com.pelberix.soundeffects;

final class TrackInfoCallback implements TrackInfoListener {
	TrackInfoCallback(Audio337647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.dismissTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks these fields instead of keeping the previous track's values.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		
		this.owner.trackInfoDescription = this.item.description;
		this.owner.sortTrackInfo();
		this.owner.showingTrackInfo = true;
		// Called after the fields are filled here, whereas ShowPlainTrackInfoTask calls it before
		// filling them.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
	
	private final Audio337647 owner;
	private final AudioItem item;
}
