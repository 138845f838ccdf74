/*
 * Stand-in for the Dollar collections helper (com.humaorie.dollar), which no registry serves.
 * It holds only the members this app calls: $ over an array or a list, filter and toArray.
 */
package com.humaorie.dollar;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dollar<T> {
	public interface Function<R, T> {
		R call(T object);
	}

	private final List<T> mItems;
	/**
	 * Element class of the arrays toArray makes, so callers can cast them to their own array type.
	 */
	private final Class<?> mElementClass;

	private Dollar(List<T> items, Class<?> elementClass) {
		mItems = items;
		mElementClass = elementClass;
	}

	public static <T> Dollar<T> $(T[] array) {
		return new Dollar<T>(Arrays.asList(array), array.getClass().getComponentType());
	}

	/**
	 * A list carries no element class at run time, so the closest class shared by its elements is
	 * used, and Object for an empty list.
	 */
	public static <T> Dollar<T> $(List<T> list) {
		Class<?> common = null;
		for (T item : list) {
			if (item != null) {
				if (common == null) {
					common = item.getClass();
				}
				while (!common.isInstance(item)) {
					common = common.getSuperclass();
				}
			}
		}
		return new Dollar<T>(list, common == null ? Object.class : common);
	}

	public Dollar<T> filter(Function<Boolean, T> predicate) {
		List<T> kept = new ArrayList<T>();
		for (T item : mItems) {
			if (predicate.call(item)) {
				kept.add(item);
			}
		}
		return new Dollar<T>(kept, mElementClass);
	}

	@SuppressWarnings("unchecked")
	public T[] toArray() {
		return mItems.toArray((T[]) Array.newInstance(mElementClass, mItems.size()));
	}
}
