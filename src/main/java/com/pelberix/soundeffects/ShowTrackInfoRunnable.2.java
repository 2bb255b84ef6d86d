package com.pelberix.soundeffects;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio337653 owner;

    ShowTrackInfoRunnable(Audio337653 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and description, clearing fields left from a previous item.
     * resetDialogFlags runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
