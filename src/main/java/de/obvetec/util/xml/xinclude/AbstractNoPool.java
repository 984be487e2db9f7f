/*
 * Base for pools that hold nothing: isEmpty always reports true and released elements are dropped.
 */
package de.obvetec.util.xml.xinclude;

@SuppressWarnings("javadoc")
abstract class AbstractNoPool<E> implements Pool<E> {

    public AbstractNoPool() {
        super();
    }

    public boolean isEmpty() {
        return true;
    }

    public void release(E element) {
        /* nothing to do here */
    }
}
