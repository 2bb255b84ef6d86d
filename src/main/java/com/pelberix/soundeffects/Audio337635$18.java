/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * every other field cleared to an empty string.
 */
package com.pelberix.soundeffects;

final class Audio337635$18 implements Runnable
{
    final Audio337635 this$0;
    final AudioItem item;

    Audio337635$18(Audio337635 this$0, AudioItem item)
    {
        super();

        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // These are blanked so nothing from an earlier track stays in the dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
