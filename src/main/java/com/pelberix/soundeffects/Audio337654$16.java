/*
 * Passes fetched metadata for the given item to the activity for display; on a failed fetch it
 * stores the returned HTML on the activity, but only for error codes -3 and -1.
 */
package com.pelberix.soundeffects;

final class Audio337654$16 implements MetadataFetchTask.ActionCallback {
	final Audio337654 audio;
	final AudioItem item;

	Audio337654$16(Audio337654 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		this.audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onFetchFailed(String html, int errorCode) {
		// Only these error codes keep the returned HTML
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.audio.lastBadHtml = html;
	}
}
