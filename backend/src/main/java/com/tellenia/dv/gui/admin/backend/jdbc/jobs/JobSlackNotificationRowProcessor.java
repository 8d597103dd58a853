/*
 * Unpacks one Slack notification row and forwards its values to the abstract processRow overload
 * that subclasses implement.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JobSlackNotificationRowProcessor implements IRowProcessor {

	@Override
	public void processRow(ResultSet rs) throws SQLException {

		// The ids and flags are declared as boxed types but come from primitive getters, so a NULL
		// column reaches the callback as 0 or false, never null.
		Long id = rs.getLong("id");
		Long jobId = rs.getLong("jobId");
		String statuses = rs.getString("jobStatuses");
		String webHookURLs = rs.getString("webHookURLs");
		String message = rs.getString("message");
		String excludedJobs = rs.getString("excludedJobs");
		// The isFormattedSlackMessage column feeds the parameter named
		// isFormattedSlackNotification.
		Boolean isFormattedSlackMessage = rs.getBoolean("isFormattedSlackMessage");
		Boolean isGlobalNotification = rs.getBoolean("globalNotification");
		Boolean isEnabled = rs.getBoolean("enabled");

		processRow(id, jobId, statuses, webHookURLs, message, excludedJobs, isFormattedSlackMessage, isGlobalNotification, isEnabled);
	}

	public abstract void processRow(Long id, Long jobId, String statuses, String webHookURLs, String message, String excludedJobs, Boolean isFormattedSlackNotification, Boolean isGlobalNotification, Boolean isEnabled);

}
