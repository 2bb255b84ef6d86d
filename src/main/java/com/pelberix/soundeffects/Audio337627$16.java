/*
 * Receives TrackInfoFetcher results for one AudioItem on behalf of an Audio337627 activity: track
 * data is passed with the item to access$3100, and for error codes -3 and -1 the error text is
 * kept in lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337627$16 implements TrackInfoFetcher.Listener {
	final AudioItem val$item;
	final Audio337627 this$0;

	Audio337627$16(Audio337627 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		Audio337627.access$3100(this$0, val$item, trackData);
	}

	@Override
	public final void onError(String s, int i) {
		// Any other error code leaves lastBadHtml unchanged.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
