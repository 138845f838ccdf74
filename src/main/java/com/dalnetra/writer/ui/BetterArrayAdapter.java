/*
 * Abstract list adapter over a replaceable array: subclasses build the views, while the count and
 * items come from the array and each id is the position.
 */
package com.dalnetra.writer.ui;

import android.widget.BaseAdapter;

public abstract class BetterArrayAdapter<T> extends BaseAdapter {

    private T[] mArray;

    public BetterArrayAdapter(T[] t) {
        mArray = t;
    }

    @Override
    public int getCount() {
        return mArray.length;
    }

    @Override
    public T getItem(int i) {
        return mArray[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Swaps in the new array and notifies observers so attached lists redraw.
     */
    public void updateItems(T[] items) {
        mArray = items;
        notifyDataSetChanged();
    }
}
