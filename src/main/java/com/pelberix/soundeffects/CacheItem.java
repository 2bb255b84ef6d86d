package com.pelberix.soundeffects;

/**
 * One entry of the download cache index: the state of a remote file, whether its copy is on
 * disk, the copy's file name in the cache directory and the saved resume position.
 */
public class CacheItem {
    /**
     * States of a cache entry: the download steps, then the playback states the screens mirror.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded copy is kept in the cache. */
    public boolean cached;
    /** Saved resume position in milliseconds. */
    public int position;
    /** Name of the copy in the cache directory; empty until a download is started. */
    public String fileName = "";
    /** Bytes copied so far by the downloader. */
    public int bytesCopied;

    /**
     * @return A new entry that is in no index.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
