/*
 * Fallback that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.pelberix.soundeffects;

final class Audio337638$18 implements Runnable {
    final Audio337638 outer;
    final AudioItem item;

    Audio337638$18(Audio337638 audio337638, AudioItem audioItem) {
        outer = audio337638;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio337638.access$5100(outer);
        // Unlike in Audio337638$17, access$5300 runs here before the fields are set rather than
        // after.
        Audio337638.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio337638.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
