/*
 * Tests that ErrorLogger passes messages, levels and throwables on to log4j, under the category of
 * the class it was created for. Before each test a small appender is attached to the root logger
 * to record every event, and it is removed after the test. lines turns the events of one logger
 * name into "LEVEL message cause-message" strings for comparison. After each test, the level set
 * on this class's logger is cleared as well.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ErrorLoggerTest {

    /** Collects the events that reach the root logger. */
    static class Events extends AppenderSkeleton implements AutoCloseable {
        private final List<LoggingEvent> events = new CopyOnWriteArrayList<>();

        Events attach() {
            Logger.getRootLogger().addAppender(this);
            return this;
        }

        @Override
        public void close() {
            Logger.getRootLogger().removeAppender(this);
        }

        @Override
        protected void append(LoggingEvent event) {
            events.add(event);
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        /** "LEVEL message throwable-message" of each event of that logger. */
        List<String> lines(Class<?> logger) {
            // An event without a throwable shows the word null at the end, as in "ERROR disk full
            // null".
            return events.stream().filter(e -> e.getLoggerName().equals(logger.getName()))
                    .map(e -> e.getLevel() + " " + e.getRenderedMessage() + " "
                            + (e.getThrowableInformation() == null ? null : e.getThrowableInformation().getThrowable().getMessage()))
                    .collect(Collectors.toList());
        }
    }

    private Events events;

    @BeforeEach
    void attach() {
        // An appender on the root logger sees the events of every logger, because log4j passes
        // events up to the root's appenders by default.
        events = new Events().attach();
    }

    @AfterEach
    void detach() {
        events.close();
        // A null level makes the logger inherit its level again; otherwise a level set in one test
        // would carry over into the others.
        Logger.getLogger(ErrorLoggerTest.class).setLevel(null);
    }

    @Test
    void messageReachesLog4jWithTheCallersClass() {
        ErrorLogger.getLogger(ErrorLoggerTest.class).error("disk full");
        assertEquals(List.of("ERROR disk full null"), events.lines(ErrorLoggerTest.class));
    }

    @Test
    void eachLevelAndThrowableIsHandedOn() {
        // The DEBUG level on this class's logger lets every one of the calls below through,
        // whatever level the root has.
        Logger.getLogger(ErrorLoggerTest.class).setLevel(Level.DEBUG);
        ErrorLogger log = new ErrorLogger(ErrorLoggerTest.class);
        assertTrue(log.isDebugEnabled());
        Exception x = new Exception("x");
        log.debug("d");
        log.info("i");
        log.warn("w");
        log.warn("w", x);
        log.error("e", x);
        log.fatal("f");
        log.fatal("f", x);
        assertEquals(List.of("DEBUG d null", "INFO i null", "WARN w null", "WARN w x", "ERROR e x", "FATAL f null", "FATAL f x"),
                events.lines(ErrorLoggerTest.class));

        // Raising the level to WARN turns debug and info off, so the dropped message leaves the
        // count at seven.
        Logger.getLogger(ErrorLoggerTest.class).setLevel(Level.WARN);
        assertFalse(log.isDebugEnabled());
        assertFalse(log.isInfoEnabled());
        log.info("dropped");
        assertEquals(7, events.lines(ErrorLoggerTest.class).size());
    }

    @Test
    void staticLogErrorUsesErrorLoggersCategory() {
        // The static logError logs under ErrorLogger's own category, and a null throwable is
        // accepted.
        ErrorLogger.logError("static", new IllegalStateException("cause"));
        ErrorLogger.logError("plain", null);
        assertEquals(List.of("ERROR static cause", "ERROR plain null"), events.lines(ErrorLogger.class));
    }
}
