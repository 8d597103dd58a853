package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Export connection and data source creation.
 */
public class DatasourceExporter {
    
    /**
     * Schemas exported only as remarks through exportSystemSchemaRemarks, never as connections.
     */
    public static final List<String> SYSTEM_SCHEMAS = List.of("INFORMATION_SCHEMA", "pg_catalog", "SYS", "SYSADMIN", "SYSADMIN_VDB", "SYSLOG", "UTILS");

    private String dwhAlias;
    private String dwhSourceSchema;
    private Connection conn;
    private DatasourceWriter writer;
    private ISqlFacade sql;

    public DatasourceExporter(Connection conn, ISqlFacade sql, DatasourceWriter writer) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    /**
     * Export Connection (JCA Resource) and Datasource (Vdb-layer object) definitions.
     * 
     * @param dsNames
     *            Data Source names
     * @param functionNames
     *            names of functions to export
     * @param exportAllFunctions
     *            for each data source export all functions declared in its schema
     * @throws SQLException
     */
    public void exportDataSourceConnections(final List<String> dsNames, final Set<String> functionNames, final boolean exportAllFunctions)
            throws SQLException {
        // print connections and matching datasources
        if(dsNames.isEmpty()) {
            return;
        }

        // Descriptions are fetched for every requested name up front; the row loop later relies on
        // each name having an entry here.
        final Map<String, Map<String, String>> descriptions = fetchDescriptions(dsNames);
        // Function definitions are read once for all data sources rather than per row.
        final Map<String, Map<String, String>> allFuncDefs = getFuncDefinitions(new HashSet<String>(dsNames));

        writer.printHeader();

        // If the query returns several rows the last one wins; if it returns none, dwhAlias stays
        // null and no set command is written.
        ExportJDBCUtils.executeQuery(conn, sql.getCurrentDwh(), new IRowProcessor() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                dwhAlias = rs.getString("nameInDv");
                dwhSourceSchema = rs.getString("nameInSource");
            }
        });

        ExportJDBCUtils.executeQuery(conn, sql.getConnectionsAndDataSources(), new IRowProcessor() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String name = rs.getString("name");

                // skip non-allowed connections and datasources
                if(!dsNames.contains(name)) {
                    return;
                }

                // write connection statement
                String template = rs.getString("template");
                String properties = rs.getString("properties");
                String encryptedProperties = rs.getString("encryptedProperties");

                writer.printConnection(name, template, properties, encryptedProperties);

                // write datasource statement
                String translator = rs.getString("translator");
                // Null model and translator properties become empty strings, while connection
                // properties are passed through as read.
                String modelProperties = rs.getString("modelProperties") == null ? "" : rs.getString("modelProperties");
                String encryptedModelProperties = rs.getString("encryptedModelProperties") == null ? "" : rs.getString("encryptedModelProperties");
                String translatorProperties = rs.getString("translatorProperties") == null ? "" : rs.getString("translatorProperties");
                String encryptedTranslatorProperties = rs.getString("encryptedTranslatorProperties") == null ? "" : rs.getString("encryptedTranslatorProperties");

                writer.printDataSource(name, translator, modelProperties, encryptedModelProperties, translatorProperties, encryptedTranslatorProperties);

                // if this is the current dwh, add a set command
                if(dwhAlias != null && name.toUpperCase().equals(dwhAlias.toUpperCase())) {
                    writer.printSetCurrentDwh(dwhAlias, dwhSourceSchema);
                }

                // export functions
                Map<String, String> funcDefinitions = allFuncDefs.get(name);
                // Functions are printed before remarks so that a remark for an exported function
                // can be skipped below.
                exportFunctions(funcDefinitions, exportAllFunctions, functionNames);

                // export remarks, but skip ones that already got into
                // the function definitions
                for (Map.Entry<String, String> resToDescr : descriptions.get(name).entrySet()) {
                    String resName = resToDescr.getKey();
                    // A remark on a nested resource such as "ds.func.param" is reduced to
                    // "ds.func" to match the function key.
                    String[] resNameParts = resName.split("\\.");
                    // if the fullname has more than two parts, then
                    // use just the first two parts
                    if(resNameParts.length > 2) {
                        resName = resNameParts[0] + "." + resNameParts[1];
                    }
                    // check it was exported with functions
                    if(funcDefinitions != null && funcDefinitions.containsKey(resName)) {
                        continue;
                    }
                    writer.printSetRemark(resToDescr.getKey(), resToDescr.getValue());
                }

                // an empty line
                writer.printNewline();
            }

        });
    }

    /**
     * Runs one query per data source name and always creates an entry, even if it is empty, so
     * later lookups by name never return null.
     */
    private Map<String, Map<String, String>> fetchDescriptions(List<String> dsNames) throws SQLException {
        final Map<String, Map<String, String>> result =
                new HashMap<String, Map<String, String>>();
        for (String dsName : dsNames) {
            result.put(dsName, new HashMap<String, String>());
            ExportJDBCUtils.executeQuery(conn, sql.getSchemaResourceDescriptions(), dsName, (rs) -> {
                String fullName = rs.getString("fullName");
                String description = rs.getString("Description");
                result.get(dsName).put(fullName, description);
            });
        }
        return result;
    }

    public List<String> listDataSources() throws SQLException {
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getConnectionsAndDataSources(), "name");
    }

    /**
     * Export remarks for system schemas.
     * 
     * @throws SQLException
     */
    public void exportSystemSchemaRemarks() throws SQLException {
        // The system schema list is fixed, so this runs seven queries regardless of what is being
        // exported.
        Map<String, Map<String, String>> descriptions = fetchDescriptions(SYSTEM_SCHEMAS);

        descriptions.values().stream().flatMap(descrs -> descrs.entrySet().stream())
            .forEach(resToDescr -> writer.printSetRemark(resToDescr.getKey(), resToDescr.getValue()));
    }

    private void exportFunctions(Map<String, String> funcDefinitions, boolean exportAll, Set<String> funcNames) {
        if(funcDefinitions == null) {
            return;
        }

        for (Map.Entry<String, String> entry : funcDefinitions.entrySet()) {
            String funcName = entry.getKey();
            // Function names here are full names like "ds.func" as keyed in getFuncDefinitions; a
            // null set exports nothing unless exportAll is set.
            if(!exportAll && (funcNames == null || !funcNames.contains(funcName))) {
                continue;
            }

            writer.printImportFunction(entry.getValue());
        }
    }

    /**
     * Pull function definitions, grouped by data source name.
     * 
     * @param dsNames
     * @return
     * @throws SQLException
     */
    private Map<String, Map<String, String>> getFuncDefinitions(final Set<String> dsNames) throws SQLException {
        final Map<String, Map<String, String>> dsToDefinitions =
                new HashMap<String, Map<String, String>>();

        ExportJDBCUtils.executeQuery(conn, sql.getFunctionDefinitions(), (rs) -> {
            String name = rs.getString("name");
            // The data source is the text before the first dot; a name without a dot makes indexOf
            // return -1 and substring throw.
            String dsName = name.substring(0, name.indexOf("."));

            // skip functions of data sources not being exported
            if(!dsNames.contains(dsName)) {
                return;
            }

            String definition = rs.getString("definition");
            // remove the last character if it's a semicolon
            if(definition.endsWith(";")) {
                definition = definition.substring(0, definition.length() - 1);
            }

            if(!dsToDefinitions.containsKey(dsName)) {
                dsToDefinitions.put(dsName, new HashMap<String, String>());
            }
            Map<String, String> defs = dsToDefinitions.get(dsName);

            defs.put(name, definition);
        });

        return dsToDefinitions;
    }
}
