/*
 * Captures one row of a job query as an immutable value object, reading every column in the
 * constructor from the row the ResultSet currently points at. The sync type passed in picks which
 * script column is read and is kept for callers. The last execution failure reason is always an
 * empty string rather than a stored value.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DvSyncJobInfo {

	private final String jobName;
	private final String type;
	private final String description;
    private final int parallelRunsAllowed;
    private final int retryCounter;
    private final int retryDelay;
    private final boolean deletable; // not read from the result set, so the value is fixed
    private final boolean incremental;
    private final boolean deleteOldData;
    private final String newRowCheckExp;
    private final String identityExpression;
    private final boolean gatherNativeStats;
    private final String sqlScript;
    private final boolean running;
    private final boolean queued;
    private final String lastExecutionFailureReason;
	private final String lastExecutionStatus;
	/**
	 * Declared as Boolean but filled from getBoolean, so it is never null; a SQL NULL reads as
	 * false.
	 */
	private final Boolean matchDescriptorExists;
	private final int runTimeOut;
	private final Job.DVSyncType dvSyncType;

    /**
     * The caller must already have moved rs onto a row, and each named column must be present in
     * the result, otherwise the getter throws SQLException. Numeric and boolean columns holding
     * SQL NULL read as 0 or false.
     */
    public DvSyncJobInfo(ResultSet rs, Job.DVSyncType dvSyncType) throws SQLException{
    	type = rs.getString("job_type");
    	description = rs.getString("description");
    	parallelRunsAllowed = rs.getInt("parallel_runs_allowed");
    	retryCounter = rs.getInt("retry_counter");
    	retryDelay = rs.getInt("retry_delay");
    	deletable = false;
    	incremental = rs.getBoolean("incremental");
    	deleteOldData = rs.getBoolean("delete_old_data");
    	newRowCheckExp = rs.getString("new_row_check_expression");
    	identityExpression = rs.getString("identity_expression");
    	gatherNativeStats = rs.getBoolean("gather_native_statistics");
    	// readScript receives the type as an argument because this.dvSyncType is only assigned at
    	// the end of the constructor.
    	sqlScript = readScript(rs, dvSyncType);
    	running =  rs.getBoolean("running");   
    	queued =  rs.getBoolean("inQueue");   	
    	// Not read from the result set, so every instance reports an empty failure reason.
    	lastExecutionFailureReason = "";
    	jobName = rs.getString("job_name");
    	// Taken as stored; a SQL NULL in this column gives null here and for the other string
    	// columns.
    	lastExecutionStatus = rs.getString("last_execution_status");
    	matchDescriptorExists = rs.getBoolean("match_descriptor_exists");
      runTimeOut = rs.getInt("runTimeout");
      this.dvSyncType = dvSyncType;
    }
    
    /**
     * Reads Clob-based script data according to <i>rs</i> and <i>type</i> 
     * @param rs -  db access rs, with initialized Clob
     * @param type - clob choice semantic
     * @return String representation of Clob
     * @throws SQLException
     */
    private String readScript(ResultSet rs, Job.DVSyncType type) throws SQLException {
    	// Only CHANGED reads script_new; every other value, null included, reads script.
    	String scriptCol = type != Job.DVSyncType.CHANGED ? "script" : "script_new";
    	return JDBCUtils.readClobAsString(rs.getClob(scriptCol));
    }
    
	public String getJobName() {
		return jobName;
	}
	public String getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	public int getParallelRunsAllowed() {
		return parallelRunsAllowed;
	}
	public int getRetryCounter() {
		return retryCounter;
	}
	public int getRetryDelay() {
		return retryDelay;
	}
	public boolean isDeletable() {
		return deletable;
	}
	public boolean isIncremental() {
		return incremental;
	}
	public boolean isDeleteOldData() {
		return deleteOldData;
	}
	public String getNewRowCheckExp() {
		return newRowCheckExp;
	}
	public String getIdentityExpression() {
		return identityExpression;
	}
	public boolean isGatherNativeStats() {
		return gatherNativeStats;
	}
	public String getSqlScript() {
		return sqlScript;
	}
	public boolean isRunning() {
		return running;
	}
	public boolean isQueued() {
		return queued;
	}
	public String getLastExecutionFailureReason() {
		return lastExecutionFailureReason;
	}
	public String getLastExecutionStatus() {
		return lastExecutionStatus;
	}
	public Boolean getMatchDescriptorExists() {
		return matchDescriptorExists;
	}
	public int getRunTimeOut() {
		return runTimeOut;
	}

	public Job.DVSyncType getDvSyncType() {
		return dvSyncType;
	}
}
