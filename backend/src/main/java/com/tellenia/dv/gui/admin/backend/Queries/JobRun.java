/*
 * Holds one job execution as fixed values, built from a row by JobRunPageableResult and rendered
 * as an ordered label-to-text map for display. getProperties always puts the common fields first
 * and then adds extra groups chosen by job type. getDuration and the warning helpers derive their
 * values from the stored fields. buildDetails is a static helper used while a row is read; for SQL
 * jobs it puts the job description in front of the command text.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobRun extends DomainBean implements IPropertiesBean {
	
	private final String jobType;
	private final String sqlCommand;
	private final String dataSource;
	private final Long groupId;
	private final Long scheduleId;
	private final Long jobId;
	private final String scheduleUuid;
	private final String jobUuid;
	private final Date startTime;
	/**
	 * Moment execution actually began, as distinct from startTime; null means the job never
	 * executed, which getDuration reports as zero.
	 */
	private final Date startExecTime;
	private final Date endTime;
	private final String status;
	private final String failureReason;
	private final boolean gatherTableCardinalities;
	private final boolean gatherColumnCardinalities;
	private final boolean gatherNetworkStats;
	private final String excludeTables;
	private final boolean incremental;
	private final String newRowCheckExpression;
	private final String identityExpression;
	private final boolean deleteOldData;
	private final String interruptedBy;
	/**
	 * Must not be null, because getWarningsCount and getWarningsMessages dereference it directly.
	 */
	private final List<String> warnings;

	public JobRun(String jobType, String sqlCommand, String dataSource,
			Long groupId, Long scheduleId, Long jobId, String scheduleUuid,
			String jobUuid, Date startTime, Date startExecTime, Date endTime, String status,
			String failureReason, boolean gatherTableCardinalities,
			boolean gatherColumnCardinalities, boolean gatherNetworkStats,
			String excludeTables, boolean incremental,
			String newRowCheckExpression, String identityExpression,
			boolean deleteOldData, String interruptedBy, List<String> warnings) {
		super();
		this.jobType = jobType;
		this.sqlCommand = sqlCommand;
		this.dataSource = dataSource;
		this.groupId = groupId;
		this.scheduleId = scheduleId;
		this.jobId = jobId;
		this.scheduleUuid = scheduleUuid;
		this.jobUuid = jobUuid;
		this.startTime = startTime;
		this.startExecTime = startExecTime;
		this.endTime = endTime;
		this.status = status;
		this.failureReason = failureReason;
		this.gatherTableCardinalities = gatherTableCardinalities;
		this.gatherColumnCardinalities = gatherColumnCardinalities;
		this.gatherNetworkStats = gatherNetworkStats;
		this.excludeTables = excludeTables;
		this.incremental = incremental;
		this.newRowCheckExpression = newRowCheckExpression;
		this.identityExpression = identityExpression;
		this.deleteOldData = deleteOldData;
		this.interruptedBy = interruptedBy;
		this.warnings = warnings;
	}

	public String getDataSource() {
		return dataSource;
	}

	/**
	 * Milliseconds from execution start to end, not from startTime. Returns null while there is no
	 * end time and 0 if the run ended without executing. Example: execution start 1000 and end
	 * 2500 give 1500.
	 */
	public Long getDuration() {
		if (this.endTime == null)
			return null;
		
		// never started executing
		if (this.startExecTime == null)
			return 0L;

		long etm = this.endTime.getTime();
		long stm = this.startExecTime.getTime();
		return etm - stm;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getExcludeTables() {
		return excludeTables;
	}

	/**
	 * Returns the same field as getFailureReason.
	 */
	public String getFailtureReason() {
		return failureReason;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getIdentityExpression() {
		return identityExpression;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getJobType() {
		return jobType;
	}

	public String getNewRowCheckExpression() {
		return newRowCheckExpression;
	}

	public String getSqlCommand() {
		return sqlCommand;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getExecStartTime() {
		return startExecTime;
	}

	public String getStatus() {
		return status;
	}

	public String getInterruptedBy() {
		return interruptedBy;
	}

	public boolean isDeleteOldData() {
		return deleteOldData;
	}

	public boolean isGatherColumnCardinalities() {
		return gatherColumnCardinalities;
	}

	public boolean isGatherNetworkStats() {
		return gatherNetworkStats;
	}

	public boolean isGatherTableCardinalities() {
		return gatherTableCardinalities;
	}

	public boolean isIncremental() {
		return incremental;
	}

	@Override
	public Map<String, String> getProperties() {
		// LinkedHashMap keeps insertion order, so labels display in the order they are put here.
		// Null ids become the text "null" through String.valueOf, null dates and most texts become
		// empty strings, and status and the UUIDs are stored as they are, possibly null.
		Map <String, String> map = new LinkedHashMap<String, String>();
		map.put("Job ID", String.valueOf(jobId));
		map.put("Job UUID", jobUuid);
		map.put("Schedule ID", String.valueOf(scheduleId));
		map.put("Schedule UUID", scheduleUuid);
		map.put("Warnings", getWarningsMessages());
		map.put("Job type", jobType);
		// groupId is shown under this label; JobRunFilter's optimization filters also match the
		// groupId column.
		map.put("Optimization ID", String.valueOf(groupId));
		map.put("Start time", startTime == null ? "" : DateFormatUtil.toExtendedDateTime(startTime));
		map.put("End time", endTime == null ? "" : DateFormatUtil.toExtendedDateTime(endTime));
		map.put("Status", status);
		map.put("Failure reason", failureReason == null ? "" : failureReason);
		map.put("Interrupted by", interruptedBy == null ? "" : interruptedBy);
		map.put("Data source", dataSource == null ? "" : dataSource);
		
		// Case-insensitive dispatch: sql adds only the command, recopt adds the command and
		// replication settings, stat adds the statistics settings, cleanup adds nothing, and any
		// other type gets all three groups. jobType must be non-null here.
		if (jobType.equalsIgnoreCase("sql")) {
			printSqlCommand(map);
		} else if (jobType.equalsIgnoreCase("recopt")) {
			printSqlCommand(map);
			printReplicationParameters(map);
		} else if (jobType.equalsIgnoreCase("stat")) {
			printStatProperties(map);
		} else if (jobType.equalsIgnoreCase("cleanup")) {
			// no extra properties
		} else {
			printSqlCommand(map);
			printReplicationParameters(map);
			printStatProperties(map);
		}

		return map;
	}

	private void printStatProperties(Map<String, String> map) {
		map.put("Gather table cardinalities", gatherTableCardinalities ? "Yes" : "No");
		map.put("Gather column cardinalities", gatherColumnCardinalities ? "Yes" : "No");
		map.put("Gather network stats", gatherNetworkStats ? "Yes" : "No");
		map.put("Excluded tables", excludeTables == null ? "" : excludeTables);
	}

	private void printReplicationParameters(Map<String, String> map) {
		map.put("Incremental job", incremental ? "Yes" : "No");

		// The three settings below appear only for incremental jobs; otherwise the map shows just
		// the No flag.
		if (incremental) {
			map.put("Delete old data", deleteOldData ? "Yes" : "No");
			map.put("New row expression", newRowCheckExpression == null ? "" : newRowCheckExpression);
			map.put("Identity expression", identityExpression == null ? "" : identityExpression);
		}
	}

	private void printSqlCommand(Map<String, String> map) {
		map.put("Sql command", sqlCommand == null ? "" : sqlCommand);
	}

	public int getWarningsCount() {
		return warnings.size();
	}

	public String getWarningsMessages() {
		// An empty list yields an empty string; a null element makes Guava's Joiner throw.
		return Joiner.on("\n").join(warnings);
	}

	/**
	 * Returns sqlCommand unchanged unless the row's jobType is sql in any case and jobdescr is
	 * non-empty; then the result is the description, a colon, a newline and the command. Example:
	 * jobdescr Nightly load with command SELECT 1 gives Nightly load, colon, newline, SELECT 1. A
	 * null command is appended as the text null. Any exception while reading the columns returns
	 * sqlCommand.
	 */
	public static String buildDetails(ResultSet rs, String sqlCommand) {
		String details = sqlCommand;
		try {
			if (!"sql".equalsIgnoreCase(rs.getString("jobType")))
				return details;

			String descr = rs.getString("jobdescr");
			if (descr == null || descr.isEmpty())
				return details;

			details = new StringBuilder(descr).append(":\n")
					.append(details).toString();
			
		} catch (Exception e) {
			// ignore
		}
		
		return details;
	}
}
