/*
 * Unchecked exception for database failures; the constructors that take a cause log the message
 * and cause as soon as the exception is built, so callers need not log it again.
 */
package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;

public class DatabaseException extends RuntimeException {
	
	private static final ErrorLogger logger = ErrorLogger.getLogger(DatabaseException.class);
	
	public DatabaseException(Throwable cause) {
		this(cause.getMessage(), cause);
	}
	
	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
		
		// The cause is logged right away
		logger.error(message + "\n" + cause.getMessage(), cause);
	}
	
	/**
	 * No cause is given here, so nothing is logged.
	 */
	public DatabaseException(String message) {
		super(message);
	}
}
