package com.pelberix.soundeffects;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file (title, artist, album, year, genre), each empty rather than null
 * when the file lacks it.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags from a retriever whose data source is set; null when the file has none of
     * them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (title == null && artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year), orEmpty(genre));
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
