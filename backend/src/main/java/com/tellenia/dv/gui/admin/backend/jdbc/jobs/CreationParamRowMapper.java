/*
 * Turns the current result-set row into a CreationParam from its id, recOptID, paramKey and
 * paramValue columns; a NULL id or recOptID arrives as 0, because JDBC's getLong returns 0 for SQL
 * NULL.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.Jobs.CreationParam;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CreationParamRowMapper implements IRowMapper<CreationParam> {

	@Override
	public CreationParam processRow(ResultSet rs) throws SQLException {
		return new CreationParam(rs.getLong("id"),
				rs.getLong("recOptID"),
				rs.getString("paramKey"),
				rs.getString("paramValue"));
	}

}
