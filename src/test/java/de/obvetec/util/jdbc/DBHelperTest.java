/*
 * Runs DBHelper's query and update helpers against a newly created in-memory H2 database per test,
 * called once with a Connection and once with a ConnectionPool. The test's own connection and each
 * pool connection are wrapped in a dynamic proxy that records every Statement created on them, and
 * assertAllClosedAndGivenBack then checks that every recorded statement is closed and that the
 * pool got back as many connections as it handed out. The tests cover result shapes, typed nulls,
 * blob streams that keep their statement open until closed, and which helpers rethrow SQL errors
 * and which turn them into empty or null results.
 */
package de.obvetec.util.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import de.obvetec.util.TwoKeyMap;
import de.obvetec.util.jdbc.DBHelper.ColumnValue;
import de.obvetec.util.jdbc.DBHelper.IntegerCreator;
import de.obvetec.util.jdbc.DBHelper.InputStreamCreator;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBHelperTest {

	/**
	 * Appended to the database URL so that each test works on its own newly created database and
	 * table t rather than on one left from an earlier test.
	 */
	private static int dbCount;
	private String url;
	private Connection conn;
	/**
	 * Every Statement created on any recording connection, in creation order; the blob test looks
	 * at the last one.
	 */
	private final List<Statement> statements = new ArrayList<>();
	/**
	 * Connections given back to the pool, in order; a null is recorded too when it is passed back.
	 */
	private final List<Connection> released = new ArrayList<>();
	/**
	 * Number of getConnection calls, compared against released.size() to find connections that
	 * were never given back.
	 */
	private int handedOut;

	/** Hands out fresh connections to the test's database that record the statements made on them. */
	private final ConnectionPool pool = new ConnectionPool() {
		// Each call opens a new connection to the same URL, so pool connections see the table that
		// setUp created through conn.
		public Connection getConnection() throws SQLException {
			handedOut++;
			return recording(DriverManager.getConnection(url));
		}
		public void releaseConnection(Connection c) {
			released.add(c);
			// Release really closes the connection; a failing close becomes an unchecked exception
			// because this override declares no checked one.
			try { c.close(); } catch (SQLException e) { throw new IllegalStateException(e); }
		}
	};

	private Connection recording(Connection real) {
		// Forwards each call to the real connection and records any Statement it returns, which
		// covers every method that returns one; unwrapping InvocationTargetException lets callers
		// see the driver's own SQLException instead of the reflection wrapper.
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
			try {
				Object r = m.invoke(real, a);
				if (r instanceof Statement)
					statements.add((Statement) r);
				return r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@BeforeEach
	void setUp() throws SQLException {
		// Pre-increment gives dbhelper1 to the first test, dbhelper2 to the next, and so on.
		url = "jdbc:h2:mem:dbhelper" + (++dbCount);
		conn = recording(DriverManager.getConnection(url));
		DBHelper.executeSQL(conn, "create table t(id int, name varchar(20), k int, data blob)");
	}

	@AfterEach
	void tearDown() throws SQLException {
		conn.close();
	}

	/** Every statement made is closed and every connection handed out was given back. */
	private void assertAllClosedAndGivenBack() throws SQLException {
		for (Statement s : statements)
			assertTrue(s.isClosed());
		assertEquals(handedOut, released.size());
	}

	@Test
	void job31_helpersByConnectionAndByPool() throws Exception {
		assertEquals(1, DBHelper.executeSQL(conn, "insert into t values(?,?,?,?)", 1, "a", 10, new byte[] {1, 2}));
		// A null argument is bound for the blob column, so row 2 has no data.
		assertEquals(1, DBHelper.executeSQL(pool, "insert into t values(?,?,?,?)", 2, "b", 20, null));
		// Both rows match, so the update count is 2; k becomes 11 for row 1 and 21 for row 2.
		assertEquals(2, DBHelper.executeSQL(pool, "update t set k = k + 1"));

		assertEquals("b", DBHelper.selectSimpleValue(pool, "select name from t where id = ?", 2));
		assertEquals(List.of(1, 2), DBHelper.selectSimpleValueList(conn, "select id from t order by id"));
		assertEquals(Map.of(1, "a", 2, "b"), DBHelper.selectSimpleValueMap(pool, "select id, name from t"));
		// IntegerCreator(3) reads the third column, k, giving the values 11 and 21 after the
		// update.
		assertEquals(List.of(11, 21), DBHelper.selectObjectList(pool, new IntegerCreator(3), "select * from t order by id"));
		assertEquals(21, DBHelper.selectObject(conn, new IntegerCreator(), "select k from t where id = ?", 2));
		// With no value creator given, the first two columns form the keys and the third is the
		// value, so key (1, "a") maps to k = 11.
		TwoKeyMap<?, ?, Object> byIdAndName = DBHelper.selectTwoKeyMap(pool, null, "select id, name, k from t");
		assertEquals(11, ((TwoKeyMap<Integer, String, Object>) byIdAndName).get(1, "a"));
		assertEquals(2, DBHelper.selectIdsAsIntSet(pool, "select id from t where k > ?", 0).size());
		List<ColumnValue> row = DBHelper.executeQuery(conn, "select id, name from t where id = ?", 2);
		// H2 folds unquoted identifiers to upper case, so the label of column name is "NAME".
		assertEquals("NAME", row.get(1).getLabel());
		assertEquals("b", row.get(1).getValue());
		assertEquals(2, DBHelper.selectFirstRow(pool, "select id from t where name = ?", "b").get(0).getValue());
		assertEquals(2, DBHelper.selectAllRows(pool, "select * from t").size());

		// Nine of the calls above went through the pool; those on conn do not count.
		assertEquals(9, handedOut);
		assertAllClosedAndGivenBack();
	}

	@Test
	void blobStreamKeepsItsStatementOpenUntilClosed() throws Exception {
		DBHelper.executeSQL(conn, "insert into t(id, data) values(?, ?)", 1, new byte[] {7, 8, 9});

		// InputStreamCreator(4) reads the fourth column, data, as a stream.
		InputStream in = DBHelper.selectObject(pool, new InputStreamCreator(4), "select * from t where id = ?", 1);
		assertInstanceOf(DatabaseInputStream.class, in);
		// While the stream is open its pool connection has not been released and the statement it
		// reads from stays open.
		assertEquals(1, handedOut);
		assertTrue(released.isEmpty());
		assertFalse(statements.get(statements.size() - 1).isClosed());
		assertArrayEquals(new byte[] {7, 8, 9}, in.readAllBytes());
		// Closing the stream is what closes the statement and gives the connection back to the
		// pool.
		in.close();
		assertAllClosedAndGivenBack();

		// no row: no stream, and the statement and connection are let go at once
		assertNull(DBHelper.selectObject(pool, new InputStreamCreator(), "select data from t where id = ?", 2));
		assertAllClosedAndGivenBack();

		// a stream built on a statement, its connection and pool closes and gives back both
		Connection c = pool.getConnection();
		Statement s = c.createStatement();
		new DatabaseInputStream(InputStream.nullInputStream(), s, c, pool).close();
		assertTrue(s.isClosed());
		assertSame(c, released.get(released.size() - 1));
	}

	@Test
	void typedNullsAndRowShapes() throws Exception {
		assertEquals("x", DBHelper.typedIfNull("x", Types.VARCHAR));
		// a typed null is bound as an SQL NULL of its type
		DBHelper.executeSQL(conn, "insert into t(id, k) values(?, ?)", DBHelper.typedIfNull(null, Types.INTEGER), 5);
		DBHelper.executeSQL(conn, "insert into t(id, k) values(?, ?)", 3, DBHelper.typedIfNull(null, Types.INTEGER));
		// The rows are now (null, 5), (3, null) and (3, 6); below, ordering by k nulls first makes
		// key 3 map first to null and then to 6, so the last row wins, and the null id becomes key
		// 0, giving "{0=5, 3=6}".
		DBHelper.executeSQL(conn, "insert into t(id, k) values(3, 6)");
		// The only row with k = 5 has a null id, which IntegerCreator reads as 0.
		assertEquals(0, DBHelper.selectObject(conn, new IntegerCreator(), "select id from t where k = 5"));

		// a query run through executeSQL has no update count
		assertEquals(-1, DBHelper.executeSQL(conn, "select * from t"));
		assertNull(DBHelper.selectSimpleValue(conn, "select k from t where id = 99"));
		assertNull(DBHelper.executeQuery(conn, "select k from t where id = 99"));
		assertNull(DBHelper.selectFirstRow(conn, "select k from t where id = 99"));

		// null key becomes 0, sorted keys, a repeated key keeps the last row's value
		assertEquals("{0=5, 3=6}", DBHelper.selectSimpleValueMap(conn, "select id, k from t order by k nulls first").toString());

		// executeQuery keeps the alias as label, selectFirstRow keys by column name
		assertEquals("X", DBHelper.executeQuery(conn, "select k as x from t where k = 6").get(0).getLabel());
		// Unlike executeQuery, selectFirstRow keys the row by the column name K and ignores the
		// alias X.
		Map<String, Object> first = DBHelper.selectFirstRow(conn, "select k as x from t where k = 6");
		assertEquals(Map.of("K", 6), first);

		// a given value creator reads its own column, not the third
		TwoKeyMap<?, ?, Integer> byIdAndK = DBHelper.selectTwoKeyMap(conn, new IntegerCreator(1), "select id, k from t where k = ?", 6);
		// The keys come from id 3 and k 6, while IntegerCreator(1) makes id, 3, the value.
		assertEquals(3, ((TwoKeyMap<Integer, Integer, Integer>) byIdAndK).get(3, 6));
		assertAllClosedAndGivenBack();
	}

	@Test
	void sqlErrorsAreRethrownOrSwallowedAsEachMethodSays() throws Exception {
		// Column nope does not exist, so every helper gets an SQL error for this query.
		String bad = "select nope from t where id = ?";
		assertThrows(SQLException.class, () -> DBHelper.executeSQL(conn, "insert into nope values(1)"));
		assertThrows(SQLException.class, () -> DBHelper.executeSQL(pool, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.selectSimpleValue(pool, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.selectIdsAsIntSet(pool, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.executeQuery(conn, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.selectFirstRow(pool, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.selectFirstRow(conn, bad, 1));
		assertThrows(SQLException.class, () -> DBHelper.selectAllRows(pool, bad, 1));
		// selectTwoKeyMap reports the SQL error as a DatabaseException holding the SQLException as
		// its cause.
		DatabaseException e = assertThrows(DatabaseException.class, () -> DBHelper.selectTwoKeyMap(pool, null, bad, 1));
		assertInstanceOf(SQLException.class, e.getCause());

		// These four helpers swallow the error and return an empty collection or null instead.
		assertTrue(DBHelper.selectSimpleValueList(pool, bad, 1).isEmpty());
		assertTrue(DBHelper.selectSimpleValueMap(pool, bad, 1).isEmpty());
		assertTrue(DBHelper.selectObjectList(pool, new IntegerCreator(), bad, 1).isEmpty());
		assertNull(DBHelper.selectObject(pool, new InputStreamCreator(), bad, 1));
		// Each of the ten pool-based calls above took a connection, and despite the errors each
		// was given back and each statement closed.
		assertEquals(10, handedOut);
		assertAllClosedAndGivenBack();

		// a failing close is logged, not thrown
		Statement failing = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
				(p, m, a) -> { throw new SQLException("close failed"); });
		// The proxy throws on any method, close included; closeStatement must absorb that.
		assertDoesNotThrow(() -> DBHelper.closeStatement(failing));
	}

	@Test
	void poolThatCannotHandOutAConnection() {
		List<Connection> back = new ArrayList<>();
		// A pool whose getConnection always fails.
		ConnectionPool empty = new ConnectionPool() {
			public Connection getConnection() throws SQLException { throw new SQLException("pool empty"); }
			public void releaseConnection(Connection c) { back.add(c); }
		};
		// executeSQL reports the failure as ConnectionPoolException, yet still calls
		// releaseConnection once, with the null it never got.
		assertThrows(ConnectionPoolException.class, () -> DBHelper.executeSQL(empty, "select 1"));
		assertEquals(1, back.size());
		assertNull(back.get(0));
		assertThrows(ConnectionPoolException.class, () -> DBHelper.selectObject(empty, new IntegerCreator(), "select 1"));
		// selectFirstRow and selectAllRows are expected to surface the same failure as an
		// SQLException.
		assertThrows(SQLException.class, () -> DBHelper.selectFirstRow(empty, "select 1"));
		assertThrows(SQLException.class, () -> DBHelper.selectAllRows(empty, "select 1"));
	}
}
