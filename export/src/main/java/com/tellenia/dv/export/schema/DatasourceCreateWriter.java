/*
 * Renders connection and data source definitions as SYSADMIN.createConnection and
 * SYSADMIN.createDataSource calls, filling the two hooks that DatasourceWriter leaves abstract.
 * DatasourceExporter calls printConnection and then printDataSource for each exported data source.
 * Every value passes through ExportJDBCUtils.toSqlString before substitution, and both statements
 * end with OPTION $NOFAIL.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.utils.ExportJDBCUtils;

/**
 * Write CREATE statements
 */
public class DatasourceCreateWriter extends DatasourceWriter {

    public DatasourceCreateWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    @Override
    public void printConnection(String name, String template, String properties, String encryptedProperties) {
        printFormatStatement("EXEC SYSADMIN.createConnection(\"name\" => %s, \"jbossCLITemplateName\" => %s,"
                + " \"connectionOrResourceAdapterProperties\" => %s, \"encryptedProperties\" => %s)"
                + " OPTION $NOFAIL", ExportJDBCUtils.toSqlString(name), ExportJDBCUtils.toSqlString(template),
                ExportJDBCUtils.toSqlString(properties), ExportJDBCUtils.toSqlString(encryptedProperties));
    }

    @Override
    public void printDataSource(String name, String translator, String modelProperties, String encryptedModelProperties,
            String translatorProperties, String encryptedTranslatorProperties) {

        // The format arguments do not follow the method's parameter order: translatorProperties
        // goes third and encryptedModelProperties fourth, so each value lands under its named
        // parameter in the statement text.
        printFormatStatement("EXEC SYSADMIN.createDataSource(\"name\" => %s, \"translator\" => %s,"
                + " \"modelProperties\" => %s, \"translatorProperties\" => %s, \"encryptedModelProperties\" => %s,"
                + " \"encryptedTranslatorProperties\" => %s) OPTION $NOFAIL", ExportJDBCUtils.toSqlString(name),
                ExportJDBCUtils.toSqlString(translator), ExportJDBCUtils.toSqlString(modelProperties),
                ExportJDBCUtils.toSqlString(translatorProperties), ExportJDBCUtils.toSqlString(encryptedModelProperties),
                ExportJDBCUtils.toSqlString(encryptedTranslatorProperties));
    }
}
