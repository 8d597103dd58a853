/*
 * Pulls recOptId, symbol and type from an optimization-symbol row and passes them to a subclass's
 * abstract processRow, so the subclass never reads the ResultSet.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class RecOptSymbolsRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		
		long optimizationId = rs.getLong("recOptId");
		String symbol = rs.getString("symbol");
		String type = rs.getString("type");
		
		processRow(optimizationId, symbol, type);
	}
	
	public abstract void processRow(long optimizationId, String symbol, String type);
}
