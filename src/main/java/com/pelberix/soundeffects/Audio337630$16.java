package com.pelberix.soundeffects;

// Referenced classes of package com.pelberix.soundeffects:
//            Audio337630, AudioItem

final class Audio337630$16
    implements MetadataFetchTask.ActionCallback
{

    final Audio337630 audio;
    final AudioItem item;

    Audio337630$16(Audio337630 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i != -3 && i != -1)
        {
            return;
        }
        audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // Passes the fetched metadata on together with the item it was requested for.
        audio.showTrackInfo(item, trackmetadata);
    }
}
