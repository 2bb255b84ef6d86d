/*
 * Forwards the outcome of a metadata fetch for one audio item to its owner: a successful result is
 * shown as that item's track info, while certain error messages are stored on the owner.
 */
package com.pelberix.soundeffects;

final class MetadataResultListener implements MetadataFetchTask.ActionCallback {
    final AudioItem item;
    final Audio337653 owner;

    MetadataResultListener(Audio337653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item given at construction ties the result to the entry it was requested for.
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -1 and -3 keep the message in lastBadHtml; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -1: 
            case -3: 
                owner.lastBadHtml = message;
                break;
            case -2: 
            default:
                break;
        }

    }
}
