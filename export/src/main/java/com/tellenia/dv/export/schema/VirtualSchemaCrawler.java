package com.tellenia.dv.export.schema;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crawler looking for objects to export
 * 
 */
public class VirtualSchemaCrawler {

    /**
     * One view, procedure or function body read from the server, with whether its last run failed.
     */
    static class Definition {
        public final String name; // name of the definition object
        public final String definition; // definition object itself

        private Type type; // definition type
        private boolean failed;

        static enum Type {
            VIEW, PROCEDURE, FUNCTION;
        }

        public Definition(String name, String definition, Type type, boolean failed) {
            this.name = name;
            this.definition = definition;
            this.type = type;
            this.failed = failed;
        }

        public boolean isView() {
            return this.type == Type.VIEW;
        }

        public boolean isFunction() {
            return this.type == Type.FUNCTION;
        }

        public String getDefinition() {
            return definition;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns true if the last execution status for this component was FAILED.
         * 
         * @return
         */
        public boolean isFailed() {
            return failed;
        }
    }

    private static final String FAILED = "FAILED";

    /**
     * Prefix to mark projected (view + procedures) objects.
     */
    private static final String PROC_PREFIX = "(PROC)";
    private static final String VIEW_PREFIX = "(VIEW)";

    private Connection conn;
    private Map<String, Definition> orderedDefinitions;
    private ISqlFacade sql;

    /**
     * Reads in the definitions of the given procedures, functions and views and orders them.
     * 
     * @param conn
     * @param sql
     * @param procedures
     * @param functions
     * @param views
     * @throws SQLException
     */
    public VirtualSchemaCrawler(Connection conn, ISqlFacade sql, List<String> procedures, List<String> functions, List<String> views) throws SQLException {
        this.conn = conn;
        this.sql = sql;

        Map<String, Definition> procDefinitions = readDefinitions(sql.getProcDefinitions(), procedures, Definition.Type.PROCEDURE);
        Map<String, Definition> funcDefinitions = readDefinitions(sql.getFunctionDefinitions(), functions, Definition.Type.FUNCTION);
        Map<String, Definition> viewDefinitions = readDefinitions(sql.getViewDefinitions(), views, Definition.Type.VIEW);

        orderedDefinitions = orderDefinitions(procDefinitions, funcDefinitions, viewDefinitions);
    }

    /**
     * Return definitions in order suitable for creation.
     * 
     * @return
     */
    public Map<String, Definition> getOrderedDefinitions() {
        return orderedDefinitions;
    }

    /**
     * Views and procedures are placed in the order the server reports, then all functions, then
     * any requested view or procedure the order string did not mention.
     */
    protected Map<String, Definition> orderDefinitions(Map<String, Definition> procDefinitions, Map<String, Definition> funcDefinitions, Map<String, Definition> viewDefinitions) throws SQLException {
        // read list of names from server
        String orderString = ExportJDBCUtils.listQueryStringRows(conn, sql.getViewAndProcCreationOrder(), "creationOrder").get(0);

        // cut off brackets, if necessary
        if(orderString.startsWith("[") && orderString.endsWith("]")) {
            orderString = orderString.substring(1, orderString.length() - 1);
        }

        Map<String, Definition> orderedDefinitions =
                new LinkedHashMap<String, VirtualSchemaCrawler.Definition>();

        // Plain split on commas, so a name containing a comma would be cut in two.
        String[] orderElements = orderString.split(",");
        // add views and procedures in the very order
        for (String element : orderElements) {
            element = element.trim();
            // check if it's a view
            if(element.startsWith(VIEW_PREFIX)) {
                String name = element.substring(VIEW_PREFIX.length()).trim().toUpperCase();
                // check it's a view we need to add at all
                if(viewDefinitions.containsKey(name)) {
                    // Keys carry the prefix so a view and a procedure of the same name do not
                    // overwrite each other.
                    orderedDefinitions.put(VIEW_PREFIX + name, viewDefinitions.get(name));
                    // remove it - ensure each view only gets into a
                    // definition list once
                    viewDefinitions.remove(name);
                }
            } else if(element.startsWith(PROC_PREFIX)) {
                String name = element.substring(PROC_PREFIX.length()).trim().toUpperCase();
                // check it's a procedure we need to add at all
                if(procDefinitions.containsKey(name)) {
                    orderedDefinitions.put(PROC_PREFIX + name, procDefinitions.get(name));
                    // ensure to add it only once
                    procDefinitions.remove(name);
                }
            }
        }

        // add all the functions
        orderedDefinitions.putAll(funcDefinitions);

        // add remaining views and procs (in arbitrary order)
        for (Map.Entry<String, Definition> entry : viewDefinitions.entrySet()) {
            // These entries keep the definitions read from the server.
            orderedDefinitions.put(VIEW_PREFIX + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Definition> entry : procDefinitions.entrySet()) {
            orderedDefinitions.put(PROC_PREFIX + entry.getKey(), entry.getValue());
        }

        return orderedDefinitions;
    }

    /**
     * Dig into the server to fetch definitions of the given names.
     * 
     * @return
     * @throws SQLException
     */
    private Map<String, Definition> readDefinitions(String sqlQuery, List<String> names, final Definition.Type type) throws SQLException {
        // An empty request returns an immutable map; orderDefinitions only removes from it after a
        // successful containsKey, which never happens on an empty map.
        if(names.isEmpty()) {
            return Collections.emptyMap();
        }

        // convert short names to uppercase
        List<String> namesUCase = new ArrayList<String>();
        for (String name : names) {
            namesUCase.add(name.toUpperCase());
        }

        final Map<String, Definition> procs = new HashMap<String, Definition>();
        ExportJDBCUtils.executeQuery(conn, sqlQuery, new IRowProcessor() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {

                String definition = rs.getString("definition");

                // skip empty definitions
                if(definition == null) {
                    return;
                }

                String name = rs.getString("name");

                // match expected names
                if(namesUCase.contains(name.toUpperCase())) {
                    // The state column is compared to FAILED ignoring case; null counts as not
                    // failed.
                    procs.put(name.toUpperCase(), new Definition(name, trimDefinition(definition), type, FAILED.equalsIgnoreCase(rs.getString("state"))));
                }
            }

        });

        return procs;
    }

    private String trimDefinition(String definition) {
        // remove the last character if it's a semicolon
        if(definition.endsWith(";")) {
            definition = definition.substring(0, definition.length() - 1);
        }
        return definition;
    }
}
