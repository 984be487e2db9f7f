/*
 * Tests ResultVector.IdVector, which holds result ids, orders them by a column's values and hands
 * out iterators over windows of its ids. values() builds an id-to-value map from alternating
 * arguments. ids() drains an iterator into an int array. The ValueProviders record each request,
 * so the tests can check how often, and for which type, values were fetched.
 */
package de.obvetec.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntHashMap;

class ResultVectorTest {

	private static IntHashMap<Object> values(final Object... idsAndValues) {
		final IntHashMap<Object> map = new IntHashMap<Object>();
		// Arguments are read in pairs, e.g. (4, "b", 9, "a") puts 4 to "b" and 9 to "a".
		for (int i = 0; i < idsAndValues.length; i += 2) {
			map.put((Integer) idsAndValues[i], idsAndValues[i + 1]);
		}
		return map;
	}

	private static int[] ids(final ResultVector.ResultIterator<Integer> iterator) {
		final List<Integer> ids = new ArrayList<Integer>();
		while (iterator.hasNext()) {
			ids.add(iterator.next());
		}
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	@Test
	void orderByValuesOfOneType() {
		final List<String> asked = new ArrayList<String>();
		final ValueProvider<IntHashMap<Object>> provider = (type, column) -> {
			asked.add(type + ":" + column);
			// Ids 4, 9, 2 and 5 get values, while 7 gets none.
			return values(4, "b", 9, "a", 2, "c", 5, "a");
		};
		final ResultVector.IdVector vector = new ResultVector.IdVector(new int[] { 4, 7, 9, 2, 5 });
		// With a single type set, the comparator fetches values for type 3 only.
		vector.setOneAndOnlyType(3);
		vector.orderBy(new ColumnComparator("name", provider, null));
		// equal values keep their order, the id without a value goes last
		assertArrayEquals(new int[] { 9, 5, 4, 2, 7 }, vector.getResultIds());
		// One request for type 3 and column "name" served all five ids.
		assertEquals(List.of("3:name"), asked);
		assertArrayEquals(new int[] { 9, 5, 4, 2, 7 }, ids(vector.iterator()));
	}

	@Test
	void orderByMixedTypesAsksEachTypeOnce() {
		final List<Integer> asked = new ArrayList<Integer>();
		final ValueProvider<IntHashMap<Object>> provider = (type, column) -> {
			asked.add(type);
			// Type 1 maps 10 to 30 and 11 to 5; type 2 maps 20 to 10 and 21 to 30; type 3 gives
			// null.
			return type == 1 ? values(10, 30, 11, 5) : type == 2 ? values(20, 10, 21, 30) : null;
		};
		// An id's type is its tens digit, so 12 is of type 1 and 31 of type 3.
		final TypeIdProvider types = id -> id / 10;
		final IntArraySet set = new IntArraySet();
		for (final int id : new int[] { 31, 21, 11, 20, 10, 12 }) {
			set.add(id);
		}
		final ResultVector.IdVector vector = new ResultVector.IdVector(set);
		// Ids of mixed types give 0 as the single type.
		assertEquals(0, vector.getOneAndOnlyType());
		vector.orderBy(new ColumnComparator("n", provider, types));
		// Values 5 (11), 10 (20), 30 (10) and 30 (21) come first in ascending order; 12 and 31
		// have no value and come last.
		assertArrayEquals(new int[] { 11, 20, 10, 21, 12, 31 }, vector.getResultIds());
		// Each type is asked once, in ascending order, however many of its ids there are.
		assertEquals(List.of(1, 2, 3), asked);
	}

	@Test
	void iteratorWindows() {
		final ResultVector.IdVector vector = new ResultVector.IdVector(new int[] { 1, 2, 3, 4, 5 });
		// A window from position 1 with length 2 covers ids 2 and 3.
		final ResultVector.ResultIterator<Integer> window = vector.iterator(1, 2);
		assertEquals(1, window.getStartPosition());
		// Positions count from the window start, and -1 means nothing has been read yet.
		assertEquals(-1, window.getPosition());
		assertEquals(2, window.nextId());
		assertEquals(0, window.getPosition());
		// remove() here does not shrink the vector: the later windows and size() still see all
		// five ids.
		window.remove();
		assertEquals(3, window.next());
		assertFalse(window.hasNext());
		// Reading past the window end throws ArrayIndexOutOfBoundsException instead of returning a
		// marker.
		assertThrows(ArrayIndexOutOfBoundsException.class, window::nextId);
		// reset() goes back to the window start, so the next id is 2 again.
		window.reset();
		assertEquals(2, window.next());
		// A length reaching past the end is cut to the ids left, here 4 and 5.
		assertArrayEquals(new int[] { 4, 5 }, ids(vector.iterator(3, 10)));
		assertArrayEquals(new int[] { 3, 4, 5 }, ids(vector.iterator(2)));
		assertEquals(0, vector.iterator(5).size());
		// windows that start past the end are empty
		assertEquals(0, vector.iterator(7, 2).size());
		assertFalse(vector.iterator(9).hasNext());
		assertEquals(5, vector.size());

		// getResultIds() returns a copy, so writing into it leaves the vector unchanged.
		final int[] copy = vector.getResultIds();
		copy[0] = 99;
		assertEquals(1, vector.getResultIds()[0]);
	}
}
