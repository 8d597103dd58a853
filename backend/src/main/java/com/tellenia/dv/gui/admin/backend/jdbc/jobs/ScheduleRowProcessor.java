/*
 * Reads a schedule row by column name and passes the values to a subclass's abstract processRow,
 * so schedule handling needs no JDBC access.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public abstract class ScheduleRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		long scheduleId = rs.getLong("id");
        // A NULL or malformed uuid makes UUID.fromString throw, so every schedule row needs a
        // valid uuid.
        UUID scheduleUuid = UUID.fromString(rs.getString("uuid"));
		long jobId = rs.getLong("jobID");
		String type = rs.getString("type");
		long interval = rs.getLong("intervl");
		long startDelay = rs.getLong("startDelay");
		String cronExpression = rs.getString("cronExpression");
		boolean enabled = rs.getBoolean("enabled");
		// nextFireTime is null when the column is NULL, while the numeric columns read as 0 for
		// NULL.
		Timestamp nextFireTime = rs.getTimestamp("nextFireTime");
        String chainString = rs.getString("chainString");
        int performedRetries = rs.getInt("performedRetries");
        String scheduleName = rs.getString("scheduleName");
        String queueHandler = rs.getString("queueHandler");
        String cronTimeZone = rs.getString("cronTimezone");
        processRow(scheduleId, scheduleUuid, jobId, type, interval, startDelay, cronExpression, enabled, nextFireTime, performedRetries, chainString, scheduleName, queueHandler, cronTimeZone);
	}
	
	/**
	 * The arguments arrive in a different order from the reads: performedRetries comes before
	 * chainString, and cronTimeZone carries the cronTimezone column.
	 */
	public abstract void processRow(long scheduleId, UUID scheduleUuid, long jobId, String type, long interval, 
			long startDelay, String cronExpression, boolean enabled, Timestamp nextFireTime, int performedRetries,
            String chainString, String scheduleName, String queueHandler, String cronTimeZone);
}
