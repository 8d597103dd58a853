/*
 * Reads a full job row, turning the uuid text into a UUID, the script CLOB into a String and the
 * lastWarnings column into a list through JDBCUtils. It then passes everything to the abstract
 * typed processRow that subclasses implement. That overload takes its arguments in its own order,
 * which differs from both the column read order and JobRowEntity's constructor.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public abstract class JobRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		long jobId = rs.getLong("id");
		// UUID.fromString throws on a null or malformed uuid column, so the exception leaves
		// processRow and the row is not handed on at all.
		UUID uuid = UUID.fromString(rs.getString("uuid"));
		// The groupId column feeds the value called optimizationId everywhere downstream.
		long optimizationId = rs.getLong("groupId");
		String type = rs.getString("jobType");
		String description = rs.getString("description");
		int parallelRunsAllowed = rs.getInt("parallelRunsAllowed");
		int retryCounter = rs.getInt("retryCounter");
		int retryDelay = rs.getInt("retryDelay");
        boolean deletable = rs.getBoolean("deletable");
		boolean incremental = rs.getBoolean("incremental");
        boolean deleteOldData = rs.getBoolean("deleteOldData");
        String newRowCheckExp = rs.getString("newRowCheckExpression");
        String identityExpression = rs.getString("identityExpression");
        boolean gatherNativeStats = rs.getBoolean("gatherNativeStats");
		String sqlScript = JDBCUtils.readClobAsString(rs.getClob("script"));
		boolean running = rs.getBoolean("running");
		boolean queued = rs.getBoolean("inQueue");
		String lastExecutionStatus = rs.getString("lastExecutionStatus");
		String lastExecutionFailureReason = rs.getString("lastExecutionFailureReason");
		String jobName = rs.getString("jobName");
		int runTimeOut = rs.getInt("runTimeout");
		boolean disabled = rs.getBoolean("disabled");
		List<String> warnings = JDBCUtils.getWarnings(rs, "lastWarnings");

		// Arguments are positional: parallelRunsAllowed comes before description, and retryCounter
		// and retryDelay follow lastExecutionFailureReason, matching the abstract signature below
		// rather than the order the columns were read.
		processRow(jobId,
                uuid,
				optimizationId,
				type,
				parallelRunsAllowed,
				description,
				deletable,
				incremental,
				deleteOldData,
				newRowCheckExp,
				identityExpression,
				gatherNativeStats, 
				sqlScript,
                running,
                queued,
				lastExecutionStatus,
				lastExecutionFailureReason,
				retryCounter,
				retryDelay,
				jobName,
				runTimeOut,
				disabled,
				warnings);
	}

	public abstract void processRow(long jobId, UUID uuid, long optimizationId,
			String type, int parallelRunsAllowed, String description,
			boolean deletable, boolean incremental, boolean deleteOldData,
			String newRowCheckExp, String identityExpression,
			boolean gatherNativeStats, String sqlScript, boolean running,
			boolean queued, String lastExecutionStatus,
			String lastExecutionFailureReason, int retryCounter,
			int retryDelay, String jobName, int runTimeOut, boolean disabled,
			List<String> warnings);

}
