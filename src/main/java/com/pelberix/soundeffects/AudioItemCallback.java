/*
 * Passes the outcome of a metadata lookup for one audio item to the activity. Metadata goes to
 * showTrackInfo, and some error codes keep the returned page in lastBadHtml.
 */
package com.pelberix.soundeffects;

final class AudioItemCallback implements TrackMetadataFetcher.ActionCallback {
    final Audio337656 activity;
    final AudioItem audioItem;

    AudioItemCallback(Audio337656 activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio337656.showTrackInfo(activity, audioItem, trackmetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -1 and -3 keep the returned page.
        switch (code) {
        case -3: 
        case -1: 
            // Overwrites any page kept from an earlier error.
            activity.lastBadHtml = html;
            return;

        case -2: 
        case -4: 
        default:
            return;
        }
    }
}
