package com.melnetra.baltimore98rockapp;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: loads off the main thread, then hands the result (null on any
 * failure) back exactly once on the main thread. A cancelled task never calls back, as AsyncTask
 * runs onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Runs on the background thread; whatever it throws is reported as a null result. */
    abstract Object load(P param) throws Exception;

    /** Runs on the main thread, once, unless the task was cancelled. */
    abstract void deliver(Object result);

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            // Only the first parameter is used, so execute the task with exactly one.
            return load(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception turns into null, which deliver receives as the failure value.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // AsyncTask runs this on the main thread, so deliver may touch views.
        deliver(result);
    }
}
