/*
 * Receives the outcome of a MetadataFetcher lookup for one AudioItem and passes a result, with
 * that item, to Audio337661.showTrackInfo.
 */
package com.pelberix.soundeffects;

final class Audio337661MetadataListener implements MetadataFetcher.ResultListener {
    private final Audio337661 activity;
    private final AudioItem item;

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        Audio337661.showTrackInfo(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(String result, int errorCode) {
    	
        // Only codes -3 and -1 store the result text in lastBadHtml; any other code is dropped and
        // the earlier value stays.
        switch (errorCode) {
        case -3:
        case -1:
        	this.activity.lastBadHtml = result;
        	break;
        default:
        	break;
        }
    }

    Audio337661MetadataListener(Audio337661 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
