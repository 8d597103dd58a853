package com.tellenia.dv.export.option;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Exports the server's default option values.
 */
public class OptionsExporter {

	private static final String MAINTENANCE = "MAINTENANCE";

	private Connection conn;
	private ISqlFacade sql;
	private OptionsWriter writer;
	private boolean isMaintenanceMode;

	/**
	 * The writer may be null when only getDefaultValue is used.
	 */
	public OptionsExporter(Connection conn, ISqlFacade sql, OptionsWriter writer, boolean isMaintenanceMode) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
		this.isMaintenanceMode = isMaintenanceMode;
	}

	/**
	 * Writes the default value of each named option in the server's row order; names match
	 * exactly. In maintenance mode the MAINTENANCE option is left to MaintenanceModeExporter, which
	 * switches it off at the end of the script, so the script stays in maintenance mode until then.
	 */
	public void exportOptions(List<String> options) throws SQLException {
		// An empty list writes nothing, not even the header.
		if (options.isEmpty()) {
			return;
		}
		writer.printHeader();
		ExportJDBCUtils.executeQuery(conn, sql.getOptionValues(), rs -> {
			String name = rs.getString("name");
			// && binds tighter than ||, so MAINTENANCE is skipped only in maintenance mode.
			// Requested names the server does not return are never written.
			if (!options.contains(name) || isMaintenanceMode && MAINTENANCE.equalsIgnoreCase(name)) {
				return;
			}
			writer.printSetDefaultOptionValue(name, rs.getString("defaultOptionValue"));
		});
	}

	/**
	 * The server's current default value of the option; parameter 1 carries the name in and the
	 * value out.
	 */
	public String getDefaultValue(String name) throws SQLException {
		CallableStatement proc = null;
		try {
			proc = conn.prepareCall(sql.getDefaultOptionValue());
			// Setting and then registering parameter 1 makes it an in-out parameter.
			proc.setString(1, name);
			proc.registerOutParameter(1, Types.VARCHAR);
			proc.execute();
			return proc.getString(1);
		} finally {
			// proc is still null here if prepareCall threw.
			ExportJDBCUtils.safeClose(proc);
		}
	}
}
