/*
 * Tests the int-to-int table that spreads keys over clusters and returns a no-value marker for
 * missing keys: -1 by default, or the marker given to the constructor. put returns the previous
 * value or the marker, and remove returns the removed value. The tests cover overwrites, removal
 * at the start, end and middle of a cluster, growing and shrinking with hundreds of keys per
 * cluster, and keys that lie far apart in value.
 */
package de.obvetec.util;

import static de.obvetec.util.IntArraySetTest.sorted;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class IntLookUpTableTest {

	@Test
	void putGetRemoveKeysSizeClear() {
		final IntLookUpTable table = new IntLookUpTable();
		// A new key makes put return -1, the default marker for no previous value.
		assertEquals(-1, table.put(7, 70));
		assertEquals(-1, table.put(-3, 30));
		assertEquals(-1, table.put(263, 2630));
		// 7, 263 and 519 share a cluster; removing the last leaves a stale copy past the count
		assertEquals(-1, table.put(519, 5190));
		assertEquals(5190, table.remove(519));
		// get must not find the stale entry, and putting 7 again then returns its old value 70.
		assertEquals(-1, table.get(519));
		assertEquals(70, table.put(7, 71));
		assertEquals(71, table.get(7));
		assertEquals(30, table.get(-3));
		assertEquals(-1, table.get(8));
		assertEquals(3, table.size());
		// keyIntSet gives no set order, so it is sorted before comparing.
		assertArrayEquals(new int[] { -3, 7, 263 }, sorted(table.keyIntSet()));
		assertEquals(2630, table.remove(263));
		assertEquals(-1, table.remove(263));
		assertEquals(-1, table.get(263));
		assertEquals(2, table.size());
		table.clear();
		assertEquals(0, table.size());
		assertEquals(-1, table.get(7));
		assertEquals(0, table.keyIntSet().size());
	}

	@Test
	void clustersGrowAndShrinkInAnyOrder() {
		// two clusters only, so each holds hundreds of keys and doubles its arrays many times
		final IntLookUpTable table = new IntLookUpTable(2, Integer.MIN_VALUE);
		final List<Integer> keys = new ArrayList<Integer>();
		for (int i = -300; i < 300; i++) {
			keys.add(i * 7);
		}
		// A fixed seed keeps the shuffled insert order the same on every run.
		Collections.shuffle(keys, new Random(5));
		for (final int key : keys) {
			assertEquals(Integer.MIN_VALUE, table.put(key, key + 1));
		}
		assertEquals(600, table.size());
		for (final int key : keys) {
			assertEquals(key + 1, table.get(key));
			// Keys are multiples of 7, so key+1 is never a key and its lookup must return the
			// marker.
			assertEquals(Integer.MIN_VALUE, table.get(key + 1));
		}
		// remove first, last and middle keys of the clusters, then every other key
		for (final int key : new int[] { -2100, -2093, 2093, 2086, 0 }) {
			assertEquals(key + 1, table.remove(key));
		}
		for (int i = 0; i < keys.size(); i += 2) {
			table.remove(keys.get(i));
		}
		for (int i = 1; i < keys.size(); i += 2) {
			final int key = keys.get(i);
			// Keys removed in the first pass may sit at odd positions too, so they must stay
			// missing, while every other odd-position key has to survive the even-position
			// removals.
			final boolean removed = key == -2100 || key == -2093 || key == 2093 || key == 2086 || key == 0;
			assertEquals(removed ? Integer.MIN_VALUE : key + 1, table.get(key), "key " + key);
		}
		// After all removals the count must still match the key set, so size stays in step with
		// what the clusters hold.
		assertEquals(table.keyIntSet().size(), table.size());
		table.clear();
		table.put(14, 1);
		assertEquals(1, table.get(14));
		assertEquals(1, table.size());
	}

	@Test
	void keysFarApartInOneCluster() {
		final IntLookUpTable table = new IntLookUpTable(2);
		// With only two clusters, keys spread over almost the whole int range, including the close
		// pair -2000000000 and -1999999998, must each keep their own value.
		final int[] keys = { -2000000000, -1999999998, 2000000000, Integer.MAX_VALUE - 1 };
		for (int i = 0; i < keys.length; i++) {
			table.put(keys[i], i);
		}
		for (int i = 0; i < keys.length; i++) {
			assertEquals(i, table.get(keys[i]));
		}
	}
}
