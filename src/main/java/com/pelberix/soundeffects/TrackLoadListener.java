/*
 * Passes a fetched result for one item to the activity's showTrackInfo; for an error, the message
 * is kept in lastBadHtml only when the code is -3 or -1.
 */
package com.pelberix.soundeffects;

final class TrackLoadListener implements MetadataFetchTask.ActionCallback {
	
	final Audio337651 activity;
	final AudioItem item;
	
	TrackLoadListener(final Audio337651 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Any other error code is dropped without effect.
		if(errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = message;
		}
	}

}
