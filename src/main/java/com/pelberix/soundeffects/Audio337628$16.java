/*
 * Callback for a metadata fetch about one AudioItem: success passes the metadata and item to a
 * method of the Audio337628 it holds, error codes -3 and -1 keep the returned HTML in lastBadHtml,
 * and other codes are ignored.
 */
package com.pelberix.soundeffects;

final class Audio337628$16
    implements MetadataFetchTask.ActionCallback
{

    final Audio337628 mtd;
    final AudioItem item;

    @Override
    public final void onSuccess(TrackMetadata metadata)
    {
        Audio337628.access$3100(mtd, item, metadata);
    }

    @Override
    public final void onFailure(String html, int errorCode)
    {
        switch(errorCode)
        {
        default:
            return;

        case -3: 
        case -1: 
            mtd.lastBadHtml = html;
            break;
        }
    }

    Audio337628$16(Audio337628 audio337628, AudioItem audioitem)
    {
        mtd = audio337628;
        item = audioitem;
    }
}
