package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps int keys to values. The values live in a java.util.HashMap, so each key is boxed once on
 * access. All methods lock this map, because calendars share their maps between threads.
 *
 * @param <V> the type of the values
 */
public class IntHashMap<V> {

	private final Map<Integer, V> map = new HashMap<Integer, V>();

	/**
	 * @param key
	 * @return the value stored for the key, or null if there is none
	 */
	public synchronized V get(final int key) {
		return map.get(key);
	}

	/**
	 * Stores the value for the key and replaces an earlier one.
	 *
	 * @return the value stored before, or null if there was none
	 */
	public synchronized V put(final int key, final V value) {
		return map.put(key, value);
	}

	/**
	 * @return the value that was stored for the key, or null if there was none
	 */
	public synchronized V remove(final int key) {
		return map.remove(key);
	}

	/**
	 * A new array each call, so callers may change the map while they walk over the keys. The
	 * order is that of the HashMap, not ascending.
	 *
	 * @return all keys of this map
	 */
	public synchronized int[] keySet() {
		final int[] keys = new int[map.size()];
		int index = 0;
		for (final Integer key : map.keySet()) {
			keys[index++] = key;
		}
		return keys;
	}

	/**
	 * Removes all keys and values.
	 */
	public synchronized void clear() {
		map.clear();
	}

	/**
	 * @return true if no key is stored
	 */
	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}
}
