/*
 * Tests that put_2 appends each value to a list per key, keeping duplicates and insertion order
 * and taking a null key, while size counts keys, not values.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ListMapTest {

	@Test
	void putCollectsValuesPerKey() {
		final ListMap<String, Integer> map = new ListMap<String, Integer>();
		map.put_2("a", 1);
		map.put_2("b", 2);
		map.put_2("a", 3);
		map.put_2(null, 4);
		map.put_2("a", 1);
		assertEquals(Arrays.asList(1, 3, 1), map.get("a"));
		assertEquals(Arrays.asList(2), map.get("b"));
		assertEquals(Arrays.asList(4), map.get(null));
		assertEquals(3, map.size());
	}
}
