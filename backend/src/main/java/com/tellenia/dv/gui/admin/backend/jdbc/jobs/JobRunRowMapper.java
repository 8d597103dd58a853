/*
 * Converts one job-run row into a JobRun. The details text is run through JobRun.buildDetails
 * together with the row, the timestamps stay as java.sql.Timestamp, and the warnings column
 * becomes a list through JDBCUtils.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowMapper;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public final class JobRunRowMapper implements IRowMapper<JobRun> {

	@Override
	public JobRun processRow(ResultSet rs) throws SQLException {
		String jobType = rs.getString("jobType");
		// buildDetails is handed the whole ResultSet as well as the details text, so the cursor
		// must stay on the current row while it runs.
		String sqlCommand = JobRun.buildDetails(rs, rs.getString("details"));
		String dataSource = rs.getString("datasource");
		// The ids are boxed from getLong, so a NULL column gives 0, never null.
		Long scheduleId = rs.getLong("scheduleId");
		Long jobId = rs.getLong("jobId");
		Long groupId = rs.getLong("groupId");
		String scheduleUuid = rs.getString("scheduleUuid");
		String jobUuid = rs.getString("jobUuid");
		// getTimestamp returns null for a NULL column, so a run that has not finished yields a
		// null endTime rather than a default time.
		Timestamp startTime = rs.getTimestamp("startTime");
		Timestamp startExecTime = rs.getTimestamp("startExecTime");
		Timestamp endTime = rs.getTimestamp("endTime");
		String status = rs.getString("status");
		String failureReason = rs.getString("failureReason");
		String interruptedBy = rs.getString("interruptedBy");
		
		boolean gatherTableCardinalities = rs.getBoolean("gatherTableCardinalities");
		boolean gatherColumnCardinalities = rs.getBoolean("gatherColumnCardinalities");
		boolean gatherNetworkStats = rs.getBoolean("gatherNetworkStats");
		String excludeTables = rs.getString("excludeTables");
		boolean incremental = rs.getBoolean("incremental");
		String newRowCheckExpression = rs.getString("newRowCheckExpression");
		String identityExpression = rs.getString("identityExpression");
		boolean deleteOldData = rs.getBoolean("deleteOldData");
		List<String> warnings = JDBCUtils.getWarnings(rs, "warnings");

		// groupId is passed before scheduleId, unlike the read order; only the constructor's
		// positional order counts, and the three Long ids could swap silently if it changes.
		return new JobRun(jobType, sqlCommand,
				dataSource, groupId, scheduleId,jobId, scheduleUuid, jobUuid,
				startTime, startExecTime, endTime, status, failureReason,
				gatherTableCardinalities, gatherColumnCardinalities,
				gatherNetworkStats, excludeTables, incremental,
				newRowCheckExpression, identityExpression, deleteOldData, interruptedBy, warnings);
	}

}
