package de.obvetec.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListMap<K, V> extends HashMap<K, List<V>> {

	public ListMap(final int initialCapacity) {
		super(initialCapacity);
	}

	public ListMap() {
		super();
	}

	/**
	 * Putting a value into a value list for a key.
	 * 
	 * @param key
	 *            this value is only interpreted through "equals" and "hashCode"
	 * @param value
	 *            the value appended to the list of the key
	 */
	public void put_2(final K key, final V value) {
		// Retrieve list for key
		List<V> valueList = super.get(key);

		// The list is created on first use and stored, so later calls append to it. The inherited
		// put replaces the whole list instead.
		if (valueList == null) {
			// no list available yet for key
			valueList = new ArrayList<V>();
			super.put(key, valueList);
		}
		valueList.add(value);
	}
}
