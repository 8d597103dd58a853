package com.tellenia.dv.gui.admin.backend.Queries;

import java.sql.SQLException;

/**
 * Source of JDBC sessions; the caller must call release() on each session it gets.
 */
public interface IJdbcSessionProvider {
	/**
	 * It is responsibility of a caller to release () session after use.
	 */
	JdbcSession getSession() throws SQLException;
}
