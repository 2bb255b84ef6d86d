/*
 * Copies the item's title and description and the received artist, album and year into the
 * parent's track info fields. It then removes dialog 3, stops the refresh animation, refreshes the
 * playlist view and opens dialog 2.
 */
package com.pelberix.soundeffects;

/**
 * Shows the retrieved track information ({@code TrackInfo} item, possibly null) in the track
 * info dialog.
 */

final class TrackInfoCallback implements TrackInfoListener 
{
    final Audio337657 parent;
    final AudioItem item;

    TrackInfoCallback(Audio337657 parent, AudioItem item) 
    {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        parent.removeDialog(3);
        parent.stopRefreshAnimation();
        parent.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog with empty artist, album and year, so the title
        // and description are shown in both cases.
        if (trackInfo != null) 
        {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } 
        else 
        {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;

        parent.refreshPlaylistView();
         
        parent.showingTrackInfo = true;
        parent.updatePlaybackButtons();
        parent.showDialog(2);
    }
}
