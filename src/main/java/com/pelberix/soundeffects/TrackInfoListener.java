package com.pelberix.soundeffects;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link StreamMetadataTask} read, on the main
 * thread; null when the file could not be read or has no tags.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
