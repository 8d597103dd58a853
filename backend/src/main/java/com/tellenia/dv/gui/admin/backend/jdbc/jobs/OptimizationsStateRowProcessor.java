/*
 * Reads a subset of an optimization row and passes it to a subclass's abstract processRow:
 * enablement, table count, last use, states and their comments, last materialization, running and
 * index flags. It uses the same column names as OptimizationsRowProcessor but skips uuid, Type,
 * MatchDescriptor, matTablePrefix and Freq. Those columns therefore need not be present or
 * parseable.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization.State;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public abstract class OptimizationsStateRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		long optId = rs.getLong("ID");
		boolean enabled = rs.getBoolean("Enabled");
		// A NULL count reads as 0 here, just as NULL Running and newIndexes read as false below.
		long matTablesCount = rs.getLong("matTablesCount");
		Timestamp lastUsed = rs.getTimestamp("lastUsed");
		State sourceState = getState(rs.getString("sourceState"));
		State dwhState = getState(rs.getString("dwhState"));
		//Replication
		State lastReplicationState = getState(rs.getString("lastReplicationState"));
		State nextSelectState = getState(rs.getString("nextSelectState"));
		State nextReplicationState = getState(rs.getString("nextReplicationState"));
		String lastReplicationStateComment = rs.getString("lastReplicationStateComment");
		String sourceStateComment = rs.getString("sourceStateComment");
		String dwhStateComment = rs.getString("dwhStateComment");
		Date lastReplication = rs.getTimestamp("lastMaterialized");
		boolean running = rs.getBoolean("Running");
		boolean newIndexes = rs.getBoolean("newIndexes");
		String allowIndexCreationByType = rs.getString("allowIndexCreationByType");
		String allowIndexCreationByStatus = rs.getString("allowIndexCreationByStatus");
		
		processRow(optId, matTablesCount, enabled, lastUsed, 
				sourceState, dwhState, 
				lastReplicationState, nextSelectState, nextReplicationState,
				lastReplicationStateComment, sourceStateComment, dwhStateComment, lastReplication,
				running, allowIndexCreationByType, allowIndexCreationByStatus, newIndexes);
	}
	
	/**
	 * Same rule as in OptimizationsRowProcessor: NULL gives ERROR, and other text is upper-cased
	 * and passed to valueOf, which throws on an unknown name.
	 */
	private State getState(String stateString) {
		if(stateString==null) {
			return State.ERROR;
		}
		return Optimization.State.valueOf(stateString.toUpperCase());
	}
	
	/**
	 * The parameter order differs from the read order: matTablesCount comes before enabled.
	 */
	public abstract void processRow(long optId, long matTablesCount, boolean enabled, Timestamp lastUsed, 
			State sourceState, State dwhState,
			State lastReplicationState, State nextSelectState, State nextReplicationState,
			String lastReplicationStateComment, String sourceStateComment, String dwhStateComment, Date lastReplication,
			boolean running, String allowIndexCreationByType, String allowIndexCreationByStatus, boolean newIndexes);
}
