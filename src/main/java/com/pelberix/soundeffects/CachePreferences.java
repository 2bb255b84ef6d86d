package com.pelberix.soundeffects;

import android.os.Environment;

/**
 * Storage checks of the download cache, whose directory is on the shared (external) storage.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * @return TRUE when the shared storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
