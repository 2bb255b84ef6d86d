/*
 * Fills the track-info fields of Audio337663 from an AudioItem alone, then removes dialog 3,
 * clears the pending task and item, and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class DefaultTrackInfoRunnable implements Runnable {
    final Audio337663 audio;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio337663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.clearPendingTrackInfoItem();
        // Only the title and description come from the item; the other fields are set to empty
        // strings so no values from an earlier track remain.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
