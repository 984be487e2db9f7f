package de.obvetec.cache;

import de.obvetec.util.IntHashMap;

public interface ValueProvider<I extends IntHashMap> {
	/**
	 * Gets values for a property.
	 * @param typeId
	 * @param propertyName
	 * @return I-implementation, or null
	 */
	public I getValuesForTypeAndColumn(int typeId, String propertyName);
}
