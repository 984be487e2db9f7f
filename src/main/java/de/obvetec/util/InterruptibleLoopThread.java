/*
 * Calls execute() over and over on this thread until it is interrupted, logging any other
 * Throwable as an error and looping on, so one failing iteration never stops the thread.
 */
package de.obvetec.util;

public abstract class InterruptibleLoopThread extends Thread {

	private static final ErrorLogger logger = ErrorLogger
			.getLogger(InterruptibleLoopThread.class);

	private String className = getClass().getName();

	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {

			while (!isInterrupted()) {
				try {
					execute();
				} catch (InterruptedException ie) {
					// Rethrown so it skips the Throwable catch below and ends the loop with an
					// info log.
					throw ie;
				} catch (Throwable t) {
					InterruptibleLoopThread.logger.error(
							"Error while executing " + this.className, t);
				}
			}

		} catch (InterruptedException e) {
			// A failure while logging is swallowed so run() still ends quietly.
			try {
				InterruptibleLoopThread.logger.info("Finished " + this.className
						+ ": " + e.getMessage());
			} catch (Exception ignore) {
				// ignore any exception
			}
		}
	}

	/**
	 * One iteration of the loop; called repeatedly until the thread is
	 * interrupted.
	 */
	protected abstract void execute() throws InterruptedException;
}
