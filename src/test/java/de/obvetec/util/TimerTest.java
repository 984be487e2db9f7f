/*
 * Tests the clock helpers against System.currentTimeMillis, and a period logger whose INFO lines
 * are captured through ErrorLoggerTest's event helper.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimerTest {

    @Test
    void timesFollowTheClock() {
        long before = System.currentTimeMillis();
        long millis = Timer.currentTimeMillis();
        long micros = Timer.currentMicros();
        long after = System.currentTimeMillis();
        assertTrue(before <= millis && millis <= after, millis + " not in " + before + ".." + after);
        // The microseconds must lie between before * 1000 and (after + 1) * 1000, leaving room for
        // the part below one millisecond.
        assertTrue(before * 1000 <= micros && micros < (after + 1) * 1000, micros + " not in " + before + ".." + after);
        long start = Timer.currentMillis();
        assertTrue(Timer.currentMillis() >= start);
    }

    @Test
    void logPeriodInfoLogsTheElapsedMillis() {
        Timer.currentMillis(); // the class's own start-up line is not looked at
        try (ErrorLoggerTest.Events events = new ErrorLoggerTest.Events().attach()) {
            // A start of 0 still returns the current time, and the captured lines below show that
            // nothing was logged for it.
            assertTrue(Timer.logPeriodInfo("not logged {0}", 0) > 0);
            long start = Timer.currentMillis() - 5000;
            // Each call formats {0} with the elapsed milliseconds and returns its end time, which
            // the next call uses as its start; a null message logs just the number.
            long end = Timer.logPeriodInfo("took {0} ms", start);
            assertTrue(end - start >= 5000);
            long end2 = Timer.logPeriodInfo(null, end);
            assertEquals(List.of("INFO took " + (end - start) + " ms null", "INFO " + (end2 - end) + " null"),
                    events.lines(Timer.class));
        }
    }
}
