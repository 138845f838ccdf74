/*
 * Wraps AsyncTaskLoader so that background work which throws ends in a TaskResult rather than a
 * crash, and caches that result across stops and starts.
 */
package com.dalnetra.writer.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalnetra.writer.ui.BetterAsyncTask.TaskResult;

/**
 * A loader whose background work may throw: the result or the exception comes back as a
 * TaskResult. The last result is kept and delivered again when the loader restarts.
 */
public abstract class BetterAsyncLoader<T> extends AsyncTaskLoader<TaskResult<T>> {
    private TaskResult<T> mResult;

    /**
     * updateThrottle is the least time in milliseconds between two loads; a negative value sets
     * none.
     */
    public BetterAsyncLoader(Context context, long updateThrottle) {
        super(context);
        if (updateThrottle >= 0) {
            setUpdateThrottle(updateThrottle);
        }
    }

    protected abstract T doLoadInBackground() throws Exception;

    @Override
    public TaskResult<T> loadInBackground() {
        try {
            return new TaskResult<T>(doLoadInBackground());
        } catch (Exception ex) {
            // Any exception, checked or not, becomes the result instead of escaping the loader
            // thread.
            return new TaskResult<T>(ex);
        }
    }

    @Override
    public void deliverResult(TaskResult<T> result) {
        // Kept even while the loader is stopped, so onStartLoading can hand it over later without
        // loading again.
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            // A cached result is redelivered at once; only a loader without one runs
            // doLoadInBackground.
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next start load afresh.
        mResult = null;
    }
}
