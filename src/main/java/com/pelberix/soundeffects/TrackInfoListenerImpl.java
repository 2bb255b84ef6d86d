/*
 * When track info arrives, removes dialog 3, clears the task, fills the title and description from
 * the item and artist, album and year from the info, then shows dialog 2; the pending item is
 * cleared only after the fields are set.
 */
package com.pelberix.soundeffects;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio337663 audio;
    final AudioItem item;

    TrackInfoListenerImpl(Audio337663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfoItem();
        audio.showDialog(2);
    }
}
