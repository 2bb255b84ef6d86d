/*
 * Passes fetched track metadata for one item to the outer activity. For error codes -3 and -1 it
 * keeps the error message on the activity.
 */
package com.pelberix.soundeffects;

final class Audio337626$16 implements TrackMetadataFetcher.ActionCallback {
	final Audio337626 outer;
	final AudioItem item;
	
	Audio337626$16(Audio337626 audio, AudioItem audiox) {
		outer = audio;
		item = audiox;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata audioMetadata) {
		Audio337626.access$3100(outer, item, audioMetadata);	
	}

	@Override
	public final void onError(String errorMessage, int code) {
		// only codes -3 and -1 are recorded
		if (code != -3 && code != -1) {
			return;
		}
		// Overwrites any earlier message. Other codes leave it unchanged.
		outer.lastBadHtml = errorMessage;
	}
}
