/*
 * Shows dialog 2 with only the item's title and description, leaving the tag fields blank, after
 * removing dialog 3 and clearing the activity's pending task and item.
 */
package com.pelberix.soundeffects;

final class ShowTrackRunnable implements Runnable {
	
	final Audio337651 activity;
	final AudioItem item;
	
	ShowTrackRunnable(final Audio337651 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingTrackInfoItem();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
