/*
 * Writes SMTP settings and global job notifications to a JobWriter, one section per method. Each
 * method prints a header, passes every row of its query to the writer, and ends with a blank line.
 * A global notification row whose enabled column is false gets a disable statement right after its
 * definition, so the notification is kept in the output but left switched off.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JobNotificationsAndSMTPConfigurationExporter {
	
	private Connection conn;
	private ISqlFacade sql;
	private JobWriter writer;

	public JobNotificationsAndSMTPConfigurationExporter(final Connection conn, final ISqlFacade sql,
			final JobWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}
	
	public void exportSMTPConfiguration() throws SQLException {
		writer.printSMTPConfigurationsHeader();

		// Every row is written. With no rows, only the header and the blank line appear.
		ExportJDBCUtils.executeQuery(conn, sql.getSMTPConfigurations(),
				new IRowProcessor() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						writer.printSMTPCOnfiguration(rs.getString("host"),
								rs.getInt("port"), rs.getBoolean("ssl"),
								rs.getBoolean("starttls"),
								rs.getString("username"),
								rs.getString("password"),
								rs.getString("fromAddr"));


					}
				});
		writer.printNewline();
	}



	
	public void exportGlobalJobEmailNotifications() throws SQLException {
		writer.printGlobalJobEMailNotificationsHeader();
		ExportJDBCUtils.executeQuery(conn, sql.getGlobalJobEmailNotification(),
				new IRowProcessor() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {

						writer.printGlobalJobEmailNotifications(rs.getString("jobStatuses"), rs.getString("recipients"), rs.getString("subjectTemplate"),rs.getString("messageTemplate"));
						// The disable line must follow the notification definition it turns off.
						if (!rs.getBoolean("enabled")) {
							writer.printDisableGlobalJobEmailNotification();
							}


					}

				});
		writer.printNewline();
	}
	
	public void exportGlobalJobSlackNotifications() throws SQLException {
		writer.printGlobalJobEMailNotificationsHeader();
		// The lambda acts as the IRowProcessor and handles each row the same way as the email
		// variant.
		ExportJDBCUtils.executeQuery(conn,
				sql.getGlobalJobSlackNotification(), rs -> {
					writer.printEnableGlobalJobSlackNotification(rs.getString("jobStatuses"), rs.getString("webHookURLs"), rs.getString("message"),rs.getString("excludedJobs"),rs.getBoolean("isFormattedSlackMessage"));
						if (!rs.getBoolean("enabled")) {
							writer.printDisableGlobalJobSlackNotification();
							}
				});
		writer.printNewline();
	}

}
