/*
 * Base writer for data source exports. Subclasses choose the create or import form of the
 * connection and data source statements, while the shared methods here emit the header comment,
 * the current DWH setting, remarks and function imports. DatasourceExporter prints the header
 * once. Then, for each data source, it prints the connection, the data source, an optional
 * setCurrentDWH, the function imports and the remarks.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

/**
 * Write CREATE or IMPORT statements
 */
public abstract class DatasourceWriter extends AbstractWriter {

    public DatasourceWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    public abstract void printConnection(String name, String template, String properties, String encryptedProperties);

    public abstract void printDataSource(String name, String translator, String modelProperties, String encryptedModelProperties,
            String translatorProperties, String encryptedTranslatorProperties);

    public void printHeader() {
        printComment("Exported connections and data sources");
    }

    public void printSetCurrentDwh(String dwhAlias, String dwhSourceSchema) {
        printFormatStatement("EXEC SYSADMIN.setCurrentDWH(\"nameInDv\" => %s, \"nameInSource\" => %s) OPTION $NOFAIL",
                ExportJDBCUtils.toSqlString(dwhAlias), ExportJDBCUtils.toSqlString(dwhSourceSchema));
    }

    /**
     * Write statement to set a description of a resource.
     * 
     * @param resource
     * @param remark
     */
    public void printSetRemark(String resource, String remark) {
        printFormatStatement("EXEC SYSADMIN.setRemark(\"name\" => %s, \"remark\" => %s)"
                + " OPTION $NOFAIL", ExportJDBCUtils.toSqlString(resource), ExportJDBCUtils.toSqlString(remark));
    }
    
    public void printImportFunction(String proc) {
        // The whole function text becomes one quoted literal via toSqlString, and unlike the
        // remark and DWH statements no OPTION $NOFAIL is appended.
        printFormatStatement("EXEC SYSADMIN.importFunction(\"text\" => %s)",ExportJDBCUtils.toSqlString(proc));
    }
}
