/*
 * ActionCallback that passes results to Audio337633.handleTrackMetadata together with its bound
 * item. On error it keeps the returned text in lastBadHtml only for codes -3 and -1, and drops the
 * others.
 */
package com.pelberix.soundeffects;

final class TrackMetadataCallback implements ActionCallback {
    private final Audio337633 activity;
    private final AudioItem item;
    TrackMetadataCallback(Audio337633 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio337633.handleTrackMetadata(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // only these error codes keep the returned text
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // A later qualifying error overwrites the text stored earlier.
        this.activity.lastBadHtml = html;
    }
}
