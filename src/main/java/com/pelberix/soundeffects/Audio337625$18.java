/*
 * Closes dialog 3 and stops the refresh animation, then shows dialog 2 with only the item's title
 * and description, clearing artist, album, year and shoutcast.
 */
package com.pelberix.soundeffects;

final class Audio337625$18 implements Runnable {
final Audio337625 owner;
final AudioItem item;

Audio337625$18(Audio337625 pThis, AudioItem item) {
	owner = pThis;
	this.item = item;
}

@Override
public final void run() {
	owner.removeDialog(3);
	owner.stopRefreshAnimation();
	// Called before the fields are filled, unlike the listener in Audio337625$17, which calls it
	// after updating the views.
	owner.resetTrackInfo();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}
}
