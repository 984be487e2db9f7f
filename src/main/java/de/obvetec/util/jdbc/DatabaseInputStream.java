/*
 * Buffers a binary stream read from a database and holds the statement container that produced it,
 * so the statement stays open while the caller reads; closing the stream then closes the
 * container.
 */
package de.obvetec.util.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

public class DatabaseInputStream extends BufferedInputStream {
	
	private StatementContainer sc;
	
	public DatabaseInputStream(InputStream in, StatementContainer sc) {
		super(in);
		this.sc = sc;
	}
	
	/**
	 * Builds its own container from the given pool, connection and statement.
	 */
	public DatabaseInputStream(InputStream in, Statement statement, Connection connection, ConnectionPool pool) {
		super(in);
		this.sc = new StatementContainer(pool, connection, statement);
	}

	@Override
	public void close() throws IOException {
		
		// First close the input stream
		super.close();
		
		// Then close the statement container
		DBHelper.closeStatement(sc);
	}
}
