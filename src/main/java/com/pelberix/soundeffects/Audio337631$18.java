package com.pelberix.soundeffects;

// Runnable with access to both the activity and the item whose track info is shown.
final class Audio337631$18 implements Runnable {
	final Audio337631 outer;
	final AudioItem	  item;
	
	Audio337631$18(Audio337631 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows the track-info dialog with only the item's title and description. Here
	 * refreshTrackInfoDialog runs before the fields are reset.
	 */
	@Override
	final public void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.refreshTrackInfoDialog();
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";						   	
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";						    		
		outer.trackInfoDescription = item.description; 
		outer.createTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);						
    }	
}
