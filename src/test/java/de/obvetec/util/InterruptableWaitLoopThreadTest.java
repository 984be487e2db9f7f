/*
 * Tests a thread that calls doExecute again and again with a wait between calls and ends when
 * interrupted. Each call releases a semaphore permit, so the tests count calls by acquiring
 * permits with a timeout instead of sleeping for fixed times. With an interval of zero the thread
 * waits until notified on its own monitor, and changeInterval switches it to timed calls.
 */
package de.obvetec.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

class InterruptableWaitLoopThreadTest {

    private static InterruptableWaitLoopThread loop(long interval, Semaphore runs) {
        InterruptableWaitLoopThread thread = new InterruptableWaitLoopThread(interval, true) {
            @Override
            protected void doExecute() {
                runs.release();
            }
        };
        thread.start();
        return thread;
    }

    private static void stop(Thread thread) throws InterruptedException {
        thread.interrupt();
        // join waits at most five seconds, so a thread that ignores the interrupt fails the test
        // instead of hanging it.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    void runsEveryIntervalUntilInterrupted() throws InterruptedException {
        Semaphore runs = new Semaphore(0);
        InterruptableWaitLoopThread thread = loop(5, runs);
        assertTrue(runs.tryAcquire(3, 5, SECONDS));
        stop(thread);
    }

    @Test
    void zeroIntervalWaitsForANotifyUntilTheIntervalChanges() throws InterruptedException {
        Semaphore runs = new Semaphore(0);
        InterruptableWaitLoopThread thread = loop(0, runs);
        try {
            // Polls up to 500 times, 10 ms apart, until the thread is in an untimed wait, and only
            // then checks that no call has happened.
            for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++)
                Thread.sleep(10);
            assertEquals(0, runs.availablePermits());
            // notify needs the monitor of the thread object, which the thread waits on; without
            // the synchronized block it throws IllegalMonitorStateException.
            synchronized (thread) {
                thread.notify();
            }
            assertTrue(runs.tryAcquire(5, SECONDS));
            // After the interval becomes 5 ms, one more notify ends the pending wait and the
            // thread must then run at least three more times.
            thread.changeInterval(5);
            synchronized (thread) {
                thread.notify();
            }
            assertTrue(runs.tryAcquire(3, 5, SECONDS));
        } finally {
            stop(thread);
        }
    }
}
