/*
 * When tags arrive, removes dialog 3 and clears the activity's pending task and item, fills the
 * activity's track-info fields from the item and the tags, resets scrolling and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337651TrackInfoListener implements TrackInfoListener {
	
	final Audio337651 activity;
	final AudioItem item;
	

	Audio337651TrackInfoListener(final Audio337651 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		
		activity.trackInfoTitle = item.title;
		// Null tags leave artist, album and year blank, so the dialog still shows the item's title
		// and description.
		if(null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		activity.clearPendingTrackInfoItem();
		activity.showDialog(2);
	}

}
