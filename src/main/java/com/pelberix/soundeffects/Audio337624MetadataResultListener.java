/*
 * Hands the outcome of a metadata fetch for one item back to the activity, pairing each result
 * with the item it was requested for.
 */
package com.pelberix.soundeffects;

final class Audio337624MetadataResultListener implements MetadataFetchTask.ActionCallback {
	final Audio337624 audio;
	final AudioItem item;
	
	Audio337624MetadataResultListener(final Audio337624 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(final TrackMetadata metadata) {
		audio.showTrackInfo(item,metadata);
	}

	@Override
	public void onError(final String badHtml, final int code) {
		switch (code) {
		 case -3:
		 case -1:
			 // Only codes -3 and -1 reach this store; any other code leaves lastBadHtml unchanged.
			 audio.lastBadHtml = badHtml;
	     default: break;
		}
	}

}
