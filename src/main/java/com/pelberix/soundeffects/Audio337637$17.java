/*
 * On track info for one AudioItem, closes dialog 3, fills the owner's trackInfo fields from the
 * item's title and description plus the info's artist, album and year, or blanks when info is
 * null, marks the info showing and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337637$17 implements TrackInfoListener {
	final Audio337637 owner;
	final AudioItem item;

	Audio337637$17(Audio337637 audio337637, AudioItem audioitem)
	{
		owner = audio337637;
		item = audioitem;
	}
 
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio337637.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio337637.access$4900(owner);
		owner.trackInfoShowing = true;
		Audio337637.access$5300(owner);
		owner.showDialog(2);
	}
}
