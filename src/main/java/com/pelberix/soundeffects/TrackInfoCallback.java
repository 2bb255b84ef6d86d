/*
 * TrackInfoListener that fills the activity's track-info fields from a lookup result and shows
 * dialog 2. When the result is null, artist, album and year are blank, matching
 * ResetTrackInfoTask. Unlike that task, it prepares the dialog after setting the label text.
 */
package com.pelberix.soundeffects;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio337633 activity;
    private final AudioItem item;
    TrackInfoCallback(Audio337633 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.activity.removeDialog(3);
        Audio337633.removeTrackInfoTimers(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        // Only these three fields come from the result. Title and description always come from the
        // item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast stays blank in both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio337633.setTrackInfoDialogLabelText(this.activity);

        this.activity.showingTrackInfo = true;
        Audio337633.prepareTrackInfoDialog(this.activity);

        this.activity.showDialog(2);
    }
}
