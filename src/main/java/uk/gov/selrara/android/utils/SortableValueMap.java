/*
 * Reorders a LinkedHashMap by value. It sorts a copy of the entry list, then reinserts every pair,
 * because insertion order is what a LinkedHashMap iterates in.
 */
package uk.gov.selrara.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A LinkedHashMap whose iteration order can be rearranged by value.
 */
public class SortableValueMap<K, V extends Comparable<? super V>> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Puts the entries in ascending order of value; equal values keep their order.
	 */
	public void sortByValue() {
		// The copy is taken before clear() empties the map, so the pairs survive for reinsertion.
		// A null value makes compareTo throw NullPointerException.
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				return a.getValue().compareTo(b.getValue());
			}
		});
		clear();
		for (Map.Entry<K, V> entry : entries) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
