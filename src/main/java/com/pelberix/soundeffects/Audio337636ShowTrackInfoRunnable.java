/*
 * Shows track info for one item from its title and description only: closes dialog 3, clears the
 * pending task and item, blanks artist, album, year and shoutcast, resets scrolling, marks info as
 * showing and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337636ShowTrackInfoRunnable implements Runnable
{
	private final Audio337636 owner;
	private final AudioItem item;

	Audio337636ShowTrackInfoRunnable(Audio337636 owner, AudioItem item){ this.owner = owner; this.item = item; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
