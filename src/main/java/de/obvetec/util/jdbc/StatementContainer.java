package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds a connection and the statement made on it. {@link #close()} closes the statement and
 * gives a connection taken from a pool back to its pool.
 */
public class StatementContainer {
	
	private static final ErrorLogger logger = ErrorLogger.getLogger(StatementContainer.class);
	
	private final ConnectionPool pool;
	private final Connection connection;
	private Statement statement;
	private String sql;
	
	public StatementContainer(Connection connection) {
		this(null, connection, null);
	}
	
	/**
	 * Takes a connection from the pool; {@link #close()} gives it back.
	 */
	public StatementContainer(ConnectionPool pool) throws SQLException {
		this(pool, pool.getConnection(), null);
	}
	
	public StatementContainer(ConnectionPool pool, Connection connection, Statement statement) {
		this.pool = pool;
		this.connection = connection;
		this.statement = statement;
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		this.sql = sql;
		PreparedStatement ps = connection.prepareStatement(sql);
		statement = ps;
		return ps;
	}
	
	public Statement createStatement() throws SQLException {
		sql = null;
		statement = connection.createStatement();
		return statement;
	}
	
	public void logStatement() {
		logger.error("Statement: " + sql);
	}
	
	public void close() {
		try {
			DBHelper.closeStatement(statement);
		} finally {
			if (pool != null)
				pool.releaseConnection(connection);
		}
	}
}
