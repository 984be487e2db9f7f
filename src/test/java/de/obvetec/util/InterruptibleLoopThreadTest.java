/*
 * Tests that the loop thread logs an error for any Throwable from execute, an Error as well as a
 * RuntimeException, and keeps looping, then stops when execute throws InterruptedException and
 * logs a finish line with its message. The three calls are counted to prove the loop went on after
 * both errors.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InterruptibleLoopThreadTest {

    @Test
    void goesOnAfterErrorsAndEndsOnInterruptedException() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        InterruptibleLoopThread thread = new InterruptibleLoopThread() {
            @Override
            protected void execute() throws InterruptedException {
                switch (runs.incrementAndGet()) {
                case 1: throw new AssertionError("first");
                case 2: throw new IllegalStateException("second");
                default: throw new InterruptedException("done");
                }
            }
        };
        // Events captures log lines and detaches on close; only lines naming this anonymous
        // subclass are compared, so output from other threads is ignored.
        try (ErrorLoggerTest.Events events = new ErrorLoggerTest.Events().attach()) {
            thread.start();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertEquals(3, runs.get());
            String name = thread.getClass().getName();
            assertEquals(List.of("ERROR Error while executing " + name + " first", "ERROR Error while executing " + name + " second",
                    "INFO Finished " + name + ": done null"),
                    events.lines(InterruptibleLoopThread.class).stream().filter(l -> l.contains(name)).collect(Collectors.toList()));
        }
    }
}
