/*
 * When a track-info lookup finishes, closes dialog 3 and fills the activity's track info fields
 * from the item and the result. It then shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337626$17 implements TrackInfoListener {
	final Audio337626 outer;
	final AudioItem item;
	
	Audio337626$17(Audio337626 audio, AudioItem audiox) {
		outer = audio;
		item = audiox;
	}

	@Override
	public final void onFinished(TrackInfo trackInfo) { 
		outer.removeDialog(3);

		Audio337626.access$5100(outer);

		outer.trackInfoTitle = item.title;
		// A null result gives empty strings, so the dialog does not show artist, album or year
		// left over from an earlier track.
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
		Audio337626.access$4900(outer);

		outer.showingTrackInfo = true;
		Audio337626.access$5300(outer);
		outer.showDialog(2);
	}
}
