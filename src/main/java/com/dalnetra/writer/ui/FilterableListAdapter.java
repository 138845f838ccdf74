package com.dalnetra.writer.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An array adapter over the visible items only (isVisible), in getComparator's order when it gives
 * one. Positions and getItem count visible items.
 */
public abstract class FilterableListAdapter<T> extends BetterArrayAdapter<T> {

    /**
     * Holds no array until updateItems is called.
     */
    public FilterableListAdapter() {
        super(null);
    }

    public FilterableListAdapter(T[] items) {
        super(null);
        updateItems(items);
    }

    @Override
    public void updateItems(T[] items) {
        List<T> visible = new ArrayList<T>();
        for (T item : items) {
            if (isVisible(item)) {
                visible.add(item);
            }
        }
        Comparator<? super T> comparator = getComparator();
        if (comparator != null) {
            Collections.sort(visible, comparator);
        }
        super.updateItems(visible.toArray(Arrays.copyOf(items, 0)));
    }

    public boolean isVisible(T item) {
        return true;
    }

    /**
     * Null keeps the items in their given order.
     */
    protected Comparator<? super T> getComparator() {
        return null;
    }
}
