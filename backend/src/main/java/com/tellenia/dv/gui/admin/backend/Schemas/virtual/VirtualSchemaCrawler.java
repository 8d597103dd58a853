/*
 * Loads the SQL definitions of the requested procedures and views from SYSADMIN tables and orders
 * them by the creation order the server reports. The constructor does all the work once. It reads
 * procedure and view definitions into maps keyed by name and passes the views through
 * wrapViewDefinitions. It then merges both maps in server order and appends any names the server
 * did not list. Names are upper-cased on both sides so matching ignores case, and the result is
 * exposed through getOrderedDefinitions.
 */
package com.tellenia.dv.gui.admin.backend.Schemas.virtual;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class VirtualSchemaCrawler {

    private final static String PROC_PREFIX = "(PROC)";
    private static final String VIEW_PREFIX = "(VIEW)";
    private static final String PROCS_TABLE = "ProcDefinitions";
    private static final String VIEWS_TABLE = "ViewDefinitions";
    /**
     * Used by readDefinitions and orderDefinitions, which both run during construction, so the
     * connection must be open when the constructor is called.
     */
    private Connection conn;

    /**
     * Keys are upper-cased names and iteration order is creation order; the map is built once in
     * the constructor and the getter returns this same map.
     */
    private Map<String, String> orderedDefinitions;

    public VirtualSchemaCrawler(Connection conn, List<String> procedures, List<String> views) throws SQLException {
        this.conn = conn;

        // Both maps are read before the ordering call because orderDefinitions removes entries
        // from them as it resolves names.
        Map<String, String> procDefinitions = readDefinitions(procedures,PROCS_TABLE);
        Map<String, String> viewDefinitions = readDefinitions(views,VIEWS_TABLE);

        wrapViewDefinitions(viewDefinitions);

        orderedDefinitions = orderDefinitions(procDefinitions,viewDefinitions);
    }

    private void wrapViewDefinitions(Map<String, String> viewDefinitions) {
        for (Entry<String, String> entry : viewDefinitions.entrySet()) {
            String definition = entry.getValue();
            entry.setValue(definition);
        }
    }

    public Map<String, String> getOrderedDefinitions() {
        return orderedDefinitions;
    }

    /**
     * Returns a LinkedHashMap keyed by upper-cased name in the order requested. A requested name
     * with no matching row keeps an empty string, and duplicate names collapse into one entry. An
     * empty list returns an immutable empty map without querying.
     */
    private Map<String, String> readDefinitions(List<String> names, String jdbcTableName) throws SQLException {

        if (names.isEmpty()) {
            return Collections.emptyMap();
        }
        // make names uppercase to eliminate case sensitivity
        List<String> namesUCase = new ArrayList<String>();
        for (String name : names) {
            namesUCase.add(name.toUpperCase());
        }

        Map<String, String> statements = new LinkedHashMap<String, String>();
        // Pre-filling with empty strings fixes the map order to the request order before rows
        // arrive in whatever order the table returns them.
        for (String name : namesUCase) {
            statements.put(name, "");
        }

        ResultSet rs = conn.createStatement().executeQuery("SELECT name, definition FROM SYSADMIN." + jdbcTableName);

        // Rows for names not requested are skipped, and a later row with the same upper-cased name
        // overwrites an earlier one.
        while (rs.next()) {
            String name =  rs.getString("name").toUpperCase(); // make uppercase to
                                                               // eliminate case
                                                               // sensitivity
            if (namesUCase.contains(name)) {
                statements.put(name, trimDefinition(rs.getString("definition")));
            }
        }

        return statements;
    }

    /**
     * Removes only one trailing semicolon, so "SELECT 1;;" becomes "SELECT 1;", and text without
     * one is returned unchanged.
     */
    private String trimDefinition(String definition) {
        if(definition.endsWith(";")){
            definition = definition.substring(0, definition.length() - 1);
        }
        return definition;
    }

    /**
     * Asks the server for a comma-separated creation order, optionally wrapped in square brackets,
     * and copies definitions into a new LinkedHashMap in that order. Each element is trimmed,
     * upper-cased and must start with (VIEW) or (PROC); for example "[(VIEW) v1, (PROC) p1]"
     * yields keys V1 then P1. Elements without either prefix, or naming something not requested,
     * are skipped. Resolved names are removed from the input maps, so this call modifies them.
     */
    protected Map<String, String> orderDefinitions(Map<String, String> procDefinitions,
                                                 Map<String, String> viewDefinitions) throws SQLException {

        CallableStatement proc = null;
        proc = conn.prepareCall("{ ? = call SYSADMIN.getViewAndProcCreationOrder() }");
        proc.registerOutParameter(1, java.sql.Types.VARCHAR);
        proc.execute();
        String orderString = proc.getString(1);
        // Brackets are stripped only when both are present.
        if (orderString.startsWith("[") && orderString.endsWith("]")) {
            orderString = orderString.substring(1, orderString.length() - 1);
        }

        Map<String, String> orderedDefinitions = new LinkedHashMap<String, String>();
        String[] orderElements = orderString.split(","); //TODO What will happen, if names contain "," entity
        for (String element : orderElements) {
            element = element.trim().toUpperCase();

            if (element.startsWith(VIEW_PREFIX)) {
                // The name after the prefix is trimmed, so "(VIEW)  V1" and "(VIEW)V1" both give
                // V1.
                String name = element.substring(VIEW_PREFIX.length(), element.length()).trim();
                if(viewDefinitions.containsKey(name)){
                    orderedDefinitions.put(name, viewDefinitions.get(name));
                    viewDefinitions.remove(name); // we need to remove resolved names from unresolved map
                }
            } else  if (element.startsWith(PROC_PREFIX)) {
                String name = element.substring(PROC_PREFIX.length(), element.length()).trim();
                if(procDefinitions.containsKey(name)){
                    orderedDefinitions.put(name, procDefinitions.get(name));
                    procDefinitions.remove(name); // we need to remove resolved names from unresolved map
                }
            }
        }

        // Unresolved views, then unresolved procedures, go after all ordered entries with their
        // definitions as read.
        for (Entry<String, String> entry : viewDefinitions.entrySet()) {  // now we add only unresolved definitions
            orderedDefinitions.put(entry.getKey(), entry.getValue());
        }

        for (Entry<String, String> entry : procDefinitions.entrySet()) {  // now we add only unresolved definitions
            orderedDefinitions.put(entry.getKey(), entry.getValue());
        }

        return orderedDefinitions;
    }
}
