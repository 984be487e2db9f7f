/*
 * Unchecked wrapper for a pool failure; the superclass constructor logs the cause.
 */
package de.obvetec.util.jdbc;

public class ConnectionPoolException extends DatabaseException {

	public ConnectionPoolException(Throwable cause) {
		super(cause);   
	}
}
