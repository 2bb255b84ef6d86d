/*
 * Runnable that dismisses dialog 3 and clears the activity's pending track-info fetch and item. It
 * fills the track-info fields from the item alone, with artist, album, year and shoutcast left
 * empty, then shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337632ShowTrackInfoTask implements Runnable {
    final Audio337632 outer;
    final AudioItem item;

    Audio337632ShowTrackInfoTask(Audio337632 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearPendingTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
