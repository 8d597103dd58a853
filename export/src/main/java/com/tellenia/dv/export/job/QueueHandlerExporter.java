/*
 * Writes statements that recreate the server's queue handlers with their thread counts and returns
 * how many were written. Rows for service and <total> are skipped. The default and system handlers
 * get an edit statement, and every other name gets a create statement.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QueueHandlerExporter {
	
	private static final String DEFAULT_HANDLER = "default";
	private static final String SYSTEM_HANDLER = "system";
	private static final String SERVICE_HANDLER = "service";
	private static final String TOTAL_HANDLER = "<total>";

	private Connection conn;
	private ISqlFacade sql;
	private QueueHandlerWriter writer;

	public QueueHandlerExporter(Connection conn, ISqlFacade sql, QueueHandlerWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	public int export() throws SQLException {
		writer.printHeader();
		final List<String> queueHandlers = new ArrayList<String>();
		ExportJDBCUtils.executeQuery(conn, sql.getQueueHandlers(), rs -> {
			// A null name matches none of the constants and so falls through to the create branch.
			String queueHandler = rs.getString("queueHandler");
			if (SERVICE_HANDLER.equals(queueHandler) || TOTAL_HANDLER.equals(queueHandler)) {
				return;
			}
			if (DEFAULT_HANDLER.equals(queueHandler) || SYSTEM_HANDLER.equals(queueHandler)) {
				writer.printEditQueueHandler(queueHandler, rs.getInt("threadCount"));
			} else {
				writer.printCreateQueueHandler(queueHandler, rs.getInt("threadCount"));
			}
			queueHandlers.add(queueHandler);
		});
		writer.printNewline();
		// Counts both edited and created handlers.
		return queueHandlers.size();
	}
}
