/*
 * Handles the ID3 tags read for one AudioItem: removes dialog 3, fills the activity's trackInfo
 * fields from the item's title and description and from the tag artist, album and year, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337627$17 implements TrackTagsListener {
	final AudioItem val$item;
	final Audio337627 this$0;

	Audio337627$17(Audio337627 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTagsRead(Id3TagData id3TagData) {
		this$0.removeDialog(3);
		Audio337627.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Null tag data gives empty strings for artist, album and year rather than nulls.
		if (id3TagData != null) {
			this$0.trackInfoArtist = id3TagData.artist;
			this$0.trackInfoAlbum = id3TagData.album;
			this$0.trackInfoYear = id3TagData.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, since ID3 tags do not fill it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio337627.access$4900(this$0);
		this$0.showingTrackInfo = true;
		Audio337627.access$5300(this$0);
		this$0.showDialog(2);
	}
}
