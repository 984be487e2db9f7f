/*
 * Compile-time stand-in for JDK 8's internal sun.misc.Perf, which Java 17 no longer has.
 * de.obvetec.util.Timer imports it; javac sees this file only through --patch-module
 * (see pom.xml), and nothing ships it. At run time Timer's own Class.forName probe fails on
 * Java 17 and Timer uses System.currentTimeMillis() instead.
 */
package sun.misc;

public final class Perf {

    private static final Perf instance = new Perf();

    private Perf() {
    }

    public static Perf getPerf() {
        return instance;
    }

    /** Ticks of {@link #highResCounter()} per second. */
    public long highResFrequency() {
        return 1000000000L;
    }

    /** A nanosecond counter. */
    public long highResCounter() {
        return System.nanoTime();
    }
}
