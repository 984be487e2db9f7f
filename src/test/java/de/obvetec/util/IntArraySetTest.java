/*
 * Tests the int set built on an array plus a buffer of added values, comparing its contents with a
 * TreeSet filled alongside it. The shared helper sorted turns any IntSet into a sorted array and
 * is reused by the bit-set and lookup-table tests. The tests cover the sizes the demo main prints,
 * uniqueness across buffer merges, removal and growth, construction from an array, and the
 * or-buffer mode that gathers several operands before one merge.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IntArraySetTest {

	/**
	 * Sorts what toArray returns, so a set with any element order can be compared with a sorted
	 * expected array.
	 */
	static int[] sorted(IntSet set) {
		final int[] values = set.toArray();
		Arrays.sort(values);
		return values;
	}

	@Test
	void mainPrintsTheSizesForBothSetTypes() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// main writes to System.out, so the output is captured and the original stream restored in
		// finally, even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			IntArraySet.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		final String[] lines = buffer.toString().trim().split("\\R");
		assertEquals("class de.obvetec.util.IntBitSet", lines[0]);
		assertEquals("class de.obvetec.util.IntArraySet", lines[6]);
		final StringBuilder sizes = new StringBuilder();
		for (final String line : lines) {
			if (line.startsWith("size")) {
				// The regex drops everything up to the last " = ", leaving just the number; both
				// classes must report the same five sizes in the same order.
				sizes.append(line.replaceAll(".* = ", "")).append(' ');
			}
		}
		assertEquals("5 8 3 6 10 5 8 3 6 10 ", sizes.toString());
	}

	@Test
	void bufferedValuesStayUniqueThroughRemoveAndGrowth() {
		final IntArraySet set = new IntArraySet();
		final TreeSet<Integer> expected = new TreeSet<Integer>();
		// falling values all go to the buffer, which is merged when full and when the array grows
		for (int i = 300; i > 0; i -= 3) {
			set.add(i);
			// Adding each value twice checks that duplicates are not stored; the loop adds the 100
			// values 300, 297, down to 3.
			set.add(i);
			expected.add(i);
		}
		set.add(1000);
		set.add(500);
		set.add(700);
		// removing the maximum while 500 and 700 are buffered must not let 700 be appended twice
		assertTrue(set.remove(1000));
		assertFalse(set.remove(1000));
		// 700 is added again and 500 removed, so expected gains 700 and 800 but never 500 or 1000.
		set.add(700);
		set.add(800);
		assertTrue(set.remove(500));
		expected.add(700);
		expected.add(800);
		assertEquals(expected.size(), set.cardinality());
		assertArrayEquals(expected.stream().mapToInt(Integer::intValue).toArray(), set.toArray());
		assertTrue(set.contains(3) && set.contains(800) && !set.contains(500) && !set.contains(2));

		final int[] start = { 9, 2, 5 };
		final IntArraySet fromArray = new IntArraySet(start);
		// The constructor must not sort or change the caller's array in place.
		assertArrayEquals(new int[] { 9, 2, 5 }, start);
		fromArray.add(3);
		fromArray.add(10);
		assertArrayEquals(new int[] { 2, 3, 5, 9, 10 }, fromArray.toArray());
		final IntArraySet withDuplicates = new IntArraySet(new int[] { 3, 1, 3 });
		assertEquals(2, withDuplicates.size());
		assertArrayEquals(new int[] { 1, 3 }, withDuplicates.toArray());
		// Both an empty source array and a capacity of zero must still take a first add, so growth
		// has to work from zero length.
		for (final IntArraySet empty : new IntArraySet[] { new IntArraySet(new int[0]), new IntArraySet(0) }) {
			empty.add(5);
			assertArrayEquals(new int[] { 5 }, empty.toArray());
		}
	}

	@Test
	void orBufferMergesEveryOperandOnce() {
		final IntArraySet set = new IntArraySet();
		set.add(5);
		set.add(1);
		final TreeSet<Integer> expected = new TreeSet<Integer>(Arrays.asList(5, 1));
		// Every operand or-ed between startOrBuffer and endOrBuffer must be in the set after
		// endOrBuffer, with repeated values kept once.
		set.startOrBuffer();
		for (int n = 0; n < 4; n++) {
			final IntArraySet operand = new IntArraySet();
			// 400 values in all, so the 256-slot buffer has to grow; some values repeat
			for (int i = 100; i > 0; i--) {
				// i*(n+1)%150 stays in 0..149, for example n=1 and i=100 give 200%150 = 50, so the
				// operands overlap one another and the 1 and 5 already present.
				operand.add(i * (n + 1) % 150);
				expected.add(i * (n + 1) % 150);
			}
			set.or(operand);
		}
		// An empty operand in buffer mode must change nothing.
		set.or(new IntArraySet());
		set.endOrBuffer();
		assertArrayEquals(expected.stream().mapToInt(Integer::intValue).toArray(), set.toArray());
		// the set keeps working on the buffer it took over
		for (int i = 1000; i < 1400; i++) {
			set.add(i);
		}
		set.add(-1);
		// The 400 values 1000..1399 and -1 are all new, hence the expected size plus 401.
		assertEquals(expected.size() + 401, set.cardinality());

		final IntArraySet untouched = new IntArraySet(new int[] { 4, 2 });
		// A start followed at once by an end must leave a filled set and an empty set as they
		// were.
		untouched.startOrBuffer();
		untouched.endOrBuffer();
		assertArrayEquals(new int[] { 2, 4 }, untouched.toArray());
		final IntArraySet empty = new IntArraySet();
		empty.startOrBuffer();
		empty.endOrBuffer();
		assertEquals(0, empty.cardinality());
	}
}
