package de.obvetec.util;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public class CollectionHelper {

    /**
     * Adds the element to the collection unless it is <code>null</code>.
     */
    public static <T> void addNotNull(Collection<T> collection, T element) {
        if (element != null) {
            collection.add(element);
        }
    }
}
