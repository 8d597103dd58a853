/*
 * Renders the same connection and data source definitions as the create writer, but as
 * SYSADMIN.importConnection and SYSADMIN.importDataSource calls. Unlike the create form, neither
 * statement carries OPTION $NOFAIL.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.utils.ExportJDBCUtils;

/**
 * Write IMPORT statements
 */
public class DatasourceImportWriter extends DatasourceWriter {

    public DatasourceImportWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    @Override
    public void printConnection(String name, String template, String properties, String encryptedProperties) {
        printFormatStatement("EXEC SYSADMIN.importConnection(\"name\" => %s, \"jbossCLITemplateName\" => %s"
                + ", \"connectionOrResourceAdapterProperties\" => %s, \"encryptedProperties\" => %s)",
                ExportJDBCUtils.toSqlString(name), ExportJDBCUtils.toSqlString(template),
                ExportJDBCUtils.toSqlString(properties), ExportJDBCUtils.toSqlString(encryptedProperties));
    }

    @Override
    public void printDataSource(String name, String translator, String modelProperties, String encryptedModelProperties,
            String translatorProperties, String encryptedTranslatorProperties) {

        // As in the create writer, translatorProperties is passed before encryptedModelProperties,
        // so each value matches the named parameter it follows in the format string rather than
        // the method signature.
        printFormatStatement("EXEC SYSADMIN.importDataSource(\"name\" => %s, \"translator\" => %s"
                + ", \"modelProperties\" => %s, \"translatorProperties\" => %s, \"encryptedModelProperties\" => %s"
                + ", \"encryptedTranslatorProperties\" => %s)",
                ExportJDBCUtils.toSqlString(name), ExportJDBCUtils.toSqlString(translator),
                ExportJDBCUtils.toSqlString(modelProperties), ExportJDBCUtils.toSqlString(translatorProperties),
                ExportJDBCUtils.toSqlString(encryptedModelProperties), ExportJDBCUtils.toSqlString(encryptedTranslatorProperties));
    }
}
