/*
 * Defers each request as a task queued through CacheWorkService. When the task runs, it checks
 * whether the service was destroyed, reads the index through AtomicFile, and ends by sending one
 * broadcast that carries the file name.
 */
package com.pelberix.soundeffects;

import android.content.Intent;
import android.util.AtomicFile;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads a cache index file (extra FILENAME) from the app's files directory and
 * broadcasts LOADED with the index (extra AUDIO_CACHE; empty when the file does not exist yet),
 * CANCELLED or ERROR.
 */
public class AudioCacheLoader extends CacheWorkService {
    private static final String BROADCAST = "com.pelberix.soundeffects.AudioCacheLoader.broadcast.";

    @Override
    void handle(final Intent intent) {
        final String fileName = intent.getStringExtra("com.pelberix.soundeffects.extra.FILENAME");
        queue(new Runnable() {
            @Override
            public void run() {
                load(fileName);
            }
        });
    }

    private void load(final String fileName) {
        Intent result = new Intent();
        result.putExtra("com.pelberix.soundeffects.extra.FILENAME", fileName);
        // This is checked when the task runs rather than when it is queued, so work that outlasts
        // the service is reported as CANCELLED without the file being touched.
        if (isDestroyed()) {
            result.setAction(BROADCAST + "CANCELLED");
        } else {
            try {
                AudioCacheMap map;
                try {
                    // AtomicFile.openRead first restores a leftover backup file, so an interrupted
                    // save still reads as the last complete index.
                    FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead();
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap();
                }
                result.setAction(BROADCAST + "LOADED");
                result.putExtra("com.pelberix.soundeffects.extra.AUDIO_CACHE", map);
            } catch (IOException e) {
                Log.w("AudioCacheLoader", "Cannot load " + fileName, e);
                result.setAction(BROADCAST + "ERROR");
            }
        }
        broadcast(result);
    }
}
