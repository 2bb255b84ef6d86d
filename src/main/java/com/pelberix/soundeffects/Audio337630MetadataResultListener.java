/*
 * Callback for one item's metadata fetch: a result shows that item's track info on the Audio337630
 * screen. An error with code -3 or -1 keeps the returned HTML in lastBadHtml, and any other code
 * is ignored.
 */
package com.pelberix.soundeffects;

final class Audio337630MetadataResultListener
    implements MetadataFetchTask.ActionCallback
{

    final Audio337630 audio;
    final AudioItem item;

    Audio337630MetadataResultListener(Audio337630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        audio.lastBadHtml = badHtml;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }
}
