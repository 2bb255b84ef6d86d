/*
 * Shows the track-info dialog for one item using only the item's own data. After removing dialog 3
 * and clearing the owner's pending task and item, it takes the title and description from the item
 * and blanks the artist, album, year and shoutcast fields. It then resets the scroll, marks the
 * info as showing and opens dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337649ShowTrackInfoRunnable implements Runnable {
    final Audio337649 owner;
    final AudioItem item;

    Audio337649ShowTrackInfoRunnable(Audio337649 activity, AudioItem audioItem) {
        super();
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio337649.clearTrackInfoTask(this.owner);
        Audio337649.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio337649.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
