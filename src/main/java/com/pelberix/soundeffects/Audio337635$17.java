/*
 * Listener that fills the owner's track-info fields from the item and the returned info, refreshes
 * the views, and swaps dialog 3 for dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337635$17 implements TrackInfoListener
{
    final Audio337635 this$0;
    final AudioItem item;

    Audio337635$17(Audio337635 this$0, AudioItem item)
    {
        super();

        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = item.title;

        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track do not remain on screen.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        // The fields and views are updated before the dialog is shown, so it opens with the new
        // values.
        this$0.showDialog(2);
    }
}
