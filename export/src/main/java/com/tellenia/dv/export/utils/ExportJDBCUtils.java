package com.tellenia.dv.export.utils;

import com.tellenia.dv.export.attr.Attr;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL literals for the written statements and the row reading the exporters share.
 */
public class ExportJDBCUtils {

	/**
	 * Written unquoted, so it differs from the string 'NULL' that toSqlString gives for the text
	 * NULL.
	 */
	private static final String SQL_NULL = "NULL";
	/**
	 * The form the server reports its build date in, e.g. 2023-05-04T10:15:00+0200.
	 */
	private static final String SERVER_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String BUILD_DATE_MISSING = "BUILD_DATE_MISSING";
	/**
	 * Commas inside an attribute value are stored as this text.
	 */
	private static final String ESCAPED_COMMA = "u002C";

	/**
	 * Quotes a value as a SQL string literal, doubling single quotes: O'Brien becomes 'O''Brien'.
	 * Null becomes the bare keyword NULL.
	 */
	public static String toSqlString(String value) {
		return value == null ? SQL_NULL : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Uses Timestamp.toString, the form yyyy-mm-dd hh:mm:ss.fffffffff.
	 */
	public static String toSqlString(Timestamp value) {
		// Timestamp.valueOf("2024-01-02 03:04:05") is written as '2024-01-02 03:04:05.0'; the
		// fraction is always present.
		return value == null ? SQL_NULL : toSqlString(value.toString());
	}

	/**
	 * Writes a value that is not a string (a number or boolean read as text) without quotes.
	 */
	public static String toSqlVal(String value) {
		// The text is inserted with no escaping, so it must already be a valid literal such as
		// true or 2.
		return value == null ? SQL_NULL : value;
	}

	/**
	 * Runs the query and hands each row to the processor.
	 */
	public static void executeQuery(Connection conn, String sql, IRowProcessor processor) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			processRows(st, processor);
		}
	}

	/**
	 * Runs a query that takes one string parameter and hands each row to the processor.
	 */
	public static void executeQuery(Connection conn, String sql, String param, IRowProcessor processor) throws SQLException {
		// The sql must hold exactly one ? placeholder.
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, param);
			processRows(st, processor);
		}
	}

	private static void processRows(PreparedStatement st, IRowProcessor processor) throws SQLException {
		// Try-with-resources closes the result set here and the statement in the caller, even when
		// the processor throws.
		try (ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				processor.processRow(rs);
			}
		}
	}

	/**
	 * The column's values in row order.
	 */
	public static List<String> listQueryStringRows(Connection conn, String sql, String column) throws SQLException {
		List<String> rows = new ArrayList<>();
		executeQuery(conn, sql, rs -> rows.add(rs.getString(column)));
		return rows;
	}

	/**
	 * The column's values in row order; SQL NULL reads as 0.
	 */
	public static List<Long> listQueryLongRows(Connection conn, String sql, String column) throws SQLException {
		List<Long> rows = new ArrayList<>();
		// getLong reads SQL NULL as 0, so a NULL and a real 0 cannot be told apart.
		executeQuery(conn, sql, rs -> rows.add(rs.getLong(column)));
		return rows;
	}

	public static void safeClose(Statement st) {
		if (st != null) {
			try {
				// A failure on close is dropped.
				st.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Reads the whole CLOB; null stays null.
	 */
	public static String readClobAsString(Clob data) throws SQLException {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try (Reader reader = data.getCharacterStream()) {
			char[] buffer = new char[8192];
			for (int n; (n = reader.read(buffer)) != -1;) {
				sb.append(buffer, 0, n);
			}
		} catch (IOException e) {
			// IO failures are rethrown as SQLException, so callers handle a single exception type.
			throw new SQLException(e);
		}
		return sb.toString();
	}

	/**
	 * Reduces the server's build timestamp to its yyyy-MM-dd part; a missing or unreadable value
	 * gives BUILD_DATE_MISSING, which the header leaves out.
	 */
	public static String parseServerBuildDate(String buildDate) {
		try {
			// Fresh formatters per call mean no SimpleDateFormat instance is shared between
			// threads. The date is formatted in the JVM's default time zone, so
			// "2023-05-04T00:30:00+0200" gives 2023-05-03 where that zone is UTC. A null or empty
			// input throws and lands in the catch.
			return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(SERVER_BUILD_DATE_FORMAT).parse(buildDate));
		} catch (Exception e) {
			return BUILD_DATE_MISSING;
		}
	}

	/**
	 * Splits a resource's attributes column, "key=value,key2=value2" with commas in values
	 * stored as u002C, into one Attr per entry in column order. An entry without a single "="
	 * gets an empty value.
	 */
	public static List<Attr> convert(String resourceName, String attrs) {
		List<Attr> res = new ArrayList<>();
		if (attrs == null || attrs.isEmpty()) {
			return res;
		}
		// split drops trailing empty entries, so "a=1," yields one Attr. An empty entry in the
		// middle gives an Attr with an empty name.
		for (String entry : attrs.split(",")) {
			String[] values = entry.split("=");
			// Only the value is unescaped; a u002C in the key stays as written.
			String val = values.length == 2 ? values[1].replace(ESCAPED_COMMA, ",") : "";
			res.add(new Attr(resourceName, values[0], val));
		}
		return res;
	}
}
