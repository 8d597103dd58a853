/*
 * Writes the options part of the export script: a header comment, then one EXEC statement per
 * default option value.
 */
package com.tellenia.dv.export.option;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class OptionsWriter extends AbstractWriter {

	public OptionsWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printHeader() {
		printComment("Exported default option values");
	}

	/**
	 * $NOFAIL lets the import continue when the target does not know the option.
	 */
	public void printSetDefaultOptionValue(String name, String value) {
		// Name and value go through toSqlString, so single quotes are doubled and a null value
		// becomes a bare NULL.
		printFormatStatement("EXEC SYSADMIN.setDefaultOptionValue(\"opt\" => %s, \"val\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(name), ExportJDBCUtils.toSqlString(value));
	}
}
