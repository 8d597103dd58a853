/*
 * Pages through a job-log query and maps the current row to a JobRun by column name, so the SQL
 * must select every column read here. The base class runs the query and calls readRow for each
 * row. jobdescr may be absent from the select, because buildDetails swallows read errors.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class JobRunPageableResult extends PageableResult<JobRun> {

	public JobRunPageableResult(JdbcSession session, String sql, int pageSize) throws SQLException {
		super(session, sql, pageSize);
	}

	@Override
	protected JobRun readRow(ResultSet rs) throws SQLException {
		
		String jobType = rs.getString("jobType");
		String sqlCommand = JobRun.buildDetails(rs, rs.getString("details"));
		String dataSource = rs.getString("datasource");
		// getLong returns 0 for SQL NULL, so these ids are never null after boxing, and a missing
		// schedule or group shows as 0.
		Long scheduleId = rs.getLong("scheduleId");
		Long jobId = rs.getLong("jobId");
		Long groupId = rs.getLong("groupId");
		String scheduleUuid = rs.getString("scheduleUuid");
		String jobUuid = rs.getString("jobUuid");
		// getTimestamp returns null for SQL NULL, which JobRun.getDuration and getProperties check
		// for.
		Timestamp startTime = rs.getTimestamp("startTime");
		Timestamp startExecTime = rs.getTimestamp("startExecTime");
		Timestamp endTime = rs.getTimestamp("endTime");
		String status = rs.getString("status");
		String failureReason = rs.getString("failureReason");
		String interruptedBy = rs.getString("interruptedBy");
		// getBoolean returns false for SQL NULL.
		boolean gatherTableCardinalities = rs
				.getBoolean("gatherTableCardinalities");
		boolean gatherColumnCardinalities = rs
				.getBoolean("gatherColumnCardinalities");
		boolean gatherNetworkStats = rs.getBoolean("gatherNetworkStats");
		String excludeTables = rs.getString("excludeTables");
		boolean incremental = rs.getBoolean("incremental");
		String newRowCheckExpression = rs.getString("newRowCheckExpression");
		String identityExpression = rs.getString("identityExpression");
		boolean deleteOldData = rs.getBoolean("deleteOldData");
		List<String> warnings = JDBCUtils.getWarnings(rs, "warnings");

		// Argument order follows the JobRun constructor, where groupId comes before scheduleId and
		// jobId, unlike the read order above.
		return new JobRun(jobType, sqlCommand, dataSource, groupId, scheduleId,
				jobId, scheduleUuid, jobUuid, startTime, startExecTime, endTime, status,
				failureReason, gatherTableCardinalities,
				gatherColumnCardinalities, gatherNetworkStats, excludeTables,
				incremental, newRowCheckExpression, identityExpression,
				deleteOldData, interruptedBy, warnings);
	}
}
