/*
 * Shows the track-info dialog for one item with only its title and description. It clears the
 * artist, album, year and Shoutcast fields after closing dialog 3 and stopping the refresh
 * spinner.
 */
package com.pelberix.soundeffects;

final class Audio337662$18 implements Runnable {
    final Audio337662 owner;
    final AudioItem   item;

    Audio337662$18(Audio337662 paramAudio337662, AudioItem paramAudioItem) 
    {
        owner = paramAudio337662;
        item = paramAudioItem;
    }

    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
     }
}
