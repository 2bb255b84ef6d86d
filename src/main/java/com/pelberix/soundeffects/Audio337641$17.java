/*
 * On receiving track info, closes dialog 3 and the player UI, copies the item's title and
 * description plus the info's artist, album and year into the owner, then shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337641$17
    implements TrackInfoListener
{

final Audio337641 owner;

final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo info)
{
    owner.removeDialog(3);
    owner.closePlayerUi();
    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with blank artist, album and year.
    if(info != null)
    {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
    } else
    {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.applyTrackInfo();
    owner.showingTrackInfo = true;
    owner.showPlayPause();
    owner.showDialog(2);
}

Audio337641$17(Audio337641 audio337641, AudioItem item)
{
    super();
    owner = audio337641;
    this.item = item;
}
}
