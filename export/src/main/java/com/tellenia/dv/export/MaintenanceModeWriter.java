/*
 * Prints a commented statement that sets the MAINTENANCE default option to the given value, with
 * OPTION $NOFAIL on the statement.
 */
package com.tellenia.dv.export;

import com.tellenia.dv.export.utils.AbstractWriter;

public class MaintenanceModeWriter extends AbstractWriter {

	public MaintenanceModeWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printSetMaitenanceOption(String value) {
		// Any value other than "true" ignoring case is labelled as disabling, but the raw value is
		// still written into the statement.
		String message = Boolean.parseBoolean(value) ? "Enable maintenance mode" : "Disable maintenance mode";
		printComment(message);
		printFormatStatement("EXEC SYSADMIN.setDefaultOptionValue(\"opt\" => '%s', \"val\" => '%s') OPTION $NOFAIL", "MAINTENANCE", value);
	}
}
