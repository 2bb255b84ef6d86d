package com.pelberix.soundeffects;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio337653 this$0;

    ShowTrackInfoRunnable(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only title and description, clearing fields left from a previous item.
     * resetDialogFlags runs before the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.prepareTrackDialog();
        this$0.resetDialogFlags();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
