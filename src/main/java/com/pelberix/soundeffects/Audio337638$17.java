/*
 * Listener that, once track info arrives, closes dialog 3, fills the outer activity's track-info
 * fields from the captured item and the loaded info, sets showingTrackInfo and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337638$17 implements TrackInfoListener {
    final Audio337638 outer;
    final AudioItem item;

    Audio337638$17(Audio337638 audio337638, AudioItem audioItem) {
        outer = audio337638;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio337638.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from a previous
        // track are not shown.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio337638.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio337638.access$5300(outer);
        outer.showDialog(2);
    }
}
