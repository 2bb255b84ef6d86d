/*
 * Result listener tied to one audio item: a successful result shows that item's track info on the
 * owner, and an error stores the returned html in the owner's lastBadHtml only when the response
 * code is -3 or -1, while any other code is ignored.
 */
package com.pelberix.soundeffects;

final class Audio337644$16 implements AudioLoader.ResultListener {

	final Audio337644 audio;

	final AudioItem item;

	Audio337644$16(final Audio337644 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		this.audio.showTrackInfo(this.item, trackInfo2);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Keep the returned html only for these two error codes.
		
		switch (responseCode) {

		case -3:
			this.audio.lastBadHtml = html;
			break;

		case -1:
			this.audio.lastBadHtml = html;
			break;
		}
	}
}
