package com.pelberix.soundeffects;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports to its callback, on the main thread, whether
 * the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /**
     * Told the result of the deletion.
     */
    public interface DeleteCallback {
        void onComplete(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean isDeleted) {
        callback.onComplete(isDeleted);
    }
}
