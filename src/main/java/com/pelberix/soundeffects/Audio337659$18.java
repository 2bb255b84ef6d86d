/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package com.pelberix.soundeffects;

final class Audio337659$18
implements Runnable {
    final Audio337659 activity;
    final AudioItem item;

    Audio337659$18(Audio337659 audio337659, AudioItem audioItem) {
        this.activity = audio337659;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio337659.clearTrackInfo(this.activity);
        // Here the dialog is reset before the fields are filled, whereas the TrackInfoListener
        // resets after refreshing the views.
        Audio337659.resetTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called after all fields are assigned so the views show the new values.
        Audio337659.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
