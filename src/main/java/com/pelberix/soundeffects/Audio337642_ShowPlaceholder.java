/*
 * For one audio item, removes the owner's dialog 3 and clears its pending track-info task and
 * item. It then fills the track-info fields with just the item's title and description, blanks the
 * others, resets the scroll and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337642_ShowPlaceholder implements Runnable {
	
	final Audio337642 owner;
	final AudioItem audioItem;
	
	Audio337642_ShowPlaceholder(final Audio337642 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
