/*
 * Checks the two IntSet implementations, IntBitSet and IntArraySet, against each other and against
 * java.util.TreeSet. Each test runs once per type through Supplier constants, and the set
 * operations are also run with operands of mixed types. Random fills record every added value in a
 * TreeSet as well, so after or, and, andNot or xor the result, its cardinality and the unchanged
 * operand can be compared with the TreeSet's outcome. Further tests cover equality regardless of
 * insertion order, containment, the independence of clones and the unmodifiable mode.
 */
package de.obvetec.util;

import static de.obvetec.util.IntArraySetTest.sorted;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class AbstractIntSetTest {

	/**
	 * These two constants are compared by reference in equalsContainsAndHashCode to pick a set of
	 * the other type.
	 */
	private static final Supplier<IntSet> BIT = IntBitSet::new;
	private static final Supplier<IntSet> ARRAY = IntArraySet::new;

	@Test
	void bothSetTypesAddRemoveCloneAndClear() {
		for (final Supplier<IntSet> type : list(BIT, ARRAY)) {
			final IntSet set = type.get();
			set.add(8);
			set.add(3);
			// Adding 8 a second time leaves a single 8, so three values remain.
			set.add(8);
			set.add(5);
			assertArrayEquals(new int[] { 3, 5, 8 }, sorted(set));
			assertTrue(set.remove(5));
			assertFalse(set.remove(5));
			assertTrue(set.contains(3) && !set.contains(5));
			// The clone still holds 3 and 8 after the original is cleared, so clearing the
			// original does not reach the copy.
			final IntSet copy = (IntSet) set.clone();
			set.clear();
			assertEquals(0, set.size());
			assertArrayEquals(new int[] { 3, 8 }, sorted(copy));
			final IntSet more = type.get();
			for (final int value : new int[] { 9, 4, 1, 3 }) {
				more.add(value);
			}
			// add(IntSet) merges every value of the other set: {3, 8} together with {9, 4, 1, 3}
			// gives {1, 3, 4, 8, 9}.
			copy.add(more);
			assertArrayEquals(new int[] { 1, 3, 4, 8, 9 }, sorted(copy));
		}
	}

	@SafeVarargs
	private static Supplier<IntSet>[] list(final Supplier<IntSet>... types) {
		return types;
	}

	/**
	 * Draws count values from range/4 below zero up to just under three quarters of range: for
	 * range 400 that is -100 to 299, so negative values are covered. Duplicates are likely, so the
	 * set ends up smaller than count.
	 */
	private static IntSet fill(final Supplier<IntSet> type, final TreeSet<Integer> expected, final Random random,
			final int count, final int range) {
		final IntSet set = type.get();
		for (int i = 0; i < count; i++) {
			final int value = random.nextInt(range) - range / 4;
			set.add(value);
			expected.add(value);
		}
		return set;
	}

	private static int[] array(final TreeSet<Integer> set) {
		return set.stream().mapToInt(Integer::intValue).toArray();
	}

	@Test
	void operationsMatchTreeSetForSameAndMixedTypes() {
		// The fixed seed 42 makes every run, and so any failure, repeatable.
		final Random random = new Random(42);
		for (final Supplier<IntSet> typeA : list(BIT, ARRAY)) {
			for (final Supplier<IntSet> typeB : list(BIT, ARRAY)) {
				// small and wide ranges: many doublets, and values over several bit clusters
				for (final int range : new int[] { 400, 100000 }) {
					for (int op = 0; op < 4; op++) {
						final TreeSet<Integer> expected = new TreeSet<Integer>();
						final TreeSet<Integer> other = new TreeSet<Integer>();
						final IntSet a = fill(typeA, expected, random, 300, range);
						final IntSet b = fill(typeB, other, random, op == 0 ? 500 : 200, range);
						switch (op) {
						case 0:
							a.or(b);
							expected.addAll(other);
							break;
						case 1:
							a.and(b);
							expected.retainAll(other);
							break;
						case 2:
							a.andNot(b);
							expected.removeAll(other);
							break;
						default:
							a.xor(b);
							// TreeSet has no xor, so each value of the other set is removed when
							// present and added when absent, which gives the symmetric difference.
							for (final Integer value : other) {
								if (!expected.remove(value)) {
									expected.add(value);
								}
							}
						}
						final String what = a.getClass().getSimpleName() + " op " + op + " " + b.getClass().getSimpleName();
						assertArrayEquals(array(expected), sorted(a), what);
						assertEquals(expected.size(), a.cardinality(), what);
						// The operand b must be left unchanged by each operation.
						assertArrayEquals(array(other), sorted(b), what + " changed its argument");
					}
				}
				// an empty set takes over the other's values
				final IntSet empty = typeA.get();
				final IntSet values = fill(typeB, new TreeSet<Integer>(), random, 50, 1000);
				empty.xor(values);
				assertArrayEquals(sorted(values), sorted(empty));
				final IntSet empty2 = typeA.get();
				empty2.or(values);
				final int first = values.toArray()[0];
				empty2.remove(first);
				// Removing a value from the set filled by or must not remove it from the source
				// set.
				assertTrue(values.contains(first), "the sets share their values");
				assertEquals(values.size() - 1, empty2.size());
			}
		}
	}

	@Test
	void equalsContainsAndHashCode() {
		for (final Supplier<IntSet> type : list(BIT, ARRAY)) {
			final IntSet a = type.get();
			final IntSet b = type.get();
			final IntSet c = type.get();
			for (final int value : new int[] { 20, 1, 7 }) {
				a.add(value);
			}
			for (final int value : new int[] { 7, 20, 1 }) {
				b.add(value);
			}
			for (final int value : new int[] { 1, 7, 99 }) {
				c.add(value);
			}
			assertEquals(a, b);
			assertEquals(a.hashCode(), b.hashCode());
			// same cardinality, each with a value the other lacks
			assertNotEquals(a, c);
			assertNotEquals(c, a);
			// all of a and one more
			final IntSet d = (IntSet) a.clone();
			d.add(50);
			assertNotEquals(a, d);
			assertNotEquals(d, a);
			// This set has the same values as a but is of the other implementation. equals is
			// false in both directions across the types, while containsAll still compares the
			// values.
			final IntSet other = type == BIT ? ARRAY.get() : BIT.get();
			other.add(1);
			other.add(7);
			other.add(20);
			assertNotEquals(other, a);
			assertNotEquals(a, other);
			assertTrue(a.containsAll(other));
			other.remove(20);
			// c holds {1, 7, 99} and other now holds {1, 7}, so every value of other is in c.
			assertTrue(c.containsAny(other) && c.containsAll(other));
			other.add(2);
			assertFalse(a.containsAll(other));
			// Against an empty set, containsAny is false and containsAll is true.
			assertFalse(a.containsAny(type.get()));
			assertTrue(a.containsAll(type.get()));
		}
	}

	@Test
	void unmodifiableSetRefusesChanges() {
		for (final Supplier<IntSet> type : list(BIT, ARRAY)) {
			final IntSet set = type.get();
			set.add(1);
			set.add(4);
			// After setModifiable(false), every mutator throws UnsupportedOperationException,
			// including those with an operand of either type. Reads keep working, and
			// setModifiable(true) allows changes again.
			set.setModifiable(false);
			for (final IntSet operand : new IntSet[] { ARRAY.get(), BIT.get() }) {
				operand.add(9);
				assertThrows(UnsupportedOperationException.class, () -> set.or(operand));
				assertThrows(UnsupportedOperationException.class, () -> set.and(operand));
				assertThrows(UnsupportedOperationException.class, () -> set.andNot(operand));
				assertThrows(UnsupportedOperationException.class, () -> set.xor(operand));
				assertThrows(UnsupportedOperationException.class, () -> set.add(operand));
			}
			assertThrows(UnsupportedOperationException.class, () -> set.add(2));
			assertThrows(UnsupportedOperationException.class, () -> set.remove(1));
			assertThrows(UnsupportedOperationException.class, set::clear);
			assertArrayEquals(new int[] { 1, 4 }, sorted(set));
			assertTrue(set.contains(4));
			set.setModifiable(true);
			set.add(2);
			assertEquals(3, set.size());
		}
	}
}
