/*
 * Builds maps from flat key/value argument lists by cutting a list into consecutive slices of a
 * fixed size.
 */
package com.dalnetra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {
	public static Map fromKeysAndValues(Object ... objs) {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		// Arguments must alternate key and value; with an odd count the last slice has one element
		// and get(1) throws. A repeated key keeps its last value.
		for (List<Object> slice : eachSlice(objs, 2)) {
			map.put(slice.get(0), slice.get(1));
		}
		return map;
	}

	public static List<List> eachSlice(Object[] objs, int n) {
		return eachSlice(Arrays.asList(objs), n);
	}
	
	public static List<List> eachSlice(List objs, int n) {
		List<List> slices = new ArrayList<List>();
		
		// The last slice may be shorter than n
		for (int i = 0; i < objs.size(); i += n) {
			// For example, five items with n = 2 give slices [0,1], [2,3] and [4]; each slice is a
			// subList view of the input.
			slices.add(objs.subList(i, Math.min(i + n, objs.size())));
		}
		return slices;
	}
}
