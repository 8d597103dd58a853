/*
 * Base for virtual-schema writers: it supplies the header, schema creation and warnings through
 * the inherited comment and statement printers, and leaves the three import statements to
 * subclasses.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public abstract class VirtualSchemaWriter extends AbstractWriter {

	public VirtualSchemaWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printCreateVirtualSchema(String virtualSchema) {
		printFormatStatement("EXEC SYSADMIN.createVirtualSchema(\"name\" => %s) OPTION $NOFAIL", ExportJDBCUtils.toSqlString(virtualSchema));
	}

	public void printHeader() {
		printComment("Exported virtual schemas");
	}

    /**
     * Each receives the full definition text, which may end with an added line break.
     */
    public abstract void printImportProcedure(String definition);
    public abstract void printImportFunction(String definition);
    public abstract void printImportView(String definition);

    public void printWarning(String warning) {
        printComment("Warning: " + warning);
    }
}
