/*
 * Receives the result of a track-info lookup for one item, fills the owner's track-info fields and
 * opens dialog 2 after removing dialog 3. Artist, album and year come from the lookup, or are
 * blank when the lookup result is null. The title and description always come from the item, and
 * the shoutcast field is cleared. The pending item is cleared only after the fields are set, just
 * before the dialog is shown.
 */
package com.pelberix.soundeffects;

final class Audio337649TrackInfoLoadedListener implements TrackInfoListener {
    final Audio337649 owner;
    final AudioItem item;

    Audio337649TrackInfoLoadedListener(Audio337649 activity, AudioItem audioItem) {
        super();
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio337649.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio337649.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio337649.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
