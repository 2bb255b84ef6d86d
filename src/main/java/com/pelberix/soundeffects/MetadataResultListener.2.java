package com.pelberix.soundeffects;

final class MetadataResultListener implements MetadataFetchTask.ActionCallback {
    final AudioItem item;
    final Audio337653 this$0;

    MetadataResultListener(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackinfo2) {
        this$0.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only codes -1 and -3 keep the message in lastBadHtml; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -1: 
            case -3: 
                this$0.lastBadHtml = message;
                break;
            case -2: 
            default:
                break;
        }

    }
}
