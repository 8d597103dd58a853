/*
 * Prints the comment header and the setDataCatalogAttribute calls used to restore exported
 * attributes on import.
 */
package com.tellenia.dv.export.attr;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class AttrWriter extends AbstractWriter {
	public AttrWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printHeader() {
		printComment("Exported Attributes");
	}

	/**
	 * Prints a call to SYSADMIN.setDataCatalogAttribute with SQL-quoted arguments.
	 * 
	 * @param resourceName
	 * @param attr
	 * @param attrVal
	 */
	public void printSetAttr(String resourceName, String attr, String attrVal) {
		// Each argument goes through toSqlString before being substituted for %s, so the template
		// adds no quotes of its own; every call carries OPTION $NOFAIL.
		printFormatStatement(
				"call SYSADMIN.setDataCatalogAttribute(\"name\" => %s, \"attribute\" => %s, \"attrValue\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(resourceName), ExportJDBCUtils.toSqlString(attr),
				ExportJDBCUtils.toSqlString(attrVal));
	}
}
