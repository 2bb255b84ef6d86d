/*
 * Callback that, once track info for an AudioItem arrives, closes dialog 3, fills the activity's
 * track fields and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337661TrackInfoListener implements com.pelberix.soundeffects.TrackInfoListener {
    private final Audio337661 activity;
    private final AudioItem item;

    @Override
    public final void onTrackInfoAvailable(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio337661.resetTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings, so only title and description have values.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio337661.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike Audio337661ShowTrackInfoTask, prepareTrackInfo runs here after the views are
        // updated.
        Audio337661.prepareTrackInfo(this.activity);
        this.activity.showDialog(2);
    }

    Audio337661TrackInfoListener(Audio337661 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
