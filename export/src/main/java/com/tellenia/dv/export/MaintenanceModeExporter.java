/*
 * Wraps an export script in statements that switch the server's MAINTENANCE default option on at
 * the start and back off at the end, and does nothing when maintenance mode was not requested.
 * startMaintenanceMode is called before the exported objects are written and stopMaintenanceMode
 * after them, with the names of the default options the export already wrote. The closing
 * statement depends on whether MAINTENANCE was among those names and, if so, on its current
 * default value on the server.
 */
package com.tellenia.dv.export;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class MaintenanceModeExporter {

	private final MaintenanceModeWriter writer;
	private final boolean isMaintenanceMode;

	public MaintenanceModeExporter(MaintenanceModeWriter writer, boolean isMaintenanceMode) {
		this.writer = writer;
		this.isMaintenanceMode = isMaintenanceMode;
	}

	public void startMaintenanceMode() {
		if (isMaintenanceMode) {
			writer.printNewline();
			writer.printSetMaitenanceOption(Boolean.TRUE.toString());
			writer.printNewline();
		}
	}

	public void stopMaintenanceMode(Connection conn, ISqlFacade sql, List<String> exportedDefaulOptionsNames)
			throws SQLException {
		if (isMaintenanceMode) {
			resetMaintenanceOption(conn, sql, exportedDefaulOptionsNames);
		}
	}

	/**
	 * Exports command which reset value of MAINTENANCE option
	 * 
	 * @throws SQLException
	 */
	private void resetMaintenanceOption(Connection conn, ISqlFacade sql, List<String> exportedDefaulOptionsNames)
			throws SQLException {
		// When MAINTENANCE was not among the exported options, the script ends by disabling it
		// with no server lookup.
		if (!wasMaintenanceOptionExported(exportedDefaulOptionsNames)) {
			writer.printNewline();
			writer.printSetMaitenanceOption(Boolean.FALSE.toString());
			return;
		}
		String maintenanceDefaultValue = getMaintenanceDefaultValue(conn, sql);
		// parseBoolean yields false for null or anything other than "true" ignoring case, so the
		// disable statement is written unless the server default is true; a default of "TRUE"
		// leaves maintenance on after import.
		boolean shouldReset = !Boolean.parseBoolean(maintenanceDefaultValue);
		if (shouldReset) {
			writer.printNewline();
			writer.printSetMaitenanceOption(Boolean.FALSE.toString());
		}
	}

	private String getMaintenanceDefaultValue(Connection conn, ISqlFacade sql) throws SQLException {
		CallableStatement proc = null;
		try {
			proc = conn.prepareCall(sql.getDefaultOptionValue());
			// Parameter 1 carries the option name in and, read back after execute, the default
			// value out.
			proc.setString(1, "MAINTENANCE");
			proc.execute();
			return proc.getString(1);
		} finally {
			ExportJDBCUtils.safeClose(proc);
		}
	}

	private boolean wasMaintenanceOptionExported(List<String> exportedDefaulOptionsNames) {
		for (String optionName : exportedDefaulOptionsNames) {
			// Option names are matched ignoring case, so "maintenance" also counts as exported.
			if ("MAINTENANCE".equalsIgnoreCase(optionName)) {
				return true;
			}
		}
		return false;
	}
}
