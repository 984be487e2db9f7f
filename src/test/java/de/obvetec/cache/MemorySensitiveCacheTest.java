/*
 * Tests a cache that holds its values through soft references. Each reference is cleared directly
 * with SoftReference.clear(), so the results do not depend on when the collector runs. The tests
 * expect a cleared value to count as gone and its entry to leave the backing map during lookups.
 * They also cover the element limit for new keys and the frequently used mode, whose toString()
 * gives the name and the element count.
 */
package de.obvetec.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MemorySensitiveCacheTest {

	@Test
	void cacheKeepsValuesAndDropsCollectedOnes() {
		// The cache is built on a map the test keeps, so the test can reach each soft reference
		// and clear it.
		final Map<String, SoftReference<String>> map = new HashMap<String, SoftReference<String>>();
		final MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(map);
		assertNull(cache.put("a", "1"));
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		assertTrue(cache.containsKey("b"));
		assertEquals(2, cache.size());
		// With its reference cleared, "a" looks collected: get returns null and drops the entry,
		// so size goes from 2 to 1.
		map.get("a").clear();
		assertNull(cache.get("a"));
		assertFalse(map.containsKey("a"));
		assertEquals(1, cache.size());
		assertEquals("[2]", cache.values().toString());
	}

	@Test
	void collectedValuesAreRemovedByEveryLookup() {
		final Map<String, SoftReference<String>> map = new HashMap<String, SoftReference<String>>();
		final MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(map);
		for (int i = 0; i < 10; i++) {
			cache.put("k" + i, "v" + i);
		}
		map.get("k1").clear();
		assertFalse(cache.containsKey("k1"));
		assertFalse(map.containsKey("k1"));
		map.get("k2").clear();
		assertFalse(cache.containsValue("v2"));
		assertTrue(cache.containsValue("v3"));
		// The cleared k2 entry is still in the map after containsValue (9 entries), while size()
		// counts only the 8 live values.
		assertEquals(9, map.size());
		assertEquals(8, cache.size());
		// k1 was already dropped by containsKey, so remove finds nothing and returns null.
		assertNull(cache.remove("k1"));
		// values() walks past several collected entries
		for (final String key : new String[] { "k0", "k4", "k6", "k9" }) {
			map.get(key).clear();
		}
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("v3", "v5", "v7", "v8")),
				new TreeSet<String>(cache.values()));
		// Five entries were cleared (k2 plus the four above); values() removed all of them,
		// leaving 4 of the 9.
		assertEquals(4, map.size());
		assertEquals("v5", cache.remove("k5"));
		assertFalse(cache.isEmpty());
		cache.clear();
		assertTrue(cache.isEmpty());
	}

	@Test
	void maxElementsLimitsNewKeysOnly() {
		// At most 2 elements, with the frequently used mode off.
		final MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(2, false);
		cache.put("a", "1");
		cache.put("b", "2");
		// A third new key is refused: put returns null and stores nothing.
		assertNull(cache.put("c", "3"));
		assertFalse(cache.containsKey("c"));
		// Replacing a key already present is allowed at the limit and returns the old value.
		assertEquals("1", cache.put("a", "9"));
		assertEquals("9", cache.get("a"));
		assertEquals(2, cache.size());
		// a collected value frees its place
		cache.map.get("b").clear();
		cache.put("c", "3");
		assertEquals("3", cache.get("c"));
		assertNull(cache.get("b"));
	}

	@Test
	void frequentlyUsedMode() {
		// Frequently used mode on, named "freq" for toString().
		final MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(true, "freq");
		cache.put("x", "1");
		cache.put("y", "2");
		// 16 reads pass the recalculation points of the access frequency twice
		for (int i = 0; i < 16; i++) {
			assertEquals("1", cache.get("x"));
		}
		// put on an existing key returns the old value "1", also after the frequency updates.
		assertEquals("1", cache.put("x", "3"));
		assertEquals("freq (2 elements)", cache.toString());
		assertEquals("3", cache.remove("x"));
		assertEquals(1, cache.size());
		cache.clear();
		assertEquals("freq (0 elements)", cache.toString());
	}
}
