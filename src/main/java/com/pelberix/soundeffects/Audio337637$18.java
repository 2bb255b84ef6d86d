/*
 * Same display path as the track-info listener, without info: closes dialog 3, runs two owner
 * helpers first, fills the trackInfo fields from the item's title and description with the rest
 * blank, then opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337637$18 implements Runnable {
	final Audio337637 owner;
	final AudioItem item;

	Audio337637$18(Audio337637 audio337637, AudioItem audioitem)
	{
		owner = audio337637;
		item = audioitem;
	}
 
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio337637.access$5100(owner);
		Audio337637.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio337637.access$4900(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
