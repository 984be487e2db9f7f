/*
 * Lends a fresh 2048-char buffer on each borrow and never reuses released arrays.
 */
package de.obvetec.util.xml.xinclude;

@SuppressWarnings("javadoc")
final class NoCharArrayPool extends AbstractNoPool<char[]> implements CharArrayPool {

    public static final NoCharArrayPool INSTANCE = new NoCharArrayPool();
    private static final int ARRAY_LENGTH = 2048;

    /**
     * Private, so the shared INSTANCE is the only instance.
     */
    private NoCharArrayPool() {
        super();
    }

    public char[] borrow() {
        return new char[ARRAY_LENGTH];
    }
}
