/*
 * Splits a loader's TaskResult into two paths: the fragment's progress view is first replaced by
 * the list, and then either the subclass receives the value or the failure path sets the empty
 * text. The fragment is held for as long as the callbacks are.
 */
package com.dalnetra.writer.ui;

import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dalnetra.util.ErrorUtils;
import com.dalnetra.writer.ui.BetterAsyncTask.TaskResult;

/**
 * Loader callbacks for a list fragment: when a load ends the list is shown, then the result goes to
 * onLoadFinished or the exception to onLoadFailed.
 */
public abstract class ListLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<TaskResult<T>> {
    private final ListFragment mFragment;

    public ListLoaderCallbacks(ListFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onLoadFinished(Loader<TaskResult<T>> loader, TaskResult<T> result) {
        // Shown before either branch, so a failed load also replaces the progress view and shows
        // the empty text.
        mFragment.setListShown(true);
        // An exception takes precedence, so the result is not read whenever one is set.
        if (result.getException() != null) {
            onLoadFailed(result.getException());
        } else {
            onLoadFinished(result.getResult());
        }
    }

    /**
     * Nothing is kept from a result, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<TaskResult<T>> loader) {
    }

    protected abstract void onLoadFinished(T result);

    /**
     * By default the error's message becomes the list's empty text.
     */
    protected void onLoadFailed(Exception ex) {
        mFragment.setEmptyText(ErrorUtils.getMessage(ex));
    }
}
