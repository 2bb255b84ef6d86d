/*
 * Fills the activity's track-info fields from the audio item alone. Title and description come
 * from the item, while artist, album, year and shoutcast are blanked; then dialog 3 is removed and
 * dialog 2 is shown.
 */
package com.pelberix.soundeffects;

final class TrackInfoApplier implements Runnable {
    final Audio337656 activity;
    final AudioItem audioItem;

    TrackInfoApplier(Audio337656 activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio337656.stopRefreshSpinner(activity);
        Audio337656.sendAnalyticsEvent(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The fields and adapter are updated before the flag is set and the dialog is shown.
        Audio337656.refreshAdapter(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
