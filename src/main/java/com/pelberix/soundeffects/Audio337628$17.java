/*
 * When track info arrives for an AudioItem, removes dialog 3 and fills the trackInfo fields of the
 * Audio337628 it holds. Title and description come from the item, and artist, album and year come
 * from the result, or are empty strings when it is null. It then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337628$17
    implements TrackInfoListener
{

    final Audio337628 mtd;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo mdi)
    {
        mtd.removeDialog(3);
        Audio337628.access$5100(mtd);
        mtd.trackInfoTitle = item.title;
        if(mdi != null)
        {
            mtd.trackInfoArtist = mdi.artist;
            mtd.trackInfoAlbum = mdi.album;
            mtd.trackInfoYear = mdi.year;
        } else
        {
            mtd.trackInfoArtist = "";
            mtd.trackInfoAlbum = "";
            mtd.trackInfoYear = "";
        }
        mtd.trackInfoShoutcast = "";
        mtd.trackInfoDescription = item.description;
        Audio337628.access$4900(mtd);
        mtd.showingTrackInfo = true;
        Audio337628.access$5300(mtd);
        mtd.showDialog(2);
    }

    Audio337628$17(Audio337628 audio337628, AudioItem audioitem)
    {
        mtd = audio337628;
        item = audioitem;
    }
}
