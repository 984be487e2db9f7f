/*
 * Tests the int bit set, which groups values into clusters, with values on both sides of zero and
 * across cluster borders, then checks that a clone is independent, that clear empties the set, and
 * that equals, hashCode and and ignore clusters that exist but hold no values.
 */
package de.obvetec.util;

import static de.obvetec.util.IntArraySetTest.sorted;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntBitSetTest {

	@Test
	void valuesAcrossClustersAndSigns() {
		final IntBitSet set = new IntBitSet();
		// The values are listed in ascending order, so the sorted result can be compared with this
		// array itself.
		final int[] values = { Integer.MIN_VALUE, -16385, -16384, -1, 0, 16383, 16384, 40000, Integer.MAX_VALUE };
		for (final int value : values) {
			set.add(value);
		}
		assertArrayEquals(values, sorted(set));
		assertTrue(set.contains(-16384) && set.contains(16384) && !set.contains(-2) && !set.contains(16385));
		assertFalse(set.remove(1 << 20));
		assertTrue(set.remove(-1));
		assertEquals(values.length - 1, set.size());

		// Changes to the clone must not show in the original, so the two share no storage.
		final IntBitSet copy = (IntBitSet) set.clone();
		copy.add(7);
		copy.remove(0);
		assertTrue(set.contains(0) && !set.contains(7));
		set.clear();
		assertEquals(0, set.cardinality());
		assertEquals(0, set.toArray().length);
	}

	@Test
	void emptyClustersDoNotChangeEquality() {
		final IntBitSet a = new IntBitSet();
		final IntBitSet b = new IntBitSet();
		a.add(3);
		b.add(3);
		// contains and remove leave empty clusters behind in a
		a.contains(1 << 20);
		a.add(-50000);
		a.remove(-50000);
		// Equality and hash codes are checked both ways, so equals and hashCode must skip clusters
		// that exist but are empty.
		assertEquals(a, b);
		assertEquals(b, a);
		assertEquals(a.hashCode(), b.hashCode());
		// and of disjoint clusters empties the set
		final IntBitSet far = new IntBitSet();
		far.add(1 << 25);
		b.and(far);
		assertEquals(0, b.cardinality());
	}
}
