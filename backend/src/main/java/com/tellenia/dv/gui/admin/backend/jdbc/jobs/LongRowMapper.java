/*
 * Maps a row to the Long value of the column named at construction. ResultSet.getLong gives 0 for
 * SQL NULL, so NULL and 0 look the same.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class LongRowMapper implements IRowMapper<Long>{
	private String columnName;
	
	public LongRowMapper(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Long processRow(ResultSet rs)
			throws SQLException {
		return rs.getLong(columnName);
	}
}
