/*
 * Each execute call runs onPreExecute synchronously, submits doInBackground to one shared cached
 * thread pool, and posts onPostExecute with its result to the main looper. Progress is only a type
 * parameter; there is no progress callback.
 */
package jp.quatenex.common.android.notice.commons;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: onPreExecute on the calling thread, doInBackground on a pooled thread, then
 * onPostExecute on the main thread.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> {

    /**
     * A cached pool reuses idle threads and starts new ones as needed, so concurrent tasks don't
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final CustomAsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        // Bound to the main looper, so onPostExecute runs on the main thread whatever thread
        // called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
