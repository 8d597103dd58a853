/*
 * Builds one RecommendedIndex from the eight columns of a recommended-index row. They are passed
 * in the order id, recOptID, parentRecOptID, columnName, type, kind, status, freq. A NULL id
 * column arrives as 0.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class RecIndexRowMapper implements IRowMapper<RecommendedIndex> {
	
	@Override
	public RecommendedIndex processRow(ResultSet rs) throws SQLException {
		return new RecommendedIndex(
				rs.getLong("id"), 
				rs.getLong("recOptID"), 
				rs.getLong("parentRecOptID"),
				rs.getString("columnName"),
				rs.getString("type"),
				rs.getString("kind"),
				rs.getString("status"),
				rs.getLong("freq"));
	}
}
