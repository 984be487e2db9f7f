package de.obvetec.util;

import java.util.Iterator;

/**
 * An iterable whose iterators may start at a position and cover a limited number of elements.
 */
public interface SeekableIterable<T> extends Iterable<T> {

	public Iterator<T> iterator(int start);

	public Iterator<T> iterator(int start, int length);
}
