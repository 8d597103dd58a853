/*
 * Wraps one JDBC connection and records every statement created through it, so close can shut them
 * all before the connection itself. The latest statement is kept so another thread can cancel it.
 * release closes only when the session was built with close set to true; otherwise the connection
 * stays open.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JdbcSession {
	private final static int DEFAULT_VALIDATION_TIMEOUT = 10;//seconds
	private final Connection connection;
	private final boolean closeOnRelease;
	/**
	 * Entries are never removed, so the list grows until close.
	 */
	private final List<Statement> statements = new ArrayList<Statement>();
	private Statement lastStatement;

	public JdbcSession(Connection connection, boolean close) {
		this.connection = connection;
		this.closeOnRelease = close;
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		lastStatement = connection
				.createStatement(resultSetType, resultSetConcurrency);
		statements.add(lastStatement);
		return lastStatement;
	}

	public synchronized Statement createStatement() throws SQLException {
		lastStatement = connection.createStatement();
		statements.add(lastStatement);
		return lastStatement;
	}

	public synchronized void cancelLastStatemnt() {
		if (lastStatement != null) {
			try {
				lastStatement.cancel();
			} catch (SQLException e) {
			}
		}
	}

	public void release() {
		if (closeOnRelease) {
			close();
		} 
	}

	public void close() {
		JDBCUtils.safeClose( statements.toArray() );
		JDBCUtils.safeClose(connection);
	}

	public boolean isValid() {
		try {
			// Waits up to ten seconds; a driver error counts as invalid.
			return connection.isValid( DEFAULT_VALIDATION_TIMEOUT );
		} catch (SQLException e) {
			return false;
		}
	}
}
