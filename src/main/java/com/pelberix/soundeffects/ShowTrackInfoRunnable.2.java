package com.pelberix.soundeffects;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio337653 this$0;

    ShowTrackInfoRunnable(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only title and file name, clearing fields left from a previous item.
     * access$5300 runs before the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio337653.access$5100(this$0);
        Audio337653.access$5300(this$0);
        this$0.dialogTitle = item.title;
        this$0.dialogArtist = "";
        this$0.dialogAlbum = "";
        this$0.dialogGenre = "";
        this$0.dialogComment = "";
        this$0.dialogFileName = item.fileName;
        Audio337653.access$4900(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
