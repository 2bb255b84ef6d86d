package com.pelberix.soundeffects;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;
    final Audio337653 this$0;

    TrackInfoDialogListener(Audio337653 audio337653, AudioItem audioitem) {
        this$0 = audio337653;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null result clears artist, album and year so values from
     * a previous item do not linger.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.prepareTrackDialog();
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetDialogFlags();
        this$0.showDialog(2);
    }
}
