package com.pelberix.soundeffects;

final class Audio337632MetadataCallback implements MetadataFetchTask.ActionCallback {
    final Audio337632 outer;
    final AudioItem item;

    Audio337632MetadataCallback(Audio337632 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        outer.setMetadata(item, metadata);
    }

    @Override
    public void onError(String modifiedHTML, int responseCode) {
        // The stream URL is kept as lastBadHtml only for response codes -3 and -1; other errors
        // are ignored.
        if (responseCode == -3 ||
                responseCode == -1) {
            outer.lastBadHtml = modifiedHTML;
        }
    }
}
