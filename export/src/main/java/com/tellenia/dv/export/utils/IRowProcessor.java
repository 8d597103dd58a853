/*
 * Callback that receives a JDBC ResultSet to handle one row, and may throw SQLException.
 */
package com.tellenia.dv.export.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IRowProcessor {
	void processRow(ResultSet resultSet) throws SQLException;	
}
