/*
 * Passes a metadata result to showTrackInfo along with the item this listener was built for;
 * errors only ever record html.
 */
package com.pelberix.soundeffects;

final class TrackLoadListenerImpl implements MetadataFetchTask.ActionCallback {
    final Audio337663 audio;
    final AudioItem item;

    TrackLoadListenerImpl(Audio337663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                // Codes -3 and -1 store the html and fall through to the return; every other code
                // returns without changing lastBadHtml.
                this.audio.lastBadHtml = html;
                // Fall through
            case -2:
            case 0:
            default:
                return;
        }
    }
}
