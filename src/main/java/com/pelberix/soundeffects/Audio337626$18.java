/*
 * Runnable bound to one activity and item. It blanks the fields a lookup would fill, so dialog 2
 * shows no details left over from an earlier track.
 */
package com.pelberix.soundeffects;

final class Audio337626$18 implements Runnable {
	final Audio337626 outer;
	final AudioItem item;
	
	Audio337626$18(Audio337626 audio, AudioItem audiox) {
		outer = audio;
		item = audiox;
	}

	// shows the track info dialog with only the item's own title and description
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio337626.access$5100(outer);
		Audio337626.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio337626.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
