/*
 * Callback bound to one item that passes a track-info result to the owner for display, and keeps
 * the error text for two error codes.
 */
package com.pelberix.soundeffects;

final class Audio337635$16 implements AudioLoader.ResultListener {
    final Audio337635 this$0;
    final AudioItem item;

    Audio337635$16(Audio337635 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult trackInfoResult) {
        // Passes the item captured at construction, so the result is shown for the item it was
        // requested for.
        this$0.showTrackInfo(item, trackInfoResult);
    }

    @Override
    public final void onError(String s, int i) {
        // the text is only kept for error codes -3 and -1
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
