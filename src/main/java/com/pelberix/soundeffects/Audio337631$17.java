/*
 * Fills the activity's track-info fields from the item and, when present, the fetched TrackInfo,
 * then replaces dialog 3 with dialog 2.
 */
package com.pelberix.soundeffects;

// Listener with access to both the activity and the item whose track info is shown.
final class Audio337631$17 implements TrackInfoListener {
	final Audio337631 outer;
	final AudioItem	  item;
	
	Audio337631$17(Audio337631 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
	    outer.trackInfoTitle = item.title;
	    // A null TrackInfo blanks artist, album and year rather than keeping values from a
	    // previous item.
	    if (trackInfo != null) {
	    	outer.trackInfoArtist = trackInfo.artist;
	    	outer.trackInfoAlbum = trackInfo.album;
	    	outer.trackInfoYear = trackInfo.year;
	    } else {
    	    outer.trackInfoArtist = "";						   	
    	    outer.trackInfoAlbum = "";
    	    outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";						    		
		outer.trackInfoDescription = item.description; 
		// Runs only after every field above is set.
		outer.createTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);						
    }	
}
