/*
 * Writer variant that wraps each view, procedure or function definition in an import call and
 * passes the whole text as one quoted SQL string.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class VirtualSchemaImportWriter extends VirtualSchemaWriter {

	public VirtualSchemaImportWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	@Override
	public void printImportView(String definition) {
	    // The quoted text is formatted in first, so printStatement gets a finished statement.
	    definition = String.format("EXEC SYSADMIN.importView(\"text\" => %s)", ExportJDBCUtils.toSqlString(definition));
	    printStatement(definition);
	}

    @Override
    public void printImportProcedure(String proc) {
         printFormatStatement("EXEC SYSADMIN.importProcedure(\"text\" => %s)", ExportJDBCUtils.toSqlString(proc));
    }

    @Override
    public void printImportFunction(String proc) {
         printFormatStatement("EXEC SYSADMIN.importFunction(\"text\" => %s)", ExportJDBCUtils.toSqlString(proc));
    }

}
