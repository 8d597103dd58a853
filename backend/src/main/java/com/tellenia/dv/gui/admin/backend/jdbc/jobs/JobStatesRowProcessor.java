/*
 * Forwards each row's jobId, failureReason and status to the abstract processRow. Unlike
 * JobStateRowProcessor, it reads the job key from the jobId column, not id, and passes
 * failureReason before status.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JobStatesRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {

		long jobId = rs.getLong("jobId");
		String failureReason = rs.getString("failureReason");
		String status = rs.getString("status");

		processRow(jobId, failureReason, status);
	}
	
	public abstract void processRow(long jobId, String failureReason, String status);

}
