/*
 * Filters varargs input, dropping nulls and empty strings and keeping every other value in order;
 * for example ("a", null, "", 3) keeps "a" and 3.
 */
package com.dalnetra.util;

import android.text.TextUtils;

import com.humaorie.dollar.Dollar;

import java.util.ArrayList;

public class ArrayUtils {
	public static <T>T[] compact(T ... objs) {
		ArrayList<T> filtered = new ArrayList<T>();
		for (T obj: objs) {
			if (obj != null) {
				if (!(obj instanceof String) || !TextUtils.isEmpty((String) obj)) {
					filtered.add(obj);
				}
			}
		}
		return Dollar.$(filtered).toArray();
	}
}
