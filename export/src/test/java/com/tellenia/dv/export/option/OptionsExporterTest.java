package com.tellenia.dv.export.option;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.export.jdbc.DefaultSqlFacade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptionsExporterTest {

	private static final String HEADER = "/* Exported default option values */\r\n";
	/**
	 * The written value is defaultOptionValue: MAX_ROWS has optionValue 5 and default 10, and '10'
	 * is written.
	 */
	private static final String MAX = "EXEC SYSADMIN.setDefaultOptionValue(\"opt\" => 'MAX_ROWS', \"val\" => '10') OPTION $NOFAIL ;;\r\n";
	private static final String MAINTENANCE = "EXEC SYSADMIN.setDefaultOptionValue(\"opt\" => 'MAINTENANCE', \"val\" => 'false') OPTION $NOFAIL ;;\r\n";

	private String export(Connection conn, boolean maintenanceMode) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Only the listed names are written, in list order; OTHER is in the table but not
		// exported.
		new OptionsExporter(conn, new DefaultSqlFacade(), new OptionsWriter(sb, ";;"), maintenanceMode)
				.exportOptions(List.of("MAINTENANCE", "MAX_ROWS"));
		return sb.toString();
	}

	@Test
	void writesChosenOptionsAndLeavesMaintenanceToMaintenanceMode() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:options"); Statement st = conn.createStatement()) {
			st.execute("CREATE SCHEMA SYSADMIN");
			st.execute("CREATE TABLE SYSADMIN.OptionValues(name VARCHAR(50), optionType VARCHAR(20), setGloballyOnly BOOLEAN, "
					+ "optionValue VARCHAR(50), defaultOptionValue VARCHAR(50), possibleValues VARCHAR(50), description VARCHAR(50), encrypted BOOLEAN)");
			st.execute("INSERT INTO SYSADMIN.OptionValues(name, optionValue, defaultOptionValue) VALUES "
					+ "('MAINTENANCE', 'true', 'false'), ('MAX_ROWS', '5', '10'), ('OTHER', 'x', 'y')");

			assertEquals(HEADER + MAINTENANCE + MAX, export(conn, false));
			// In maintenance mode the MAINTENANCE option is left out.
			assertEquals(HEADER + MAX, export(conn, true));
		}
	}
}
