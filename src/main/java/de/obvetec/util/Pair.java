package de.obvetec.util;

/**
 * Two values held together, e.g. the two parts of a split string.
 */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /**
     * A pair of two strings.
     */
    public static class Str extends Pair<String, String> {
        public Str(String first, String second) {
            super(first, second);
        }
    }
}
