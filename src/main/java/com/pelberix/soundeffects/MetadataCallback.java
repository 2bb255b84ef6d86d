package com.pelberix.soundeffects;

/**
 * Callback for a metadata fetch: shows the fetched track information, and keeps the message of
 * certain errors.
 */

final class MetadataCallback implements MetadataFetchTask.ActionCallback 
{
    final Audio337657 parent;
    final AudioItem item;

    MetadataCallback(Audio337657 parent, AudioItem item) 
    {
        this.parent = parent;
        this.item = item;
    }
            
    @Override
    public final void onSuccess(TrackMetadata metadata) 
    {
        parent.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int retry) 
    {
        // Only retry codes -3 and -1 keep the message in lastBadHtml. Any other error code is
        // ignored.
        if (retry == -3 ||
            retry == -1) 
        {
            parent.lastBadHtml = message;
        }
    }
}
