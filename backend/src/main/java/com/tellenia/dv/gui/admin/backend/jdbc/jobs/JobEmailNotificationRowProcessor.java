/*
 * Unpacks one email notification row into typed values and hands them to the abstract processRow
 * overload, so subclasses deal only with plain fields and never touch the ResultSet.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JobEmailNotificationRowProcessor implements IRowProcessor {

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // The row's id column is the notification's own key and is passed on as the first
        // argument; a NULL number reads as 0.
        long groupId = rs.getLong("id");
        long jobId = rs.getLong("jobId");
        String statuses = rs.getString("jobStatuses");
        String recipients = rs.getString("recipients");
		String subjectTemplate = rs.getString("subjectTemplate");
		String messageTemplate = rs.getString("messageTemplate");
		// getBoolean gives false for a NULL column, so a missing flag reads as not global or not
		// enabled.
		boolean isGlobalNotification = rs.getBoolean("globalNotification");
        boolean isEnabled = rs.getBoolean("enabled");
        processRow(groupId, jobId, statuses, recipients, subjectTemplate, messageTemplate, isGlobalNotification,isEnabled);
    }

	public abstract void processRow(long id, long jobId, String jobStatuses, String recipients, String subjectTemplate, String messageTemplate, boolean globalNotification, boolean enabled) ;

}
