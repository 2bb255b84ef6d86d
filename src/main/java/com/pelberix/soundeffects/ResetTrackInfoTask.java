/*
 * Runnable that rebuilds the activity's track-info dialog with defaults: it removes dialog 3,
 * clears the timers, prepares the dialog, fills the title and description from the item, blanks
 * the other fields, refreshes the labels and then shows dialog 2.
 */
package com.pelberix.soundeffects;

final class ResetTrackInfoTask implements Runnable {
    private final Audio337633 activity;
    private final AudioItem item;
    ResetTrackInfoTask(Audio337633 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        this.activity.removeDialog(3);
        Audio337633.removeTrackInfoTimers(this.activity);
        Audio337633.prepareTrackInfoDialog(this.activity);

        // show defaults
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Called only after all six fields are assigned.
        Audio337633.setTrackInfoDialogLabelText(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
