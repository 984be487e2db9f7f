package de.obvetec.cache;

import de.obvetec.util.IntHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders record ids by their values in one column. The values come from the ValueProvider as an
 * IntHashMap from record id to a Comparable value.
 */
public class ColumnComparator {
	private final String columnName;
	private final ValueProvider<?> valueProvider;
	private final TypeIdProvider typeIdProvider;

	/**
	 * @param columnName the column whose values give the order
	 * @param valueProvider hands out the values of a type's column
	 * @param typeIdProvider finds the type of each id when the ids are not known to be of one
	 *            type; may be null if sort is only called with a typeId
	 */
	public ColumnComparator(String columnName, ValueProvider<?> valueProvider, TypeIdProvider typeIdProvider) {
		this.columnName = columnName;
		this.valueProvider = valueProvider;
		this.typeIdProvider = typeIdProvider;
	}

	/**
	 * Sorts the ids in place by their values, ascending. Ids without a value go last, and ids with
	 * equal values keep their order. Example: ids [4,7,9] with values 4:"b", 9:"a" and none for 7
	 * become [9,4,7].
	 * @param ids the ids to sort; the array itself is reordered
	 * @param comparator names the column and where its values come from
	 * @param typeId the type of all ids, or 0 if each id's type is to be asked for
	 */
	public static void sort(int[] ids, ColumnComparator comparator, int typeId) {
		if (ids.length < 2) {
			return;
		}
		final Comparable<Object>[] values = comparator.getValues(ids, typeId);
		final Integer[] positions = new Integer[ids.length];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = i;
		}
		// Arrays.sort on objects is stable, so equal values keep the order of their positions.
		Arrays.sort(positions, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return compareValues(values[a], values[b]);
			}
		});
		final int[] sortedIds = new int[ids.length];
		for (int i = 0; i < sortedIds.length; i++) {
			sortedIds[i] = ids[positions[i]];
		}
		System.arraycopy(sortedIds, 0, ids, 0, ids.length);
	}

	/**
	 * null sorts after every value.
	 */
	private static int compareValues(Comparable<Object> a, Comparable<Object> b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		if (b == null) {
			return -1;
		}
		return a.compareTo(b);
	}

	/**
	 * Looks up each id's value once. Without a typeId the column values are fetched once per type
	 * found, and a type without values (null from the provider) leaves its ids without a value.
	 * @return the value of ids[i] at index i, null where there is none
	 */
	@SuppressWarnings("unchecked")
	private Comparable<Object>[] getValues(int[] ids, int typeId) {
		final Comparable<Object>[] values = new Comparable[ids.length];
		IntHashMap<?> columnValues = null;
		Map<Integer, IntHashMap<?>> columnValuesByType = null;
		if (typeId != 0) {
			columnValues = valueProvider.getValuesForTypeAndColumn(typeId, columnName);
		} else {
			columnValuesByType = new HashMap<Integer, IntHashMap<?>>();
		}
		for (int i = 0; i < ids.length; i++) {
			if (columnValuesByType != null) {
				final int type = typeIdProvider.getTypeIdForRecordId(ids[i]);
				if (columnValuesByType.containsKey(type)) {
					columnValues = columnValuesByType.get(type);
				} else {
					columnValues = valueProvider.getValuesForTypeAndColumn(type, columnName);
					columnValuesByType.put(type, columnValues);
				}
			}
			if (columnValues != null) {
				values[i] = (Comparable<Object>) columnValues.get(ids[i]);
			}
		}
		return values;
	}
}
