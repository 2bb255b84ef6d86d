package com.pelberix.soundeffects;

import com.pelberix.soundeffects.CacheItem.CacheState;

/**
 * The download cache index as its users see it: one entry per remote URI.
 */
public interface CacheSession {
    /**
     * Told when the state of an entry changes.
     */
    interface CacheListener {
        void onStateChanged(String fromUri, CacheState state);
    }

    CacheItem getItem(String fromUri);

    /** @return The directory that holds the downloaded copies. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setBytesCopied(String fromUri, int bytesCopied);

    void setBytesCopiedAndState(String fromUri, int bytesCopied, CacheState state);

    void setState(String fromUri, CacheState state);

    /** Maps the URI to the file name of its copy in the cache directory. */
    void setFileName(String fromUri, String fileName);

    void setCached(String fromUri, boolean isCached);

    /** Sets the saved resume position in milliseconds. */
    void setPosition(String fromUri, int position);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheState getState(String fromUri);

    /** @return The full path of the URI's copy, or "" when it has no file name yet. */
    String getCacheFilePath(String fromUri);

    String getFileName(String fromUri);

    /** @return A file name for the URI's copy, the same for the same URI. */
    String generateFileName(String fromUri);
}
