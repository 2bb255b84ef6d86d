/*
 * Receives a track info lookup result for one AudioItem, removes dialog 3, clears the owner's
 * pending task and item, fills the track info fields and shows dialog 2. A null TrackInfo leaves
 * artist, album and year empty; title and description always come from the item.
 */
package com.pelberix.soundeffects;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio337640 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio337640 owner_, AudioItem item_) {
	this.owner = owner_;
	this.item = item_;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	this.owner.removeDialog(3);
	this.owner.clearTrackInfoTask();
	this.owner.trackInfoTitle = this.item.title;
	// Only this branch reads the lookup result.
	if (trackInfo != null) {
	    this.owner.trackInfoArtist = trackInfo.artist;
	    this.owner.trackInfoAlbum = trackInfo.album;
	    this.owner.trackInfoYear = trackInfo.year;
	} else {
	    this.owner.trackInfoArtist = "";
	    this.owner.trackInfoAlbum = "";
	    this.owner.trackInfoYear = "";
	}
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.resetTrackInfoScroll();
	this.owner.showingTrackInfo = true;
	this.owner.clearPendingTrackInfoItem();
	this.owner.showDialog(2);
    }
}
