package de.obvetec.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * Implements a pool of {@link Connection}s
 *
 */
public interface ConnectionPool {

	/**
	 * 
	 * Returns the given connection to the pool
	 * 
	 * @param connection the connection to release
	 */
	void releaseConnection(Connection connection);
	
	/**
	 * 
	 * Returns a(n) unused {@link Connection} from the pool
	 * 
	 * @return new or unused connection
	 * @throws SQLException
	 */
	Connection getConnection() throws SQLException;

}
