/*
 * Run with execute(path): doInBackground deletes that file on a worker thread, and onPostExecute
 * passes the Boolean to the optional Callback on the main thread.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteTask(final Callback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the file at the first path. True only when it was deleted.
     */
    @Override
    protected Boolean doInBackground(final String... paths) {
        // File.delete gives false for a missing file or a non-empty directory. Any paths after the
        // first are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
