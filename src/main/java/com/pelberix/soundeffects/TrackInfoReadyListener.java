package com.pelberix.soundeffects;

/**
 * Listener that shows the track info dialog once track info is available.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio337639 audio;
	
	final AudioItem item;
	
	TrackInfoReadyListener(Audio337639 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove the "Get Track Info" dialog from the screen.
		audio.removeDialog(3);

		// Stop the refresh menu-item spinner.
		audio.stopRefreshSpinner();
		
		// Show the info even if one or more fields are blank.
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Fields and views are filled before showDialog so the dialog opens with this item's
		// values.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		
        // Dismiss "Loading Track Info".
		audio.dismissTrackInfoLoading();
		
		// Show generated track info.
		audio.showDialog(2);
	}
}
