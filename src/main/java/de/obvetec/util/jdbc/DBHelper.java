package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntSet;
import de.obvetec.util.TwoKeyMap;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * 
 * Simplifies jdbc calls
 *
 */
public class DBHelper {
	
	private static final ErrorLogger logger = ErrorLogger.getLogger(DBHelper.class);
	
	/**
	 * 
	 * Marks a specific typed <code>null</code>-value 
	 */
	public static class TypedNull {
		/**
		 * setParameters passes this type to setNull instead of calling setObject with null.
		 */
		private final int sqlType;
		public TypedNull(int sqlType) {
			this.sqlType = sqlType;
		}
		public int getSqlType() {
			return sqlType;
		}
	}
	
	/**
	 * 
	 * Object which consists of column label and value
	 */
	public static class ColumnValue {
		private String label;
		private Object value;
		public ColumnValue(String label, Object value) {
			this.label = label;
			this.value = value;
		}
		public String getLabel() {return label;}
		public Object getValue() {return value;}
	}
	
	/**
	 * 
	 * Creates an object with SQL type <code>null</code> for prepared statements
	 * @param value the value
	 * @param sqlType the type of the value
	 * @return an object for prepared statements
	 */
	public static Object typedIfNull(Object value, int sqlType) {
		return value == null ? 
				new TypedNull(sqlType) :
				value;
	}
	
	/**
	 * 
	 * Executes static or parameterized sql query
	 * 
	 * @param connection a valid connection
	 * @param sql static or parameterized sql string
	 * @param params parameters for the query
	 * @return affected rows
	 * @throws SQLException
	 */
	public static int executeSQL(Connection connection, String sql, Object... params) throws SQLException {
		
		Statement statement = null;
		try {
			// With no parameters a plain Statement runs the SQL text as given, so '?' placeholders
			// are not bound.
			if (params.length > 0) {
				PreparedStatement ps = connection.prepareStatement(sql);
				statement = ps;
				setParameters(ps, params);
				ps.execute();
			}
			else {
				statement = connection.createStatement();
				statement.execute(sql);
			}
			// Per JDBC this is -1 when the statement produced a result set instead of an update
			// count.
			return statement.getUpdateCount();
		} catch (SQLException e) {
			// Logged here and rethrown unchanged.
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * 
	 * Executes static or parameterized sql query
	 * 
	 * @param connectionPool a valid connection pool
	 * @param sql static or parameterized sql string
	 * @param params parameters for the query
	 * @return affected rows
	 * @throws SQLException
	 */
	public static int executeSQL(ConnectionPool connectionPool, String sql, Object... params) throws SQLException {
		
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return executeSQL(connection, sql, params);
		}
		finally {
			// Runs even when acquiring failed, so the pool receives null in that case.
			connectionPool.releaseConnection(connection);
		}
	}
	
	/**
	 * 
	 * Acquires a new connection and wraps an {@link SQLException} into a
	 * {@link ConnectionPoolException}
	 *  
	 * @param connectionPool the connection pool
	 * @return a new connection
	 */
	private static Connection getConnectionWithErrorLogging(ConnectionPool connectionPool) {
		try {
			return connectionPool.getConnection();
		} catch (SQLException e) {
			// Acquisition failures leave as an unchecked ConnectionPoolException, which logs at
			// construction, not as an SQLException.
			throw new ConnectionPoolException(e);
		}
	}
	
	/**
	 * 
	 * Creates a new SQL statement container and wraps an {@link SQLException} into a
	 * {@link ConnectionPoolException}
	 *  
	 * @param connectionPool the connection pool
	 * @return a new statement container
	 */
	private static StatementContainer createContainerWithErrorLogging(ConnectionPool connectionPool) {
		try {
			// The container constructor can throw SQLException; it is rethrown unchecked.
			return new StatementContainer(connectionPool);
		} catch (SQLException e) {
			throw new ConnectionPoolException(e);
		}
	}
	
	/**
	 * 
	 * Selects any value from any column of a select sql statement.<br>
	 * <b>Note</b><br>If more than one record matches the select statement
	 * only the first one is taken into account.
	 * 
	 * @param connection a valid connection
	 * @param sql the select statement
	 * @param params parameters
	 * @return the first value or <code>null</code>
	 * @throws SQLException
	 */
	public static Object selectSimpleValue(Connection connection, String sql, Object... params) throws SQLException {
		
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			// null stands both for no row and for an SQL NULL in the first column of the first
			// row.
			if (!rs.next())
				return null;
			
			return rs.getObject(1);
		} catch (SQLException e) {
			// The statement is logged before the error, then the exception is rethrown.
			sc.logStatement();
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			closeStatement(sc);
		}
	}
	
	/**
	 * 
	 * Selects any value from any column of a select sql statement.<br>
	 * <b>Note</b><br>If more than one record matches the select statement
	 * only the first one is taken into account.
	 * 
	 * @param connectionPool the connection pool
	 * @param sql the select statement
	 * @param params parameters
	 * @return the first value or <code>null</code>
	 * @throws SQLException
	 */
	public static Object selectSimpleValue(ConnectionPool connectionPool, String sql, Object... params) throws SQLException {
		
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValue(connection, sql, params);
		}
		finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	/**
	 * 
	 * Selects any values from any column of a select sql statement.
	 * 
	 * @param connection valid connection
	 * @param sql the select statement
	 * @param params parameters
	 * @return the list of values
	 */
	public static <T> List<T> selectSimpleValueList(Connection connection, String sql, Object... params) {
		List<T> result = new ArrayList<T>();
		
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			// The cast is unchecked; a wrong T shows up as a ClassCastException only where the
			// caller uses an element.
			while(rs.next())
				result.add((T) rs.getObject(1));
		} catch (SQLException e) {
			// Errors are logged and swallowed; the rows read so far are returned.
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(sc);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Selects any values from any column of a select sql statement.
	 * 
	 * @param connectionPool the connection pool
	 * @param sql the select statement
	 * @param params parameters
	 * @return the list of values
	 */
	public static <T> List<T> selectSimpleValueList(ConnectionPool connectionPool, String sql, Object... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValueList(connection, sql, params);
		}
		finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	
	
	/**
	 * Called once per row with the cursor on that row; it must not move the cursor.
	 */
	public interface ObjectCreator<T> {
		T create(ResultSet rs) throws SQLException;
	}
	
	/** 
	 * 
	 * The standard integer creator reads the first column
	 * 
	 */
	public static class IntegerCreator implements ObjectCreator<Integer> {
		
		private final int index; 
		
		public IntegerCreator() {
			this(1);
		}
		public IntegerCreator(int index) {
			this.index = index;
		}
		
		@Override
		public Integer create(ResultSet rs) throws SQLException {
			// getInt yields 0 for SQL NULL.
			return rs.getInt(index);
		}
		
	}
	
	public static class InputStreamCreator implements ObjectCreator<InputStream> {
		
		private final int index; 
		
		public InputStreamCreator() {
			this(1);
		}
		public InputStreamCreator(int index) {
			this.index = index;
		}
		
		@Override
		public InputStream create(ResultSet rs) throws SQLException {
			// The one-argument form always throws. createObject calls the two-argument form, which
			// needs the container to hand over.
			throw new NotImplementedException();
		}
		
		public InputStream create(ResultSet rs, StatementContainer sc) throws SQLException {
			InputStream inStream = rs.getBinaryStream(index);
			return new DatabaseInputStream(inStream, sc); // closing the stream also closes the statement container
		}
		
	}
	
	/**
	 * Errors are logged and swallowed, returning the objects built so far.
	 */
	public static <T> List<T> selectObjectList(Connection connection, ObjectCreator<T> creator, String sql, Object... params) {
		List<T> result = new ArrayList<T>();
		
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			while(rs.next())
				result.add(creator.create(rs));
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(sc);
		}
				
		return result;
	}
	
	public static <T> List<T> selectObjectList(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectObjectList(connection, creator, sql, params);
		}
		finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	/**
	 * The private overload closes the container unless it returns a DatabaseInputStream; that
	 * stream then owns the container.
	 */
	public static <T> T selectObject(Connection connection, ObjectCreator<T> creator, String sql, Object... params) {
		StatementContainer sc = new StatementContainer(connection);
		return selectObject(sc, creator, sql, params);
	}
	
	public static <T> T selectObject(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object... params) {
		StatementContainer sc = createContainerWithErrorLogging(connectionPool);
		return selectObject(sc, creator, sql, params);
	}
			
	/**
	 * Returns null when there is no row or when an SQLException was logged; only the first row is
	 * used.
	 */
	private static <T> T selectObject(StatementContainer sc, ObjectCreator<T> creator, String sql, Object... params) {
		T result = null;
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			if(rs.next())
				result = createObject(rs, sc, creator);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// a returned database stream keeps the statement open until it is closed
			if (!(result instanceof DatabaseInputStream))
				closeStatement(sc);
		}
		
		return result;
	}
	
	private static <T> T createObject(ResultSet rs, StatementContainer sc, ObjectCreator<T> creator) throws SQLException {
		if (creator instanceof InputStreamCreator)
			return (T) ((InputStreamCreator)creator).create(rs, sc);
		else 
			return creator.create(rs);
	}
	
	/**
	 * 
	 * Creates a sorted key-value map whereas the first column of the SQL source data gets
	 * used as {@link Integer} key and the second column as value object.
	 * 
	 * @param connection database connection
	 * @param sql the sql query string
	 * @param params
	 * @return map of all first and second columns from all rows of the query
	 */
	public static SortedMap<Integer, Object> selectSimpleValueMap(Connection connection, String sql, Object... params) {
		SortedMap<Integer, Object> result = new TreeMap<Integer, Object>();
		
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			
			// Keys are sorted; a repeated key keeps the value of the last row, and a NULL key
			// becomes 0.
			while (rs.next())
				result.put(rs.getInt(1), rs.getObject(2));
			
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(sc);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Creates a sorted key-value map whereas the first column of the SQL source data gets
	 * used as {@link Integer} key and the second column as value object.
	 * 
	 * @param connectionPool the connection pool
	 * @param sql the sql query string
	 * @param params
	 * @return map of all first and second columns from all rows of the query
	 * @see #selectSimpleValueMap(Connection, String, Object...)
	 */
	public static SortedMap<Integer, Object> selectSimpleValueMap(ConnectionPool connectionPool, String sql, Object... params) {
		
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValueMap(connection, sql, params);
		}
		finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	
	public static <T> TwoKeyMap<?, ?, T> selectTwoKeyMap(Connection connection, ObjectCreator<T> valueCreator, String sql, Object... params) {
		return selectTwoKeyMap(connection, null, null, valueCreator, sql, params);
	}
	
	public static <O, P, T> TwoKeyMap<O, P, T> selectTwoKeyMap(Connection connection, ObjectCreator<O> key1Creator, ObjectCreator<P> key2Creator, ObjectCreator<T> valueCreator, String sql, Object... params) {
		
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			TwoKeyMap<O, P, T> result = new TwoKeyMap<O, P, T>();
			
			while(rs.next()) {
				// A given creator reads its own configured column; positions 1, 2 and 3 apply only
				// to null creators. For example, new IntegerCreator() as value creator reads
				// column 1.
				result.put(
						getObject(rs, key1Creator, 1), 
						getObject(rs, key2Creator, 2), 
						getObject(rs, valueCreator, 3));
			}
						
			return result;
		} catch (SQLException e) {
			// Unlike the other select methods, errors here are thrown as DatabaseException, which
			// logs the cause.
			throw new DatabaseException(e);
		} finally {
			closeStatement(sc);
		}
		
	}
	
	private static <T> T getObject(ResultSet rs, ObjectCreator<T> creator, int columnIndex) throws SQLException {
		if (creator != null)
			return creator.create(rs);
		
		return (T) rs.getObject(columnIndex);
		
	}
	
	public static <T> TwoKeyMap<?, ?, T> selectTwoKeyMap(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object... params) {
		return selectTwoKeyMap(connectionPool, null, null, creator, sql, params);
	}
	
	public static <O, P, T> TwoKeyMap<O, P, T> selectTwoKeyMap(ConnectionPool connectionPool, ObjectCreator<O> key1Creator, ObjectCreator<P> key2Creator, ObjectCreator<T> valueCreator, String sql, Object... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectTwoKeyMap(connection, key1Creator, key2Creator, valueCreator, sql, params);
		}
		finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	
	public static IntSet selectIdsAsIntSet(Connection connection, String sqlStr, Object... params) throws SQLException { 
		IntSet ids = new IntArraySet();

		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			// An SQLException propagates from here without logging.
			while(rs.next())
				ids.add(rs.getInt(1));
		} finally {
			closeStatement(sc);
		}
		
		return ids;
	}
	
	public static IntSet selectIdsAsIntSet(ConnectionPool connectionPool, String sqlStr, Object... params) throws SQLException {
		
		Connection conn = null;
		try {
			conn = getConnectionWithErrorLogging(connectionPool);
			return selectIdsAsIntSet(conn, sqlStr, params);
		}
		finally {
			connectionPool.releaseConnection(conn);
		}
	}
	
	
	/**
	 * 
	 * Executes a query and returns the first row as a list of column label 
	 * and value objects.
	 * 
	 * @param connection database connection
	 * @param sqlStr the sql query string
	 * @param params parameters for the internal prepared statement
	 * @return a list of key-value pairs for each column of the first row
	 * @throws SQLException on sql error
	 */
	public static List<ColumnValue> executeQuery(Connection connection, String sqlStr, Object... params) throws SQLException {
		// Closes the statement and returns null when there is no row.
		StatementContainer sc = new StatementContainer(connection);
		return selectFirstRow(sqlStr, sc, params);
	}
	
	/**
	 * 
	 * Executes a query and returns the values of the first row
	 * 
	 * @param pool connection pool
	 * @param sqlStr the sql query string
	 * @param params parameters for the internal prepared statement
	 * @return a list of key-value pairs for each column of the first row
	 * @throws SQLException
	 */
	public static List<ColumnValue> selectFirstRow(ConnectionPool pool, String sqlStr, Object... params) throws SQLException {
		// Unlike createContainerWithErrorLogging, a pool failure surfaces here as an SQLException.
		StatementContainer sc = new StatementContainer(pool);
		return selectFirstRow(sqlStr, sc, params);
	}
	
	/**
	 * 
	 * Executes a query and returns the first row as a list of column label 
	 * and value objects.
	 * 
	 * @param sqlStr the sql query string
	 * @param sc the statement container
	 * @param params parameters for the internal prepared statement
	 * @return a list of key-value pairs for each column of the first row
	 * @throws SQLException
	 */
	private static List<ColumnValue> selectFirstRow(String sqlStr, StatementContainer sc, Object... params) throws SQLException {
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			
			// No row gives null, not an empty list.
			if (!rs.next())
				return null;
			
			return readColumnValues(rs);
		} finally {
			closeStatement(sc);
		}
	}
	
	/**
	 * 
	 * Select the first row. Callers must take care of casting to the column specific
	 * type.
	 * 
	 * @param connection the database connection
	 * @param sqlStr the prepared SQL query string
	 * @param params the parameters for the {@link PreparedStatement}
	 * @return map of all column names and their values of the first row
	 * @throws SQLException on database error
	 */
	public static <T> Map<String, T> selectFirstRow(Connection connection, String sqlStr, Object... params) throws SQLException {
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			
			if (!rs.next())
				return null;
			
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			
			Map<String, T> result = new HashMap<String, T>(columnCount);
			
			for (int i = 1; i <= columnCount; i++) {
				// Keys use column names, not labels, so an alias from AS may not appear; columns
				// sharing a name keep the last value.
				String name = metaData.getColumnName(i);
				T value = (T) rs.getObject(i);
				result.put(name, value);
			}
			
			return result;
		} finally {
			closeStatement(sc);
		}
	}
	
	/**
	 * 
	 * Executes a query and returns a list of column label and value objects
	 * for every row.
	 * 
	 * @param pool connection pool
	 * @param sqlStr the sql query string
	 * @param params parameters for the internal prepared statement
	 * @return a list of key-value pairs for each column of all rows
	 * @throws SQLException
	 */
	public static List<List<ColumnValue>> selectAllRows(ConnectionPool pool, String sqlStr, Object... params) throws SQLException {
		StatementContainer sc = new StatementContainer(pool);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			
			// Every row is held in memory before the statement closes.
			List<List<ColumnValue>> result = new ArrayList<>();
			while (rs.next()) {
				List<ColumnValue> row = readColumnValues(rs);
				result.add(row);
			}
			
			return result;
		} finally {
			closeStatement(sc);
		}
	}
	
	/**
	 * 
	 * Creates and executes a pre-configured {@link PreparedStatement}, or a plain
	 * {@link Statement} if there are no parameters
	 * 
	 * @return the result of the executed query
	 * @throws SQLException on database problems
	 */
	private static ResultSet prepareAndExecuteQuery(StatementContainer sc, String sqlStr, Object... params) throws SQLException  {
		if (params.length > 0) {
			PreparedStatement ps = sc.prepareStatement(sqlStr);
			setParameters(ps, params);
			return ps.executeQuery();
		}
		else {
			Statement statement = sc.createStatement();
			return statement.executeQuery(sqlStr);
		}
	}
	
	/**
	 * 
	 * Sets the parameters at a {@link PreparedStatement}
	 * 
	 * @param ps the {@link PreparedStatement}
	 * @param params the object parameters
	 */
	private static void setParameters(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			final Object parameter = params[i];
			// Parameter contains a typed null value. Set null with type information
			if (parameter instanceof TypedNull) {
				// JDBC parameter indexes start at 1, so params[0] binds the first '?'.
				ps.setNull(i + 1, ((TypedNull)parameter).getSqlType());
			}
			// All other parameters get set directly
			else
				ps.setObject(i + 1, parameter);
		}
	}
	
	/**
	 * 
	 * Returns a list of key-value pairs for a single row
	 * 
	 * @param rs a result set with a current position of a row
	 * @return a list of key-value pairs for each column of the row
	 * @throws SQLException
	 */
	private static List<ColumnValue> readColumnValues(ResultSet rs) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		List<ColumnValue> result = new ArrayList<>(columnCount);
		
		for (int i = 1; i <= columnCount; i++) {
			// Labels keep SQL aliases; duplicate labels stay as separate entries in column order.
			ColumnValue value = new ColumnValue(
					metaData.getColumnLabel(i), 
					rs.getObject(i));
			result.add(value);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Closes a statement container after finishing reading the results or executing 
	 * the queries.
	 * 
	 * @param sc the statement container to close, may be <code>null</code>
	 */
	static void closeStatement(StatementContainer sc) {
		// Tolerates null so finally blocks can call it whatever was created.
		if(sc != null)
			sc.close();
	}
	
	/**
	 * 
	 * Closes a statement after finishing reading the results or executing the 
	 * queries. Errors on closing are logged.
	 * 
	 * @param statement the statement to close, may be <code>null</code>
	 */
	public static void closeStatement(Statement statement) {
		if(statement != null) {
			// Throwable is caught and logged, so a failing close in a finally block does not
			// replace the exception already thrown.
			try {
				statement.close();
			} catch(Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	

}
