package de.obvetec.util;

import java.util.ArrayList;

/**
 * An array list that keeps each element once: adding an element already in the list is ignored.
 */
public class UniqueArrayList<E> extends ArrayList<E> {

    @Override
    public boolean add(E element) {
        if (contains(element)) {
            return false;
        }
        return super.add(element);
    }
}
