/*
 * Fills the owner's track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast empty, then shows dialog 2 after removing dialog 3 and clearing the pending task and
 * item. It matches TrackInfoCallback's null-result path, except that the pending item is cleared
 * before the fields are set.
 */
package com.pelberix.soundeffects;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio337640 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio337640 owner_, AudioItem item_) {
	this.owner = owner_;
	this.item = item_;
    }
    
    @Override
    public final void run() {
	this.owner.removeDialog(3);
	this.owner.clearTrackInfoTask();
	this.owner.clearPendingTrackInfoItem();
	this.owner.trackInfoTitle = this.item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	this.owner.resetTrackInfoScroll();
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
    }
}
