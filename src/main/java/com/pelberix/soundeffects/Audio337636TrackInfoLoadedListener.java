/*
 * When track info arrives, closes dialog 3 and clears the owner's task, takes title and
 * description from the item and artist, album and year from the info, using empty strings when
 * info is null, then resets scrolling, marks info as showing, clears the pending item and opens
 * dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337636TrackInfoLoadedListener implements TrackInfoListener
{
	private final Audio337636 owner;
	private final AudioItem item;

	Audio337636TrackInfoLoadedListener(Audio337636 owner, AudioItem item){ this.owner = owner; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
