/*
 * Callback for one audio item: when its track info arrives, it copies the item's title and
 * description and any artist, album and year into the owner's fields, then shows the track info
 * dialog.
 */
package com.pelberix.soundeffects;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;
    final Audio337653 owner;

    TrackInfoDialogListener(Audio337653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null result clears artist, album and year so values from
     * a previous item do not linger.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because this path never supplies a shoutcast value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared just before the dialog is shown, after all fields hold this
        // item's values.
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
}
