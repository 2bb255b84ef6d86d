/*
 * Passes one item's track-info lookup result back to its owner. A success shows the info; an error
 * with code -3 or -1 stores the returned text in the owner's lastBadHtml, and any other code is
 * ignored.
 */
package com.pelberix.soundeffects;

final class Audio337662$16 implements AudioLoader.ResultListener {
    final Audio337662  owner;
    final AudioItem    item;

    Audio337662$16(Audio337662 paramAudio337662, AudioItem paramAudioItem) 
    {
       owner = paramAudio337662;
       item = paramAudioItem;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackInfo2) 
    {
       owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String lastBadHtml, int code) 
    {
       if (code == - 3 || code == - 1) 
         owner.lastBadHtml = lastBadHtml;
    }
}
