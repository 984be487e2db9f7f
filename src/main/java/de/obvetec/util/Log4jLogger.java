/*
 * Implements LoggerInterface on top of log4j: each instance wraps one log4j logger and passes
 * every level check and every message, with or without a throwable, straight to it unchanged.
 */
package de.obvetec.util;

import org.apache.log4j.Logger;

/**
 * A {@link LoggerInterface} that hands each call on to a log4j logger of the given class.
 */
public class Log4jLogger implements LoggerInterface {

	private final Logger logger;

	public Log4jLogger(Class clazz) {
		// log4j names this logger after the class's fully qualified name, so log4j settings for
		// its package or class apply to it.
		logger = Logger.getLogger(clazz);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void debug(String s) {
		logger.debug(s);
	}

	public void info(String s) {
		logger.info(s);
	}

	public void warn(String s) {
		logger.warn(s);
	}

	public void warn(String s, Throwable t) {
		logger.warn(s, t);
	}

	public void error(String s) {
		logger.error(s);
	}

	public void error(String s, Throwable t) {
		logger.error(s, t);
	}

	public void fatal(String s) {
		logger.fatal(s);
	}

	public void fatal(String s, Throwable t) {
		logger.fatal(s, t);
	}
}
