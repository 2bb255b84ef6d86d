/*
 * Reads the file name and cache map from the request intent, then defers the write through queue.
 * The deferred save writes the map to the file and reports the outcome in one broadcast that
 * carries the same file name.
 */
package com.pelberix.soundeffects;

import android.content.Intent;
import android.util.AtomicFile;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service that saves a cache index (extra AUDIO_CACHE) to its file (extra FILENAME) in the app's
 * files directory, replacing the file whole, and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheWorkService {
    private static final String BROADCAST = "com.pelberix.soundeffects.AudioCacheSaver.broadcast.";

    @Override
    void handle(final Intent intent) {
        final String fileName = intent.getStringExtra("com.pelberix.soundeffects.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.pelberix.soundeffects.extra.AUDIO_CACHE");
        // The runnable uses the values read above, not the intent itself.
        queue(new Runnable() {
            @Override
            public void run() {
                save(fileName, map);
            }
        });
    }

    private void save(final String fileName, final AudioCacheMap map) {
        Intent result = new Intent();
        result.putExtra("com.pelberix.soundeffects.extra.FILENAME", fileName);
        // If the service was destroyed before this queued save ran, nothing is written and the
        // broadcast is CANCELLED.
        if (isDestroyed()) {
            result.setAction(BROADCAST + "CANCELLED");
        } else {
            // AtomicFile replaces the old file only in finishWrite, so a failed write leaves the
            // previous index in place.
            AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                map.writeTo(out);
                file.finishWrite(out);
                result.setAction(BROADCAST + "SAVED");
            } catch (IOException e) {
                Log.w("AudioCacheSaver", "Cannot save " + fileName, e);
                // out stays null when startWrite itself throws, and then there is no write to
                // discard.
                if (out != null) {
                    file.failWrite(out);
                }
                result.setAction(BROADCAST + "ERROR");
            }
        }
        // Each of the three paths reaches this line once, so every request yields exactly one
        // broadcast.
        broadcast(result);
    }
}
