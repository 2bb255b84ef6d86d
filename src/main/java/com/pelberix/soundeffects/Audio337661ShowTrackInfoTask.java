/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, with no fetched
 * metadata, then shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337661ShowTrackInfoTask implements java.lang.Runnable {
    private final Audio337661 activity;
    private final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio337661.resetTrackInfo(this.activity);
        Audio337661.prepareTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        // The item supplies only the title and description, so artist, album, year and shoutcast
        // are set to empty strings rather than left from an earlier track.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio337661.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    Audio337661ShowTrackInfoTask(final Audio337661 activity,
			final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
