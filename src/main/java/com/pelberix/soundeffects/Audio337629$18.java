/*
 * Opens the owner's track info dialog for one AudioItem using only its title and description, with
 * artist, album, year and the Shoutcast field emptied.
 */
package com.pelberix.soundeffects;

final class Audio337629$18 implements Runnable {
	final /* synthetic */ Audio337629 owner;
	final /* synthetic */ AudioItem item;

	Audio337629$18(Audio337629 audio337629, AudioItem audioItem) {
		this.owner = audio337629;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Here updateDialogState runs before the fields are filled, unlike the listener that
		// receives track info.
		this.owner.updateDialogState();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.updateTrackInfoDescription();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
