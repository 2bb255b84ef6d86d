/*
 * When track info arrives, closes dialog 3, fills the screen's info fields from the item and the
 * info, and opens dialog 2. With null info, artist, album and year are set empty.
 */
package com.pelberix.soundeffects;

final class Audio337645$17
implements TrackInfoListener
{
	final Audio337645 audio;
	final AudioItem item;
	
	Audio337645$17(Audio337645 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		
		audio.initInfoFields();
		audio.infoTitle = item.title;
		
		// Null info still opens the dialog, showing only title and description.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		
		audio.setInfoStrings();
		audio.showingTrackInfo = true;
		audio.initTrackInfo();
		
		audio.showDialog(2);
	}
}
