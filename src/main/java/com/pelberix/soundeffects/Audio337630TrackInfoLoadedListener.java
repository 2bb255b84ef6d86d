/*
 * Fills the track-info fields from a lookup result, then closes dialog 3 and opens dialog 2. Title
 * and description always come from the item.
 */
package com.pelberix.soundeffects;

final class Audio337630TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio337630 audio;
    final AudioItem item;

    Audio337630TrackInfoLoadedListener(Audio337630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year so values from a previously shown track
        // do not carry over.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        audio.clearPendingTrackInfoItem();
        audio.showDialog(2);
    }
}
