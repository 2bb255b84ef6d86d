package com.pelberix.soundeffects;

/**
 * Runnable that shows the track info dialog with blank metadata.
 */
final class TrackInfoRefreshTask implements Runnable {

	final Audio337639 audio;
	
	final AudioItem item;
	
	TrackInfoRefreshTask(Audio337639 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		
		// Remove the "Getting Track Info" dialog from the screen.
		audio.removeDialog(3);

		// Stop the refresh menu-item spinner.
		audio.stopRefreshSpinner();

		// Show the info anyway, with blank metadata fields.
		audio.dismissTrackInfoLoading();
    	// This ends in the same state as TrackInfoReadyListener with a null TrackInfo. The only
    	// difference is that loading is dismissed before the fields are set.
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.updateTrackInfoViews();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
