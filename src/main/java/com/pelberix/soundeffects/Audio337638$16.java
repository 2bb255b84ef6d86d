/*
 * Callback for a metadata fetch: a result is shown as track info for the captured item, and errors
 * -3 and -1 store their message in lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337638$16 implements MetadataFetchTask.ActionCallback {
    final Audio337638 outer;
    final AudioItem item;

    Audio337638$16(Audio337638 audio337638, AudioItem audioItem) {
        outer = audio337638;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
        }
    }
}
