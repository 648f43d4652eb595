/*
 * Subclasses compute the result in doInBackground and implement deliver. onPostExecute is final so
 * no subclass can skip the cancellation check, and the result of a cancelled task is dropped.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.AsyncTask;

/**
 * A track-info fetch that the screens hold while dialog 3 is showing and cancel with
 * {@code cancel(true)}. The result is delivered on the UI thread, and never after a cancel.
 *
 * @param <Params> The input type.
 * @param <Result> The result type.
 */
abstract class CancellableTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    protected final void onPostExecute(Result result) {
        // AsyncTask calls onCancelled instead once cancel was called; this is a second guard.
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /**
     * Hands the result to the task's listener. Runs on the UI thread.
     */
    abstract void deliver(Result result);
}
