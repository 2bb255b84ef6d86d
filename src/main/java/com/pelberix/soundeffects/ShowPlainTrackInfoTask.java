/*
 * Fills the owner's track-info fields from an AudioItem's title and description only, blanking the
 * rest, then replaces dialog 3 with dialog 2.
 */
package com.pelberix.soundeffects;

final class ShowPlainTrackInfoTask implements Runnable {
	ShowPlainTrackInfoTask(Audio337647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.dismissTrackInfoDialog();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		// Blanked so that values left over from a previously shown track do not appear.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		
		this.owner.trackInfoDescription = this.item.description;
		this.owner.sortTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
	private final Audio337647 owner;
	private final AudioItem item;
}
