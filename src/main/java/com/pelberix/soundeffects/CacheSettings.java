package com.pelberix.soundeffects;

/**
 * Settings of the download cache that the screens read when they reconcile their cache entries.
 * The app has no settings screen for them, so they hold their defaults.
 */
public final class CacheSettings {
    /** Downloaded copies are kept (and their entries marked cached) while their files exist. */
    private static final boolean CACHE_ENABLED = true;
    /** Queued entries are not downloaded on their own; a download is started from the menu. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
