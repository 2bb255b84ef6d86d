/*
 * Passes a metadata fetch result for one item back to the activity; on failure, only error codes
 * -3 and -1 store the response in lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337631$16 implements MetadataFetchTask.ActionCallback {
	final Audio337631 outer;
	final AudioItem	  item;
	
	Audio337631$16(Audio337631 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	final public void onMetadataFetched(com.pelberix.soundeffects.TrackMetadata metadata) {
		outer.onTrackInfoLoaded(item, metadata);
	}

	@Override
	final public void onFetchFailed(String response, int error) {
		switch (error) {
			case -3:
			case -1:
				outer.lastBadHtml = response;
				break;
		}
	}
	
}
