/*
 * Bridges a metadata fetch back to its owner for one captured item, passing ready metadata
 * straight to showTrackInfo.
 */
package com.pelberix.soundeffects;

final class Audio337641$16
    implements MetadataFetchTask.ActionCallback
{

    final Audio337641 owner;
    final AudioItem item;

    @Override
    public final void onMetadataReady(TrackMetadata result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String bodyText, int errorCode)
    {
        // Body text is kept only for codes -3 and -1; other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        owner.lastBadHtml = bodyText;
    }

    Audio337641$16(Audio337641 audio337641, AudioItem item)
    {
        super();
        owner = audio337641;
        this.item = item;
    }
}
