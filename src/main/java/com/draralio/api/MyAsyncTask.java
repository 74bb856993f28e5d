/*
 * Runs doInBackground through ThreadsApi.run, then posts its result to the main looper so that
 * onPostExecute runs on the main thread. Subclasses supply the work and may override the result
 * hook.
 */
package com.draralio.api;

import android.os.Handler;
import android.os.Looper;

public abstract class MyAsyncTask<Params, Progress, Result> {

    protected abstract Result doInBackground(Params ... params);

    protected void onPostExecute(Result result) {
    }

    public void execute(final Params ... params) {
        ThreadsApi.run(new Runnable() {
            @Override
            public void run() {
                final Result r = doInBackground(params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        onPostExecute(r);
                    }
                });
            }
        });
    }
}
