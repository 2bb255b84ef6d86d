/*
 * Listener that fills the activity's track info fields from a TrackInfo for one item, refreshes
 * the views, then shows dialog 2 after removing dialog 3.
 */
package com.pelberix.soundeffects;

final class Audio337659$17
implements TrackInfoListener {
    final Audio337659 activity;
    final AudioItem item;

    Audio337659$17(Audio337659 audio337659, AudioItem audioItem) {
        this.activity = audio337659;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Cleared first so no field from an earlier track survives the assignments below.
        Audio337659.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year instead of
        // nulls.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed only after every field is set; the dialog reset and showDialog(2)
        // follow in that order.
        Audio337659.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio337659.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
