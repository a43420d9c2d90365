package com.selvevo.mp3;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: load runs in the background and its result, or the exception it
 * threw, goes to the listener on the main thread. A cancelled task reports nothing.
 */
public abstract class LoadTask extends AsyncTask {

    /** The generic contract: any task may be given one instead of its own listener type. */
    public interface Callback {
        void onSuccess(Object result);

        void onFailure(Exception e);
    }

    final Object listener;

    LoadTask(Object listener) {
        this.listener = listener;
    }

    abstract Object load(Object source) throws Exception;

    /** Hands the result (an exception on failure) to the task's own listener type. */
    abstract void deliver(Object result);

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // Only the first execute argument is used as the source.
            return load(params[0]);
        } catch (Exception e) {
            // The exception is returned, not thrown, so it reaches the main thread as the result.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A Callback takes the place of deliver, so such tasks never reach their own listener
        // handling.
        if (!(listener instanceof Callback)) {
            deliver(result);
        } else if (result instanceof Exception) {
            ((Callback) listener).onFailure((Exception) result);
        } else {
            ((Callback) listener).onSuccess(result);
        }
    }
}
