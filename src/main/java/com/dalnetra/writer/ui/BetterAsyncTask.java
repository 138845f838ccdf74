/*
 * Wraps android.os.AsyncTask so that work which may throw reports back through one result object.
 * execute creates a fresh inner Task: its onPreExecute shows the progress dialog on the main
 * thread, its doInBackground catches any exception into a TaskResult, and its onPostExecute
 * dismisses the dialog and picks onResult or onError. The dialog's cancel listener and
 * cancelIfRunning share one path, which cancels the task and dismisses the dialog.
 */
package com.dalnetra.writer.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dalnetra.util.ErrorUtils;
import com.dalnetra.writer.R;

/**
 * Runs doInBackground off the main thread, then hands its result to onResult or its exception to
 * onError on the main thread. An optional progress dialog shows while it runs; a cancelable one
 * cancels the task when dismissed.
 */
public abstract class BetterAsyncTask<T> {
    private final Context mContext;
    private final boolean mShowProgress;
    /**
     * Whether the progress dialog can be dismissed with back, which cancels the task.
     */
    private final boolean mCancelable;
    private ProgressDialog mProgressDialog;
    /**
     * The most recent Task; cancelIfRunning acts on this one only.
     */
    private Task mTask;

    public BetterAsyncTask(Context context, boolean showProgress, boolean cancelable) {
        mContext = context;
        mShowProgress = showProgress;
        mCancelable = cancelable;
    }

    public BetterAsyncTask(Context context, boolean showProgress) {
        // Progress dialogs are cancelable unless asked otherwise.
        this(context, showProgress, true);
    }

    protected void onPreExecute() {
        if (mShowProgress) {
            // Indeterminate, with the app's please-wait text and no title.
            mProgressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.please_wait),
                    true, mCancelable, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelIfRunning();
                        }
                    });
        }
    }

    protected abstract T doInBackground() throws Exception;

    protected abstract void onResult(T result);

    /**
     * By default an alert shows ErrorUtils' message for the exception; subclasses can override
     * this to handle errors themselves.
     */
    protected void onError(Exception ex) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.error)
                .setMessage(ErrorUtils.getMessage(ex))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void execute() {
        // Each call makes a new Task, since an AsyncTask runs only once.
        mTask = new Task();
        mTask.execute();
    }

    /**
     * Cancels a task that has not finished; neither onResult nor onError is called for it then.
     */
    public void cancelIfRunning() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so no callback runs.
            mTask.cancel(true);
            dismissProgress();
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private class Task extends AsyncTask<Void, Void, TaskResult<T>> {
        @Override
        protected void onPreExecute() {
            BetterAsyncTask.this.onPreExecute();
        }

        @Override
        protected TaskResult<T> doInBackground(Void... params) {
            try {
                return new TaskResult<T>(BetterAsyncTask.this.doInBackground());
            } catch (Exception ex) {
                return new TaskResult<T>(ex);
            }
        }

        @Override
        protected void onPostExecute(TaskResult<T> result) {
            dismissProgress();
            // A non-null exception marks failure; a null result on its own is still a success and
            // goes to onResult.
            if (result.getException() != null) {
                onError(result.getException());
            } else {
                onResult(result.getResult());
            }
        }
    }

    /**
     * The outcome of background work: a result, or the exception that ended it.
     */
    public static class TaskResult<T> {
        private final T mResult;
        private final Exception mException;

        public TaskResult(T result) {
            mResult = result;
            mException = null;
        }

        /**
         * The result is null here, so getException is the field to test.
         */
        public TaskResult(Exception exception) {
            mResult = null;
            mException = exception;
        }

        public T getResult() {
            return mResult;
        }

        public Exception getException() {
            return mException;
        }
    }
}
