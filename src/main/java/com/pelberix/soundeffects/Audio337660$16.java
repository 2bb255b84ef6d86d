/*
 * Receives the outcome of a TrackMetadataFetcher request for one AudioItem. Metadata goes with the
 * item to the owner's getTrackInfoPart2, while an error message is stored in the owner's
 * lastBadHtml and errors with any other code are dropped.
 */
package com.pelberix.soundeffects;

final class Audio337660$16 implements TrackMetadataFetcher.ActionCallback {
    final Audio337660 owner;
    final AudioItem item;
	Audio337660$16(Audio337660 audio337660, AudioItem item) {
		owner = audio337660;
        this.item= item;
	}
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        owner.getTrackInfoPart2(item, trackMetadata);
	}
	@Override
	public final void onError(String message, int statusCode) {
		switch (statusCode) {
			// Only these status codes keep the message.
        	case -3:
        	case -1:
        		owner.lastBadHtml = message;
        		break;
		}
	}
}
