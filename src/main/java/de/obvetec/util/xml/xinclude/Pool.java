/*
 * Contract for lending elements through borrow and taking them back through release.
 */
package de.obvetec.util.xml.xinclude;

@SuppressWarnings("javadoc")
interface Pool<E> {
    E borrow();

    void release(E element);

    boolean isEmpty();
}
