package com.pelberix.soundeffects;

/**
 * Callback listener for metadata fetch results.
 */
final class MetadataLoadListener 
	implements MetadataFetchTask.ActionCallback {

	final Audio337639 audio;
	final AudioItem item;
	
	MetadataLoadListener(Audio337639 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onSuccess(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Keep the returned HTML only for these error codes.
		switch (errorCode) {
    	case -3:
    	case -1:
    		// Any other code leaves lastBadHtml as it was.
    		audio.lastBadHtml = badHtml;
    		break;
		}
	}
}
