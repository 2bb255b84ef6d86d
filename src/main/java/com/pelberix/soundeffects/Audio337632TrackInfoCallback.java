package com.pelberix.soundeffects;

final class Audio337632TrackInfoCallback implements TrackInfoListener {
    final Audio337632 outer;
    final AudioItem item;

    Audio337632TrackInfoCallback(Audio337632 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        outer.removeDialog(3);
        // The finished fetch is let go before the fields are filled and the dialog is set to start
        // at the top; then no item waits for info any more.
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrackInfoItem();
        outer.showDialog(2);
    }
}
