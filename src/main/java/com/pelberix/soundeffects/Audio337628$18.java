/*
 * Fills the trackInfo fields like Audio337628$17 does, but with no result: after removing dialog 3
 * it takes title and description from the AudioItem, blanks the other fields, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337628$18
    implements Runnable
{

    final Audio337628 mtd;
    final AudioItem item;

    @Override
    public final void run()
    {
        mtd.removeDialog(3);
        Audio337628.access$5100(mtd);
        Audio337628.access$5300(mtd);
        mtd.trackInfoTitle = item.title;
        mtd.trackInfoArtist = "";
        mtd.trackInfoAlbum = "";
        mtd.trackInfoYear = "";
        mtd.trackInfoShoutcast = "";
        mtd.trackInfoDescription = item.description;
        Audio337628.access$4900(mtd);
        mtd.showingTrackInfo = true;
        mtd.showDialog(2);
    }

    Audio337628$18(Audio337628 audio337628, AudioItem audioitem)
    {
        mtd = audio337628;
        item = audioitem;
    }
}
