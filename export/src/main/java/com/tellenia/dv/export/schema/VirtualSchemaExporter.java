/*
 * Writes a script that creates virtual schemas and then imports views, procedures and functions in
 * the order a crawler computes over the connection. export prints a header, one create statement
 * per schema, then one import statement or warning per crawled definition. The list methods query
 * names through the same connection and SQL facade. The shared writer's separator is changed for a
 * single statement and then restored.
 */
package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VirtualSchemaExporter {

    private Connection conn;
    private VirtualSchemaWriter writer;
    private ISqlFacade sql;

    public VirtualSchemaExporter( Connection conn, ISqlFacade sql, VirtualSchemaWriter writer ) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    /**
     * Returns before the header is printed when all four lists are empty; only functions may be
     * null, which counts as empty.
     */
    public void export(List<String> virtualSchemas, List<String> procedures, List<String> functions, List<String> views) throws SQLException {
        if (virtualSchemas.isEmpty() && procedures.isEmpty() && (functions == null || functions.isEmpty()) && views.isEmpty()) {
            return;
        }

        writer.printHeader();
        exportSchemas(virtualSchemas);
        exportViewsAndProcsAndFuncs(procedures, functions, views);
    }

    private void exportSchemas(List<String> virtualSchemas) {
        for (String virtualSchema : virtualSchemas) {
            // A name equal to VIEWS in any letter case gets no create statement.
            if(!(virtualSchema.toUpperCase()).equals("VIEWS")) {
                writer.printCreateVirtualSchema(virtualSchema);
                writer.printNewline();
            }
        }
    }

    private void exportViewsAndProcsAndFuncs(List<String> procedures, List<String> functions, List<String> views) throws SQLException {
        // The crawler fixes the order; iterating its map keeps that order in the output.
        Map<String, VirtualSchemaCrawler.Definition> orderedDefinitions = new VirtualSchemaCrawler(conn, sql, procedures, functions, views).getOrderedDefinitions();
        for (Map.Entry<String, VirtualSchemaCrawler.Definition> entry : orderedDefinitions.entrySet()) {
            VirtualSchemaCrawler.Definition definition = entry.getValue();
            String name = entry.getKey();
            if (definition != null) {
                // Non-views get a () suffix, so a failed procedure s.p warns "s.p() is failed" and
                // a view s.v warns "s.v is failed"; the definition is still printed after the
                // warning.
                String failedString = (definition.isView() ? "" : "()") + " is failed";
                if (definition.isFailed()) {
                    writer.printWarning(name + failedString);
                }
                String def = addLineBreak(definition.definition);
                String separator = writer.getSeparator();
                // A definition ending in a line separator gets the trimmed separator for this one
                // statement; the original is restored below so later statements are unaffected.
                if (definition.isView()) {
                    if (def.endsWith(System.lineSeparator())) {
                        writer.setSeparator(separator.trim());
                    }
                    writer.printImportView(def);
                 } else if (definition.isFunction()) {
                     if (def.endsWith(System.lineSeparator())) {
                         writer.setSeparator(separator.trim());
                     }
                    writer.printImportFunction(def);
                 } else {
                        if (def.endsWith(System.lineSeparator())) {
                            writer.setSeparator(separator.trim());
                        }
                    writer.printImportProcedure(def);
                }
                writer.setSeparator(separator);
            } else {
                // A name mapped to null gets only a warning and no import statement.
                writer.printWarning("Definition for '" + name + "' not found");
            }

            writer.printNewline();
        }
    }
    
    // A trailing line comment would swallow the statement end, so a line break is appended
    private String addLineBreak(String definition) {
        // Only the text after the last \n is checked, so "SELECT 1 -- total" gains a line break
        // and a -- on an earlier line does not; a -- inside a quoted string on that line also
        // counts.
        String[] parts =  definition.split("\n");
        if (parts[parts.length -1].contains("--")) {
            definition = definition + System.lineSeparator();
        }
        return definition;
    }

    public List<String> listVirtualProcs(Set<String> virtualSchemas) throws SQLException {
        // Keeps names whose text before the first dot is in the set, compared case-sensitively;
        // "sales.load" is kept when the set holds "sales", and a name with no dot is compared
        // whole.
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getProcDefinitions(), "name").stream().filter(p -> virtualSchemas.contains(p.split("\\.")[0]))
            .collect(Collectors.toList());
    }

    public List<String> listVirtualFuncs(Set<String> virtualSchemas) throws SQLException {
        // Same schema filter as listVirtualProcs, applied to function names.
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getFunctionDefinitions(), "name").stream().filter(p -> virtualSchemas.contains(p.split("\\.")[0]))
            .collect(Collectors.toList());
    }

    public List<String> listVirtualSchemas() throws SQLException {
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getVirtualSchemas(), "name");
    }
    
    public List<String> listVirtualViews() throws SQLException {
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getViewDefinitions(), "name");
    }
    
}
