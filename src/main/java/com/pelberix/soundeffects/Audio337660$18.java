/*
 * Shows the owner's track info with no fetched details. It removes dialog 3, clears the request
 * and refreshes the dialog before the fields are set, then takes title and description from the
 * AudioItem and leaves every other field empty before showing dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337660$18 implements Runnable {
    final Audio337660 owner;
    final AudioItem item;

	Audio337660$18(Audio337660 audio337660, AudioItem item) {
		owner = audio337660;
        this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
