/*
 * Shows the track-info dialog using only the item's title and description. It closes dialog 3 and
 * clears the pending task and item, then blanks artist, album, year and shoutcast so no earlier
 * track's values remain before dialog 2 opens.
 */
package com.pelberix.soundeffects;

final class Audio337630ShowTrackInfoRunnable
    implements Runnable
{

    final Audio337630 audio;
    final AudioItem item;

    Audio337630ShowTrackInfoRunnable(Audio337630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingTrackInfoItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
