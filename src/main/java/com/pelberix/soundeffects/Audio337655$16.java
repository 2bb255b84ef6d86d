/*
 * Callback for a MetadataFetchTask run for one AudioItem: a result goes to the owning
 * Audio337655's handleTrackMetadata with that item, and an error can keep the response text in
 * lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337655$16 implements MetadataFetchTask.ActionCallback {
    final Audio337655 this$0;
    final AudioItem val$item;
    
    Audio337655$16(final Audio337655 audio337655, final AudioItem val$item) {
        this.this$0 = audio337655;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.handleTrackMetadata(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String response, final int errorCode) {
        // Only these error codes keep the response text.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
