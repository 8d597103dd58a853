/*
 * Runs an arbitrary query through the base pager and returns each row as a list of strings, one
 * per column, for results whose shape is not known in advance. Column names and count are read
 * once from the result set metadata, after the base constructor has produced rs.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GenericPageableResult extends PageableResult<List<String>> {
	/**
	 * Limit handed to JDBCUtils.getStringValue for every cell that readRow reads.
	 */
	private static final int MAX_CLOB_FETCH_SIZE = 32768;
	
	private List<String> columnTitiles = new ArrayList<String>();
	private int columnCount;

	public GenericPageableResult(JdbcSession session, String sql, int pageSize)
			throws SQLException {
		super(session, sql, pageSize);
		
		//column names
		if (rs != null) {
			// When rs is null, columnCount is 0 and readRow returns empty lists.
			ResultSetMetaData meta = rs.getMetaData();
			columnCount = meta.getColumnCount();
			for (int i = 1; i <= columnCount; i++)
				columnTitiles.add(meta.getColumnName(i));
		} else
			columnCount = 0;
	}	

	public List<String> getColumnTitiles() {
		return columnTitiles;
	}

	@Override
	protected List<String> readRow(ResultSet rs) throws SQLException {
		List<String> line = new ArrayList<String>();
		for (int i = 1; i <= columnCount; i++)
			line.add(JDBCUtils.getStringValue(rs, i, MAX_CLOB_FETCH_SIZE));
		return line;
	}

	public ResultSet getResultSet() {
		return rs;
	}

}
