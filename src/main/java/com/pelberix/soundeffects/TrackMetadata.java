package com.pelberix.soundeffects;

/**
 * A live stream's statistics as its server reports them: the song playing, whether the stream is
 * up, and the listener figures and bitrate. {@link #empty()} is the one shared "no statistics"
 * value; screens compare against it by identity.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    final int currentListeners;
    /** Non-zero when the stream source is connected (online). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** Kilobits per second. */
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for "no statistics". */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
