/*
 * Runnable that opens dialog 2 for the captured item with only its title and description, blanking
 * the artist, album, year and shoutcast fields before applyTrackInfo.
 */
package com.pelberix.soundeffects;

final class Audio337641$18
    implements Runnable
{

final Audio337641 owner;
final AudioItem item;

@Override
public final void run()
{
    owner.removeDialog(3);
    owner.closePlayerUi();
    // Unlike the info listener, play/pause is shown before the fields are set.
    owner.showPlayPause();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.applyTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);

}

Audio337641$18(Audio337641 audio337641, AudioItem item)
{
    super();
    owner = audio337641;
    this.item = item;
}
}
