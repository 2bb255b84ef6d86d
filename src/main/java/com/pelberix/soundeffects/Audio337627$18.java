/*
 * Runnable that shows track info for one AudioItem without tag data: it removes dialog 3, takes
 * the title and description from the item, leaves artist, album, year and Shoutcast blank, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337627$18
	implements Runnable {
final AudioItem val$item;
final Audio337627 this$0;

Audio337627$18(Audio337627 activity, AudioItem item) {
	this$0 = activity;
	val$item = item;
}

@Override
public final void run() {
	this$0.removeDialog(3);
	Audio337627.access$5100(this$0);
	// Unlike the tags listener, access$5300 is called here before the fields are set rather than
	// after.
	Audio337627.access$5300(this$0);
	this$0.trackInfoTitle = val$item.title;
	this$0.trackInfoArtist = "";
	this$0.trackInfoAlbum = "";
	this$0.trackInfoYear = "";
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = val$item.description;
	Audio337627.access$4900(this$0);
	this$0.showingTrackInfo = true;
	this$0.showDialog(2);
}
}
