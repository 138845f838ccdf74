/*
 * Each updateItems call filters the given items through isVisible, sorts the survivors when
 * getComparator returns one, and passes only those to the base adapter. Subclasses change what is
 * listed by overriding the two hooks and calling updateItems again.
 */
package com.dalnetra.writer.ui;

import com.humaorie.dollar.Dollar;

import java.util.Arrays;
import java.util.Comparator;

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
        // Any override of isVisible or getComparator runs here, before the subclass constructor
        // body, so those overrides must not depend on the subclass's own fields.
        updateItems(items);
    }

    @Override
    public void updateItems(T[] items) {
        T[] visible = Dollar.$(items).filter(new Dollar.Function<Boolean, T>() {
            @Override
            public Boolean call(T item) {
                return isVisible(item);
            }
        }).toArray();
        Comparator<? super T> comparator = getComparator();
        if (comparator != null) {
            // Arrays.sort on objects is stable, so items that the comparator ties keep their given
            // order.
            Arrays.sort(visible, comparator);
        }
        super.updateItems(visible);
    }

    /**
     * Called once per item on every updateItems; a false return removes the item from positions
     * and counts.
     */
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
