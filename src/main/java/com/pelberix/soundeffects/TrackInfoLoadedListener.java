/*
 * Removes dialog 3 and fills the track-info fields: title and description come from the item, and
 * artist, album and year come from info. A null info leaves those three blank. It then sets
 * showingTrackInfo and shows dialog 2, calling access$5300 after the fields are set rather than
 * before, as ShowTrackInfoRunnable does.
 */
package com.pelberix.soundeffects;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio337652 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio337652 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio337652.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio337652.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio337652.access$5300(audio);
		audio.showDialog(2);
	}
}
