/*
 * Builds maps from flat argument lists that alternate key and value by cutting the arguments into
 * consecutive pairs.
 */
package com.dalnetra.writer.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionsUtil {
    public static Map<String, ?> newStringObjectMap(Object... keysAndValues) {
        return newMap(keysAndValues);
    }

    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        final Map<K, V> map = new HashMap<K, V>();
        for (List pair : eachSlice(keysAndValues, 2)) {
            // Keys that appear twice keep the later value. With an odd argument count the last
            // slice has one element, so get(1) throws.
            map.put((K) pair.get(0), (V) pair.get(1));
        }
        return map;
    }

    public static List<List> eachSlice(Object[] ary, int slice) {
        return eachSlice(Arrays.asList(ary), slice);
    }

    public static List<List> eachSlice(List list, int slice) {
        List<List> result = new ArrayList<List>();
        // For example, five items with a slice of 2 give [0,2), [2,4) and [4,5); Math.min stops
        // the last slice at the list size.
        for (int i = 0; i < list.size(); i += slice) {
            // All methods on subList operate in-place on the original list.
            result.add(list.subList(i, Math.min(i + slice, list.size())));
        }
        return result;
    }

}
