/*
 * Callback for a metadata fetch on one audio item: a result is handed with the item to the
 * activity's showTrackInfo, and an error keeps the returned HTML only for some codes.
 */
package com.pelberix.soundeffects;

final class Audio337659$16
implements MetadataFetchTask.ActionCallback {
    final Audio337659 activity;
    final AudioItem item;

    Audio337659$16(Audio337659 audio337659, AudioItem audioItem) {
        this.activity = audio337659;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -1 and -3 store the HTML in lastBadHtml; every other code returns without
        // effect.
        switch (responseCode) {
        default: {
            return;
        }
        case -3: 
        case -1: {
            this.activity.lastBadHtml = html;
            return;
        }
    }
    }
}
