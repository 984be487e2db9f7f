package de.obvetec.util;

public abstract class InterruptableWaitLoopThread extends InterruptibleLoopThread {

    /**
     * time in milliseconds to wait before each execution
     */
    private long waitInterval;

    /**
     * @param waitInterval
     */
    public InterruptableWaitLoopThread(final long waitInterval) {
        super();
        this.waitInterval = waitInterval;
    }

    /**
     * @param waitInterval
     * @param asDaemon
     */
    public InterruptableWaitLoopThread(final long waitInterval, final boolean asDaemon) {
        super();
        this.waitInterval = waitInterval;
        // Set here, before start, because setDaemon throws IllegalThreadStateException on a
        // running thread.
        setDaemon(asDaemon);
    }

    /**
     * @param waitInterval
     * @param name
     */
    public InterruptableWaitLoopThread(final long waitInterval, final String name) {
        super();
        this.waitInterval = waitInterval;
        setName(name);
    }

    /**
     * Change the interval the thread is waiting before the next periodic execution.
     * 
     * @param interval
     */
    public void changeInterval(final long interval) {
        // Takes effect at the next wait; a wait already in progress keeps the old interval.
        this.waitInterval = interval;
    }

    /**
     * 
     * @see de.obvetec.util.InterruptibleLoopThread#execute()
     */
    @Override
    protected final void execute() throws InterruptedException {
        // wait needs this object's monitor. A notify on this thread ends the wait early, and an
        // interrupt ends it with InterruptedException, which stops the loop. An interval of 0
        // waits until notified.
        synchronized (this) {
            wait(this.waitInterval);
        }
        // Runs outside the monitor, so notify callers are not blocked while doExecute works.
        doExecute();
    }

    /**
     * The work done after each wait interval.
     */
    protected abstract void doExecute();
}
