/*
 * Turns each row of the optimizations query into typed values and hands them to a subclass's
 * abstract processRow, so subclasses never read the ResultSet. The ResultSet overload reads the
 * columns by name and converts uuid and Type to UUID and enum values. getState converts the five
 * state columns. It then calls the abstract overload once. The columns it reads include
 * matTablesCount, Running and newIndexes, which JobsApi.getOptimizations derives with its joins.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization.MaterializationType;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization.State;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public abstract class OptimizationsRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		long optId = rs.getLong("ID");
		// UUID.fromString throws NullPointerException on a NULL uuid and IllegalArgumentException
		// on a malformed one, and either ends processing of the row.
		UUID optUuid = UUID.fromString(rs.getString("uuid"));
		// The Type text is upper-cased before valueOf, so a stored value in any letter case
		// matches the constant with that upper-case name. An unknown name throws
		// IllegalArgumentException.
		MaterializationType matType = Optimization.MaterializationType.valueOf(rs.getString("Type").toUpperCase());
		String matchDescriptor = rs.getString("MatchDescriptor");
		boolean enabled = rs.getBoolean("Enabled");
		//Materialization
		String matTablePrefix = rs.getString("matTablePrefix");
		// matTablesCount is NULL when the optimization has no materialized tables, and getLong
		// turns that into 0.
		long matTablesCount = rs.getLong("matTablesCount");
		long freq = rs.getLong("Freq");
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
		// The lastMaterialized column is what subclasses receive as lastReplication.
		Date lastReplication = rs.getTimestamp("lastMaterialized");
		boolean running = rs.getBoolean("Running");
		// newIndexes is NULL when no NEW recommended index exists, and getBoolean reads that as
		// false.
		boolean newIndexes = rs.getBoolean("newIndexes");
		String allowIndexCreationByType = rs.getString("allowIndexCreationByType");
		String allowIndexCreationByStatus = rs.getString("allowIndexCreationByStatus");
		
		processRow(optId, optUuid, matchDescriptor, matType, matTablePrefix, matTablesCount, freq, enabled, lastUsed, 
				sourceState, dwhState, 
				lastReplicationState, nextSelectState, nextReplicationState,
				lastReplicationStateComment, sourceStateComment, dwhStateComment, lastReplication,
				running, allowIndexCreationByType, allowIndexCreationByStatus, newIndexes);
	}
	
	/**
	 * Converts a state column: NULL becomes ERROR, and any other text is upper-cased and must name
	 * a State constant, or valueOf throws IllegalArgumentException.
	 */
	private State getState(String stateString) {
		if(stateString==null) {
			return State.ERROR;
		}
		return Optimization.State.valueOf(stateString.toUpperCase());
	}
	
	/**
	 * Subclasses receive the values in this order, which differs from the read order above:
	 * matchDescriptor comes before matType, and enabled comes after freq.
	 */
	public abstract void processRow(long optId, UUID optUuid, String matchDescriptor, MaterializationType matType,
			String matTablePrefix, long matTablesCount, long freq, boolean enabled, Timestamp lastUsed, 
			State sourceState, State dwhState,
			State lastReplicationState, State nextSelectState, State nextReplicationState,
			String lastReplicationStateComment, String sourceStateComment, String dwhStateComment, Date lastReplication,
			boolean running, String allowIndexCreationByType, String allowIndexCreationByStatus, boolean newIndexes);
}
