/*
 * Applies a track-info lookup result for one audio item to the activity. It removes dialog 3,
 * stops the spinner, fills title, artist, album, year and description, refreshes the adapter,
 * sends an analytics event and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio337656 activity;
    final AudioItem audioItem;

    TrackInfoCallback(Audio337656 activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio337656.stopRefreshSpinner(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier item are not left
        // behind.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blanked, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio337656.refreshAdapter(activity);
        activity.showingTrackInfo = true;
        Audio337656.sendAnalyticsEvent(activity);
        activity.showDialog(2);
    }
}
