/*
 * Forwards fetched metadata for one audio item to the owner's showTrackInfo. For error codes -3
 * and -1 it keeps the raw response in the owner's lastBadHtml; any other code is ignored.
 */
package com.pelberix.soundeffects;

final class Audio337649MetadataResultListener implements MetadataFetchTask.ActionCallback {
    final Audio337649 owner;
    final AudioItem item;

    Audio337649MetadataResultListener(Audio337649 activity, AudioItem audioItem) {
        super();
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio337649.showTrackInfo(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String response, int errorCode) {
        switch(errorCode) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = response;
                return;
            }
            default: {
                return;
            }
        }
    }
}
