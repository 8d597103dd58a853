/*
 * Reads the server's build date and version over JDBC and hands them to an InfoWriter, which
 * prints the export header and returns a tab-indented summary. exportInfo first gets the build
 * date through getSeverBuildDate and parses it. It then runs the version query and calls printInfo
 * once for each version row, so the header is printed once per row returned. The summaries are
 * appended together into the result.
 */
package com.tellenia.dv.export;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class InfoExporter {
	private Connection conn;
	private ISqlFacade sql;
	private InfoWriter writer;
	private String additionalInfo;
	
	public InfoExporter(Connection conn, ISqlFacade sql, InfoWriter writer, String additionalInfo) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Exports info about server
	 * 
	 * @return returned String starts with Tab character
	 * @throws SQLException
	 */
	public String exportInfo() throws SQLException {
		final StringBuilder info = new StringBuilder();
		// The date is fetched and parsed before the version query so the anonymous row processor
		// can capture it as a final local.
		final String buildDate = ExportJDBCUtils.parseServerBuildDate(getSeverBuildDate());
		ExportJDBCUtils.executeQuery(conn, sql.getServerVersion(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String version = rs.getString("version");
				String build = rs.getString("build");
				// The creation time is taken per row at the moment of printing, and the facade's
				// warning is passed through for the writer to decide whether to show it.
				String printInfo = writer.printInfo(new Date(), version, build, buildDate, additionalInfo, sql.getWarning());
				info.append(printInfo);
			}
		});
		return info.toString();
	}

	public String getSeverBuildDate() throws SQLException {
		final StringBuilder buildDate = new StringBuilder();
		ExportJDBCUtils.executeQuery(conn, sql.getServerBuildDate(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// With several rows the values are concatenated with no separator; with no rows
				// the result is an empty string.
				buildDate.append(rs.getString("buildDate"));
			}
		});
		return buildDate.toString();
	}
}
