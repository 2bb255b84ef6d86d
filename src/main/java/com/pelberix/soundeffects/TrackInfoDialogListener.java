package com.pelberix.soundeffects;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;
    final Audio337653 this$0;

    TrackInfoDialogListener(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null result clears artist, album and genre so values from
     * a previous item do not linger.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio337653.access$5100(this$0);
        this$0.dialogTitle = item.title;
        if(trackinfo != null) {
            this$0.dialogArtist = trackinfo.artist;
            this$0.dialogAlbum = trackinfo.album;
            this$0.dialogGenre = trackinfo.genre;
        } else {
            this$0.dialogArtist = "";
            this$0.dialogAlbum = "";
            this$0.dialogGenre = "";
        }
        this$0.dialogComment = "";
        this$0.dialogFileName = item.fileName;
        Audio337653.access$4900(this$0);
        this$0.trackInfoShown = true;
        Audio337653.access$5300(this$0);
        this$0.showDialog(2);
    }
}
