/*
 * Reads only a job's run-state columns: its id, parallel limit, running and queued flags, last
 * status, failure reason and warnings. It hands them to the abstract processRow, a lighter path
 * than JobRowProcessor's full job row.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public abstract class JobStateRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		// Keyed by the id column, as in JobRowProcessor.
		long jobId = rs.getLong("id");
		int parallelRunsAllowed = rs.getInt("parallelRunsAllowed");
		boolean running = rs.getBoolean("running");
		boolean queued = rs.getBoolean("inQueue");
		String lastExecutionStatus = rs.getString("lastExecutionStatus");
		String lastExecutionFailureReason = rs.getString("lastExecutionFailureReason");
		List<String> warnings = JDBCUtils.getWarnings(rs, "lastWarnings");
		
		// parallelRunsAllowed is read second but passed fourth, after running and queued, to
		// follow the abstract signature.
		processRow(jobId, 
				running, queued,
				parallelRunsAllowed, 
				lastExecutionStatus,
				lastExecutionFailureReason,
				warnings);
	}
	
	public abstract void processRow(long jobId, boolean running,
			boolean queued, int parallelRunsAllowed,
			String lastExecutionStatus, String lastExecutionFailureReason,
			List<String> warnings);

}
