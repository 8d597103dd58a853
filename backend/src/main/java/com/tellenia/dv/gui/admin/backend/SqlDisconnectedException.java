/*
 * SQLException marking a lost connection, keeping the failing SQLException as its cause.
 */
package com.tellenia.dv.gui.admin.backend;

import java.sql.SQLException;

public class SqlDisconnectedException extends SQLException{

	private static final long serialVersionUID = 1L;

	public SqlDisconnectedException(SQLException e) {
		super("Connection lost", e); //$NON-NLS-1$
    }

}
