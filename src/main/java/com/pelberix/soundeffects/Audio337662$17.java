/*
 * Receives loaded track info for one item and fills the owner's track-info fields from the item
 * and the info, using empty strings for artist, album and year when the info is null. It then
 * stops the spinner, refreshes the playlist list and replaces dialog 3 with dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337662$17 implements TrackInfoListener {
    final Audio337662  owner;
    final AudioItem    item;
 
    Audio337662$17(Audio337662 paramAudio337662, AudioItem paramAudioItem) 
    {
        owner = paramAudio337662;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) 
    {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
           owner.trackInfoArtist = trackInfo.artist;
           owner.trackInfoAlbum = trackInfo.album;
           owner.trackInfoYear = trackInfo.year;
        } else {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
        }  
        // This listener never supplies a Shoutcast value, so that field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.trackInfoShowing = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
     }
}
