/*
 * Formats system property values as SYSADMIN.addSystemProperty calls that end in OPTION $NOFAIL,
 * using the statement and comment helpers inherited from AbstractWriter.
 */
package com.tellenia.dv.export.props;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class PropertiesWriter extends AbstractWriter {

    public PropertiesWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }
    
    public void printHeader() {
        printComment("Exported system property values");
    }

    public void printAddSystemProperty(String propType, String propKey, String properties) {
        // Each value goes through ExportJDBCUtils.toSqlString before it fills its %s slot, in the
        // order type, key, properties.
        printFormatStatement("EXEC SYSADMIN.addSystemProperty(\"propType\" =>  %s, \"propKey\" =>  %s,\"properties\" =>  %s) OPTION $NOFAIL",
                ExportJDBCUtils.toSqlString(propType), ExportJDBCUtils.toSqlString(propKey), ExportJDBCUtils.toSqlString(properties));
    }
}
