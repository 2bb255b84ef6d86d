package com.pelberix.soundeffects;

final class MetadataResultListener implements AudioLoader.ResultListener {
    final AudioItem item;
    final Audio337653 this$0;

    MetadataResultListener(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Audio337653.access$3100(this$0, item, trackinfo2);
    }

    /**
     * Only codes -1 and -3 keep the message in trackInfoError; -2 and any other code are ignored.
     */
    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -1: 
            case -3: 
                this$0.trackInfoError = message;
                break;
            case -2: 
            default:
                break;
        }

    }
}
