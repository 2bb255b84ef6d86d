/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description. Artist, album,
 * year and the shoutcast field are set empty, after initInfoFields and initTrackInfo reset the
 * fields.
 */
package com.pelberix.soundeffects;

final class Audio337645$18 implements Runnable {
	
	final Audio337645 audio;
	final AudioItem item;
	
	Audio337645$18(Audio337645 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.initInfoFields();
		audio.initTrackInfo();
		
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		
		audio.setInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
