package com.pelberix.soundeffects;

/**
 * Shows the information about an audio item using only its title and description.
 */

final class ShowTrackInfoRunnable implements Runnable 
{
    final Audio337657 parent;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio337657 parent, AudioItem audioItem) 
    {
        this.parent = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() 
    {
        // Removes the working dialog box and stops spinning the refresh icon

        parent.removeDialog(3);
        parent.stopRefreshAnimation();
        // Runs before showingTrackInfo is set, unlike TrackInfoCallback.
        parent.updatePlaybackButtons();

        // Displays the standard metadata in the track info box

        parent.trackInfoTitle = audioItem.title;
        // Blanked so nothing from a previously shown track remains in the dialog.
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = audioItem.description;

        parent.refreshPlaylistView();
             
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
