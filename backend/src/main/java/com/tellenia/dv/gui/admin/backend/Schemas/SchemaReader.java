/*
 * Reads catalog metadata through a JDBC connection from the SYS and SYSADMIN system tables and
 * builds Schema, VirtualSchema, Table, Column, Index and Definition objects from it, plus change
 * lists from the sync_dv tables. The bulk path, collectSchemas, first builds two name-keyed
 * indexes, one of plain schemas and one of virtual schemas. It then fills connection properties
 * and runs one query each over all tables, procedures and functions, attaching each row to the
 * indexed schema of the same name and dropping rows whose schema is in neither index. The
 * single-schema path, readSchema, runs the same steps with each query filtered by schema name and
 * sets the returned lists directly. Column, parameter and index lookups are separate calls made
 * per table or routine, and no method here closes the connection it is given.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has no mutable fields, only the two constant arrays; every method works on the connection passed
 * in and releases its own statements and result sets through JDBCUtils.safeClose.
 */
public class SchemaReader {
    

	protected static final String[] TABLE_TYPES = new String[]{"TABLE", "SYSTEM TABLE", "VIEW"};
    /**
     * Data types that getColumnNames leaves out when skipNonComparable is true; each value is
     * appended to the SQL as its own DataType<> condition, exactly as written here.
     */
    protected static final String[] NON_COMPARABLE_DATATYPES_TYPES = new String[]{"clob", "varbinary", "object", "xml",
                                                                                  "blob", "json", "geometry",
                                                                                  "geography"};
    
    /**
     * Loads every row of SYSADMIN.VirtualSchemas into a map keyed by the name column; readSchemas
     * uses it to send a schema name to the virtual index instead of creating a plain Schema. If
     * two rows share a name, the later row replaces the earlier one.
     */
    private Map<String, VirtualSchema> readVirtualSchemas(Connection conn) throws SQLException {
    	Map<String, VirtualSchema> schemas = new HashMap<>();
    	
    	Statement st = conn.createStatement();
    	ResultSet rs = st.executeQuery("SELECT * FROM SYSADMIN.VirtualSchemas");
    	while(rs.next()) {
    		String name = rs.getString("name");
    		VirtualSchema virtualSchema = new VirtualSchema(rs.getLong("id"), name, rs.getTimestamp("creationDate"));
    		schemas.put(name, virtualSchema);
    	}
    	JDBCUtils.safeClose(rs, st);
    	return schemas;
    }
    
    /**
     * Collect schemas
     * 
     * @param schemas
     * @param virtualSchemas 
     * @param conn
     * @throws SQLException
     */
    public void collectSchemas(List<Schema> schemas, List<VirtualSchema> virtualSchemas, Connection conn) throws SQLException {

        // Both indexes are keyed by schema name and shared by every step below. The caller's lists
        // receive the values only after all steps finish, so a SQLException part way through
        // leaves both caller lists unchanged.
        Map<String, Schema> schemaIndexes = new HashMap<String, Schema>();
        Map<String, VirtualSchema> virtualSchemaIndexes = new HashMap<String, VirtualSchema>();

        // Must run first: the table, procedure and function steps only attach rows to schemas
        // already present in one of the two indexes, so with empty indexes every catalog row would
        // be dropped.
        readSchemas(conn, schemaIndexes, virtualSchemaIndexes);
        // Only the plain index is passed, so virtual schemas get no template, translator or
        // connection properties here; unless exactly one plain schema was found, the properties
        // query runs without a name filter.
        readSourceSchemaProperties(conn, schemaIndexes);
        getTables(schemaIndexes, virtualSchemaIndexes, conn);
        getProcedures(schemaIndexes, virtualSchemaIndexes, conn);
        getFunctions(schemaIndexes, virtualSchemaIndexes, conn);
        
        // Function definitions are fetched lazily on the first function found, so
        // SYSADMIN.FunctionDefinitions is read at most once, and not at all when no plain schema
        // has functions. Only functions of schemas in the plain index are visited; functions
        // attached to virtual schemas get no definition from this loop.
        Map<String, Definition> funcDefs = null;
        for (Schema schema : schemaIndexes.values()) {
            for (Table func : schema.getFunctions()) {
                if (funcDefs == null) {
                    funcDefs = getFunctionDefinitions(conn);
                }
                // The definitions map ignores letter case, so a full name that differs from a
                // definition row's name only in case still matches; a function with no matching
                // row is given null.
                func.setDefinition(funcDefs.get(func.getFullName()));
            }
        }

        schemas.addAll(schemaIndexes.values());
        virtualSchemas.addAll(virtualSchemaIndexes.values());
    }

    /**
     * Builds one Schema for the given name without checking that it exists; an unknown name yields
     * a Schema whose table, procedure and function lists are empty and whose property setters are
     * never called. Unlike collectSchemas, it never consults VirtualSchemas or the DataSources
     * failed flag.
     */
    public Schema readSchema(String schemaName, Connection conn) throws SQLException {

        Map<String, Schema> schemaIndexes = new HashMap<String, Schema>();

        Schema schema = new Schema(schemaName);
        schema.setSystem(DatasourceService.isSystemName(schemaName));
        // A one-entry index makes readSourceSchemaProperties add a WHERE filter for this name
        // instead of reading every connection.
        schemaIndexes.put(schemaName, schema);

        readSourceSchemaProperties(conn, schemaIndexes);
        schema.setTables(getTables(schema, conn));
        schema.setProcedures(getProcedures(schema, conn));
        schema.setFunctions(getFunctions(schema, conn));

        // Same lazy definition lookup as in collectSchemas: the definitions table is read only if
        // this schema has at least one function.
        Map<String, Definition> funcDefs = null;
        for (Table func : schema.getFunctions()) {
            if (funcDefs == null) {
                funcDefs = getFunctionDefinitions(conn);
            }
            func.setDefinition(funcDefs.get(func.getFullName()));
        }

        
        return schema;
    }
    /**
     * do not use
     */
    @Deprecated
    public Schema readSchemaDescription(String schemaName, Connection conn) throws SQLException {

        // Fills only the system flag and the connection properties of the named schema, leaving
        // its tables, procedures and functions unread.
        Map<String, Schema> schemaIndexes = new HashMap<String, Schema>();

        Schema schema = new Schema(schemaName);
        schema.setSystem(DatasourceService.isSystemName(schemaName));
        schemaIndexes.put(schemaName, schema);

        readSourceSchemaProperties(conn, schemaIndexes);
        
        return schema;
    }
    
    /**
     * Collects procedure definitions from "sysadmin.ProcDefinitions" table for
     * the provided connection.
     *
     * @param conn
     * @return map of procedure definitions
     * @throws SQLException
     */
    public Map<String, Definition> getProcedureDefinitions(Connection conn) throws SQLException {
        // Keys definitions by the exact name column in a HashMap, so unlike getFunctionDefinitions
        // a lookup must match letter case; duplicate names keep the last row read.
        Map<String, Definition> defs = new HashMap<String, Definition>();

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM SYSADMIN.ProcDefinitions");

        while (rs.next()) {
            defs.put(rs.getString("name"), new Definition(rs.getString("definition"), rs.getString("state"), rs.getString("failureReason")));
        }
        JDBCUtils.safeClose(rs, st);

        return defs;
    }

    /**
     * Collects function definitions from "sysadmin.FunctionDefinitions" table
     * for the provided connection.
     *
     * @param conn
     * @return map of function definitions
     * @throws SQLException
     */
    public Map<String, Definition> getFunctionDefinitions(Connection conn) throws SQLException {
        // CASE_INSENSITIVE_ORDER makes names that differ only in case one key, so the later of two
        // such rows replaces the earlier, and get() ignores case when collectSchemas and
        // readSchema look up functions.
        Map<String, Definition> defs = new TreeMap<String, Definition>(String.CASE_INSENSITIVE_ORDER);

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM SYSADMIN.FunctionDefinitions");

        while (rs.next()) {
            defs.put(rs.getString("name"), new Definition(rs.getString("definition"), rs.getString("state"), rs.getString("failureReason")));
        }
        JDBCUtils.safeClose(rs, st);

        return defs;
    }

    /**
     * Collects view definitions from "sysadmin.ViewDefinitions" table for the
     * provided connection.
     *
     * @param conn
     * @return map of view definitions
     * @throws SQLException
     */
    public Map<String, ViewDefinition> getViewDefinitions(Connection conn) throws SQLException {
        // Keyed case-sensitively by name, like procedure definitions; inSyncWithSource is read
        // with getBoolean, so a SQL NULL there becomes false.
        Map<String, ViewDefinition> viewDefs = new HashMap<String, ViewDefinition>();

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM SYSADMIN.ViewDefinitions");

        while (rs.next()) {
            viewDefs.put(rs.getString("name"), new ViewDefinition(rs.getString("definition"),
                                                                  rs.getBoolean("inSyncWithSource"),
                                                                  rs.getString("notInSyncReason"),
                                                                  rs.getString("state"),
                                                                  rs.getString("failureReason")));
        }
        JDBCUtils.safeClose(rs, st);

        return viewDefs;
    }

    /**
     * Collect available schemas and their nodes
     *
     * @param conn
     * @throws SQLException
     */
    private void readSchemas(Connection conn, Map<String, Schema> schemaIndexes, Map<String, VirtualSchema> virtualSchemaIndexes) throws SQLException {

    	// Virtual schema names are loaded before the join so that each joined row below can be
    	// sent to the right index.
    	Map<String, VirtualSchema> virtualSchemas = readVirtualSchemas(conn);
        Statement st = conn.createStatement();
        // The FULL OUTER JOIN yields a row for each name found in SYS.Schemas, in
        // SYSADMIN.DataSources or in both; a data source with no schema row comes back with
        // schName null.
        ResultSet rs = st.executeQuery("SELECT sch.Name as schName, ds.name as dsName, ds.failed as failed FROM SYS.Schemas sch FULL OUTER JOIN SYSADMIN.DataSources ds on sch.Name = ds.name");
        // Per-row flag; it is reset at the end of each iteration so that a failure on one row
        // never carries into the next.
        boolean failed = false;
        while (rs.next()) {
            String schemaName = rs.getString("schName");
            // Example: a data source "src1" with no schema row gives schName null and dsName
            // "src1", so a Schema named "src1" is created and marked failed, unless "src1" is also
            // a virtual schema name.
            if (schemaName == null) {
                schemaName = rs.getString("dsName");
                failed = true;
            } else {
                // For a schema with a matching data source, the DataSources failed column decides.
                // For a schema with no data source row that column is SQL NULL, getBoolean returns
                // false, and the schema is not marked failed.
                if (rs.getBoolean("failed")) {
                    failed = true;
                }
            }
            // A name listed in VirtualSchemas goes only to the virtual index, and neither the
            // system flag nor the failed flag is applied to it.
            if (virtualSchemas.containsKey(schemaName)) {
            	virtualSchemaIndexes.put(schemaName, virtualSchemas.get(schemaName));
            } else {
                Schema schema = new Schema(schemaName);
                schema.setSystem(DatasourceService.isSystemName(schemaName));
                schema.setFailed(failed);
                schemaIndexes.put(schemaName, schema);
                
            }
            failed = false;
        }
        JDBCUtils.safeClose(rs, st);
    }

    /**
     * Loads source schema properties of existing schemas, see
     * {@link #readSchemas(Connection, Map, Map)}. For matching datasources only.
     *
     * @param conn
     * @param schemaIndexes Schema index (by name)
     * @throws SQLException
     */
    private void readSourceSchemaProperties(Connection conn, Map<String, Schema> schemaIndexes) throws SQLException {

        // Copies connection settings into Schema objects already in the index. The inner join on
        // DataSources limits rows to connections that also exist as data sources.
        Statement st = conn.createStatement();
        String sql = "SELECT c.name,"
                + "template,"
                + "translator,"
                + "properties,"
                + "encryptedProperties,"
                + "connectionUrl,"
                + "modelProperties,"
                + "encryptedModelProperties,"
                + "translatorProperties,"
                + "encryptedTranslatorProperties"
                + " FROM SYSADMIN.Connections c"
                + " join SYSADMIN.DataSources d on c.name=d.name";
        // With exactly one entry, as in readSchema and readSchemaDescription, the name is passed
        // through JDBCUtils.toSqlString and appended as a WHERE clause so that only that
        // connection is read; with zero or several entries, all rows are fetched and filtered in
        // the loop.
        if (schemaIndexes.size() == 1) {
            String schemaName = schemaIndexes.keySet().iterator().next();
            sql += " WHERE c.name = " + JDBCUtils.toSqlString(schemaName);
        }

        ResultSet rs = st.executeQuery(sql);
        while (rs.next()) {
            String name = rs.getString("name");
            // Only connections whose name is a key of this index are copied; a name that is also
            // in the virtual index is never a key here.
            if (schemaIndexes.containsKey(name)) {
                Schema schema = schemaIndexes.get(name);
                schema.setTemplateName(rs.getString("template"));
                schema.setTranslatorName(rs.getString("translator"));
                schema.setProperties(rs.getString("properties"));
                schema.setEncryptedProperties(rs.getString("encryptedProperties"));
                schema.setConnectionUrl(rs.getString("connectionUrl"));
                schema.setModelProperties(rs.getString("modelProperties"));
                schema.setEncryptedModelProperties(rs.getString("encryptedModelProperties"));
                schema.setTranslatorProperties(rs.getString("translatorProperties"));
                schema.setEncryptedTranslatorProperties(rs.getString("encryptedTranslatorProperties"));
            }
        }
        JDBCUtils.safeClose(rs, st);
    }

	/**
	 * Returns the column names of one table from SYS.Columns, in the order the query yields them,
	 * since there is no ORDER BY. Example: with skipNonComparable the SQL gains eight conditions,
	 * starting with AND DataType<>'clob', so a table "t" in schema "s" with columns id integer and
	 * doc clob returns only "id", or "s.t.id" when fullName is true.
	 */
	public List<String> getColumnNames(String tableName, String schemaName, boolean skipNonComparable, boolean fullName, Connection conn) throws SQLException {	
		 
		 List<String> columns = new ArrayList<>();
	        PreparedStatement st = null;
	        ResultSet rs = null;
	        try {
	            String sql = "SELECT Name FROM SYS.Columns WHERE SchemaName=? AND TableName=?";
	            if (skipNonComparable) {
	                for (String dataType : NON_COMPARABLE_DATATYPES_TYPES) {
	                    // The data type strings come from the constant array, so only the schema
	                    // and table names are bound as parameters.
	                    sql += " AND DataType<>'" + dataType + "'";
	                }
	            }
	            st = conn.prepareStatement(sql);
	            st.setString(1, schemaName);
	            st.setString(2, tableName);
	
	            rs = st.executeQuery();
	            while (rs.next()) {
	                String name = rs.getString("Name");
	                if (fullName) {
	                    // The full form joins the schema and table arguments as given, not values
	                    // read back from the row.
	                    name = schemaName + "." + tableName + "." + name;
	                }
	                columns.add(name);
	            }
	        } finally {
	            JDBCUtils.safeClose(rs, st);
	        }
	        return columns;
	}
	
    /**
     * Read context of all available procedures based on provided schemas list
     *
     * @param schemas
     * @param conn
     * @throws SQLException
     */
    private void getProcedures(Map<String, Schema> schemas, Map<String, VirtualSchema> virtualSchemaIndexes, Connection conn) throws SQLException {

        // Bulk counterpart of getProcedures(Schema, Connection): one unfiltered query over
        // SYS.Procedures, with each row attached to the schema of the same name. Catalog
        // attributes are joined on the string schema.procedure, so a procedure "p" in schema "s"
        // picks up the attributes row named "s.p"; procedures read here get cardinality 0.
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT p.SchemaName, p.Name, p.Description, p.OriginalDescription, ca.attributes FROM "
                    + "SYS.Procedures p LEFT JOIN SYSADMIN.DataCatalogAttributes ca "
                    + "ON p.SchemaName || '.' || p.Name=ca.name ";

            st = conn.prepareStatement(stmt);
            rs = st.executeQuery();

            while (rs.next()) {
                String schemaName = rs.getString("SchemaName");
                // The virtual index is checked first, so it wins when a name is in both maps; rows
                // for schemas in neither map are skipped.
                Schema schema = virtualSchemaIndexes.containsKey(schemaName) ? virtualSchemaIndexes.get(schemaName) : schemas.get(schemaName);
                if (schema != null) {
                    schema.addProcedure(new Table(schemaName,
                            rs.getString("Name"), Table.Type.PROCEDURE,
                            rs.getString("Description"),
                            rs.getString("OriginalDescription"), 0,
                            rs.getString("attributes")));
                }
            }
            JDBCUtils.safeClose(rs, st);
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }

    /**
     * Read context of all available functions based on provided schemas list
     *
     * @param schemas
     * @param conn
     * @throws SQLException
     */
    private void getFunctions(Map<String, Schema> schemas, Map<String, VirtualSchema> virtualSchemaIndexes, Connection conn) throws SQLException {

        // Same as the bulk procedure read but over SYS.Functions. DISTINCT makes rows that agree
        // on all five selected columns into a single Table.
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT DISTINCT f.SchemaName, f.Name, f.Description, f.OriginalDescription, ca.attributes FROM "
                    + "SYS.Functions f LEFT JOIN SYSADMIN.DataCatalogAttributes ca "
                    + "ON f.SchemaName || '.' || f.Name=ca.name ";

            st = conn.prepareStatement(stmt);
            rs = st.executeQuery();

            while (rs.next()) {
                String schemaName = rs.getString("SchemaName");
                Schema schema = virtualSchemaIndexes.containsKey(schemaName) ? virtualSchemaIndexes.get(schemaName) : schemas.get(schemaName);
                if (schema != null) {
                    schema.addFunction(new Table(schemaName,
                            rs.getString("Name"), Table.Type.FUNCTION,
                            rs.getString("Description"),
                            rs.getString("OriginalDescription"), 0,
                            rs.getString("attributes")));
                }
            }
            JDBCUtils.safeClose(rs, st);
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }

    /**
     * Read list of all available tables and views for a provided
     * schema
     *
     * @param schema
     * @param conn
     * @throws SQLException
     */
    public List<Table> getTables(Schema schema, Connection conn) throws SQLException {

    	// Reads the tables and views of one schema. Each row's Type and IsPhysical choose the
    	// Table.Type through parseTableType, a SQL NULL Cardinality read with getLong becomes 0,
    	// and attributes join on the string "schema.table".
    	PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT SYS.Tables.*, SYSADMIN.DataCatalogAttributes.attributes FROM "
                    + "SYS.Tables LEFT JOIN SYSADMIN.DataCatalogAttributes "
                    + "ON SYS.Tables.SchemaName || '.' || SYS.Tables.Name=SYSADMIN.DataCatalogAttributes.name "
                    + "WHERE SchemaName=?";

            st = conn.prepareStatement(stmt);
            st.setString(1, schema.getName());
            rs = st.executeQuery();
        

        List<Table> tables = new ArrayList<Table>();
        while (rs.next()) {
            Table.Type tableType = parseTableType(rs.getString("Type"), rs.getBoolean("IsPhysical"));

            final String schemaName = rs.getString("SchemaName");            
            Table t = new Table(schemaName,
                    rs.getString("Name"), tableType,
                    rs.getString("Description"),
                    rs.getString("OriginalDescription"),
                    rs.getLong("Cardinality"),
                    rs.getString("attributes"));                       
            tables.add(t);

        }
        return tables;
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }
    
    /**
     * Read list of all available procedures for a provided
     * schema
     *
     * @param schema
     * @param conn
     * @throws SQLException
     */
    public List<Table> getProcedures(Schema schema, Connection conn) throws SQLException {

    	// Single-schema procedure read; the list is built and returned inside the try, so the
    	// finally block releases the statement only after every row has been consumed.
    	PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT p.SchemaName, p.Name, p.Description, p.OriginalDescription, ca.attributes FROM "
                    + "SYS.Procedures p LEFT JOIN SYSADMIN.DataCatalogAttributes ca "
                    + "ON p.SchemaName || '.' || p.Name=ca.name "
                    + "WHERE p.SchemaName=? ";

            st = conn.prepareStatement(stmt);
            st.setString(1, schema.getName());
            rs = st.executeQuery();
        

        List<Table> procedures = new ArrayList<>();
        while (rs.next()) {
        	final String schemaName = rs.getString("SchemaName");
            Table t = new Table(schemaName,
                    rs.getString("Name"), Table.Type.PROCEDURE,
                    rs.getString("Description"),
                    rs.getString("OriginalDescription"), 0,
                    rs.getString("attributes"));
            procedures.add(t);
        }
        return procedures;
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }
    
    /**
     * Read list of all available functions for a provided
     * schema
     *
     * @param schema
     * @param conn
     * @throws SQLException
     */
    public List<Table> getFunctions(Schema schema, Connection conn) throws SQLException {

    	// Single-schema function read, with the same DISTINCT merging of identical rows as the
    	// bulk version.
    	PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT DISTINCT f.SchemaName, f.Name, f.Description, f.OriginalDescription, ca.attributes FROM "
                    + "SYS.Functions f LEFT JOIN SYSADMIN.DataCatalogAttributes ca "
                    + "ON f.SchemaName || '.' || f.Name=ca.name "
                    + "WHERE f.SchemaName=?";

            st = conn.prepareStatement(stmt);
            st.setString(1, schema.getName());
            rs = st.executeQuery();
        

        List<Table> functions = new ArrayList<>();
        while (rs.next()) {
        	final String schemaName = rs.getString("SchemaName");
            Table t = new Table(schemaName,
                    rs.getString("Name"), Table.Type.FUNCTION,
                    rs.getString("Description"),
                    rs.getString("OriginalDescription"), 0,
                    rs.getString("attributes"));
            functions.add(t);
        }
        return functions;
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }
        
    /**
     * Read context of all available tables and views based on provided schemas
     * list
     *
     * @param schemas
     * @param conn
     * @throws SQLException
     */
    private void getTables(Map<String, Schema> schemas, Map<String, VirtualSchema> virtualSchemaIndexes, Connection conn) throws SQLException {

        // Loads every row of SYS.Tables in one query instead of one query per schema, and attaches
        // each row to the indexed schema of the same name; rows of unindexed schemas are dropped.
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String stmt = "SELECT SYS.Tables.*, SYSADMIN.DataCatalogAttributes.attributes FROM "
                    + "SYS.Tables LEFT JOIN SYSADMIN.DataCatalogAttributes "
                    + "ON SYS.Tables.SchemaName || '.' || SYS.Tables.Name=SYSADMIN.DataCatalogAttributes.name";

            st = conn.prepareStatement(stmt);
            rs = st.executeQuery();   

            while (rs.next()) {
                Table.Type tableType = parseTableType(rs.getString("Type"), rs.getBoolean("IsPhysical"));

                String schemaName = rs.getString("SchemaName");
                // Same routing as the bulk procedure read: virtual index first, then plain index.
                Schema schema = virtualSchemaIndexes.containsKey(schemaName) ? virtualSchemaIndexes.get(schemaName) : schemas.get(schemaName);
                if (schema != null) {
                    schema.addTable(new Table(schemaName,
                            rs.getString("Name"),
                            tableType,
                            rs.getString("Description"),
                            rs.getString("OriginalDescription"),
                            rs.getLong("Cardinality"),
                            rs.getString("attributes")));

                }
            }
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
    }

    
    /**
     * Read list of all available columns for a provided table
     *
     * @param table
     * @param conn
     * @throws SQLException
     */
    public List<Column> getColumns(Table table, Connection conn) throws SQLException {
        // Reads the columns of one table in Position order. Values read with getInt or getLong
        // turn SQL NULL into 0, while values read with getString stay null, so for Length,
        // Precision, DistinctCount and NullCount a missing value arrives as 0.
        PreparedStatement st = null;
        ResultSet rs = null;
        List<Column> columns = new ArrayList<Column>();
        try {
            String stmt = "SELECT SYS.Columns.*, SYSADMIN.DataCatalogAttributes.attributes FROM "
                    + "SYS.Columns LEFT JOIN SYSADMIN.DataCatalogAttributes "
                    + "ON SYS.Columns.SchemaName || '.' || SYS.Columns.TableName || '.' || "
                    + "SYS.Columns.Name=SYSADMIN.DataCatalogAttributes.name WHERE SchemaName=? AND TableName=?"
                    + " ORDER BY Position";

            st = conn.prepareStatement(stmt);
            st.setString(1, table.getSchemaName());
            st.setString(2, table.getName());
            rs = st.executeQuery();

            while (rs.next()) {

                Column column = new Column(
                        rs.getString("DataType"),
                        rs.getString("Name"),
                        rs.getString("attributes"));

                column.setColumnSize(rs.getInt("Length"));
                column.setPrecision(rs.getInt("Precision"));
                column.setNullable(rs.getString("NullType"));
                column.setCharacterOctetLength(rs.getString("CharOctetLength"));
                column.setDefaultValue(rs.getString("DefaultValue"));
                column.setDescription(rs.getString("Description"));
                column.setOriginalDescription(rs.getString("OriginalDescription"));
                column.setOrdinalPosition(rs.getString("Position"));
                column.setNumericScale(rs.getString("Scale"));
                column.setProcedureParamType(null); //place holder
                column.setMinRange(rs.getString("MinRange"));
                column.setMaxRange(rs.getString("MaxRange"));
                column.setDistinctCount(rs.getLong("DistinctCount"));
                column.setNullCount(rs.getLong("NullCount"));

                columns.add(column);
            }
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
        return columns;
    }

    /**
     * Read list of all available procedure parameters for a provided procedure
     *
     * @param procedure
     * @param conn
     * @throws SQLException
     */
    public List<Column> getProcedureParams(Table procedure, Connection conn) throws SQLException {

        // Reads the parameters of one procedure, ordered by Position, and stores the Type column
        // as the parameter's procedure param type. Position is selected only for ordering and is
        // not copied to the Column; scale and statistics are not set.
        PreparedStatement st = null;
        ResultSet rs = null;
        List<Column> columns = new ArrayList<Column>();
        try {
            String stmt = "SELECT pp.DataType, pp.Name, pp.TypeLength,"
                    + " pp.Precision, pp.NullType, pp.Type, pp.Description,"
                    + " pp.Position, pp.OriginalDescription, ca.attributes"
                    + " FROM SYS.ProcedureParams pp"
                    + " LEFT JOIN SYSADMIN.DataCatalogAttributes ca"
                    + " ON pp.SchemaName || '.' || pp.ProcedureName || '.' || pp.Name=ca.name"
                    + " WHERE pp.SchemaName=? AND pp.ProcedureName=?"
                    + " ORDER BY Position";

            st = conn.prepareStatement(stmt);
            st.setString(1, procedure.getSchemaName());
            st.setString(2, procedure.getName());
            rs = st.executeQuery();

            while (rs.next()) {

                Column column = new Column(
                        rs.getString("DataType"),
                        rs.getString("Name"),
                        rs.getString("attributes"));

                column.setColumnSize(rs.getInt("TypeLength"));
                column.setPrecision(rs.getInt("Precision"));
                column.setNullable(rs.getString("NullType"));
                column.setProcedureParamType(rs.getString("Type"));
                column.setDescription(rs.getString("Description"));
                column.setOriginalDescription(rs.getString("OriginalDescription"));
                columns.add(column);
            }
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
        return columns;
    }

    /**
     * Read list of all available function parameters for a provided function
     *
     * @param function
     * @param conn
     * @throws SQLException
     */
    public List<Column> getFunctionParams(Table function, Connection conn) throws SQLException {

        // Mirrors getProcedureParams for functions. The SELECT supplies NULL under the
        // OriginalDescription label, so the row is read the same way and every parameter gets a
        // null original description; attributes join on "schema.function.param".
        PreparedStatement st = null;
        ResultSet rs = null;
        List<Column> columns = new ArrayList<Column>();
        try {
            String stmt = "SELECT fp.DataType, fp.Name, fp.TypeLength,"
                    + " fp.Precision, fp.NullType, fp.Type, fp.Description,"
                    + " NULL as OriginalDescription, fp.Position, ca.attributes"
                    + " FROM SYS.FunctionParams fp"
                    + " LEFT JOIN SYSADMIN.DataCatalogAttributes ca"
                    + " ON fp.SchemaName || '.' || fp.FunctionName || '.' || fp.Name=ca.name"
                    + " WHERE fp.SchemaName=? AND fp.FunctionName=?"
                    + " ORDER BY Position";

            st = conn.prepareStatement(stmt);
            st.setString(1, function.getSchemaName());
            st.setString(2, function.getName());
            rs = st.executeQuery();

            while (rs.next()) {

                Column column = new Column(
                        rs.getString("DataType"),
                        rs.getString("Name"),
                        rs.getString("attributes"));

                column.setColumnSize(rs.getInt("TypeLength"));
                column.setPrecision(rs.getInt("Precision"));
                column.setNullable(rs.getString("NullType"));
                column.setProcedureParamType(rs.getString("Type"));
                column.setDescription(rs.getString("Description"));
                column.setOriginalDescription(rs.getString("OriginalDescription"));
                columns.add(column);
            }
        } finally {
            JDBCUtils.safeClose(rs, st);
        }
        return columns;
    }

    /**
     * Maps a catalog Type string to Table.Type: "view" in any letter case becomes SOURCE_VIEW when
     * isPhysical is true and VIRTUAL_VIEW otherwise; every other value, for example "Table",
     * becomes TABLE whatever isPhysical is.
     */
    private Table.Type parseTableType(String jdbcTableType, Boolean isPhysical) {
        if (jdbcTableType.equalsIgnoreCase("view")) {
            return isPhysical ? Table.Type.SOURCE_VIEW : Table.Type.VIRTUAL_VIEW;
        }
        return Table.Type.TABLE;
    }
    
    /**
     * Lists the key columns of one table from SYS.KeyColumns. The aliases match the labels that
     * getIndexes(ResultSet, List) reads, and the table name is bound before the schema name to
     * follow the order of the placeholders; a column that belongs to several keys yields one Index
     * per key.
     */
    public List<Index> getIndexes(Table table, Connection conn) throws SQLException {
        PreparedStatement st = conn.prepareStatement("select Name as COLUMN_NAME, keyName as INDEX_NAME, keyType as TYPE, position as ORDINAL_POSITION from SYS.KeyColumns where TableName=? AND SchemaName=? ORDER BY Position");
        st.setString(1, table.getName());
        st.setString(2, table.getSchemaName());
        st.execute();
        ResultSet rs = st.getResultSet();
        List<Index> indexes = new ArrayList<>();
        getIndexes(rs, indexes);       
        JDBCUtils.safeClose(rs, st);
        return indexes;
    }
    
    /**
     * Appends one Index per row, reading by label only, so any result set that exposes INDEX_NAME,
     * ORDINAL_POSITION, COLUMN_NAME and TYPE can be passed in; the position is narrowed to a
     * short.
     */
    protected void getIndexes(ResultSet rs, List<Index> indexes) throws SQLException {

        while (rs.next()) {
            String indexName = rs.getString("INDEX_NAME");
            short ordinalPosition = rs.getShort("ORDINAL_POSITION");
            String columnName = rs.getString("COLUMN_NAME");
            String type = rs.getString("TYPE");

            Index index = new Index(type, indexName, ordinalPosition, columnName);
            indexes.add(index);
        }
    }
    
    /**
     * Lists the schemas recorded in sync_dv.schemas_created as ADDED entries, leaving out the
     * sync_dv schema itself.
     */
    public List<DvSyncSchema> getDvSyncSchemasCreated(Connection conn) throws SQLException {
        List<DvSyncSchema> viewDefs = new ArrayList<DvSyncSchema>();

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.schemas_created where schema!='sync_dv'");

        while (rs.next()) {
            viewDefs.add(new DvSyncSchema(rs.getString("schema"), DvSyncSchema.Type.ADDED));
        }
        JDBCUtils.safeClose(rs, st);

        return viewDefs;
    }
    
    /**
     * Same as getDvSyncSchemasCreated, but reads sync_dv.schemas_dropped and tags the entries
     * DROPPED.
     */
    public List<DvSyncSchema> getDvSyncSchemasDropped(Connection conn) throws SQLException {
        List<DvSyncSchema> viewDefs = new ArrayList<DvSyncSchema>();

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.schemas_dropped where schema!='sync_dv'");

        while (rs.next()) {
            viewDefs.add(new DvSyncSchema(rs.getString("schema"), DvSyncSchema.Type.DROPPED));
        }
        JDBCUtils.safeClose(rs, st);

        return viewDefs;
    }

	/**
	 * Groups created views by schema name, creating a schema's list on its first row. Each entry
	 * is a DvSyncTable of type VIRTUAL_VIEW with empty descriptions and attributes, cardinality -1
	 * and change type ADDED; for example, rows (s, v1) and (s, v2) give one key "s" with two
	 * entries.
	 */
	public Map<String, List<Table>> getDvSyncViewsCreated(Connection conn) throws SQLException {

		Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();

		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.views_created where schema!='sync_dv'");
		while (rs.next()) {
			String name = rs.getString("name");
			String schemaName = rs.getString("schema");
			if (schemaToTableMap.get(schemaName) == null) {
				schemaToTableMap.put(schemaName, new ArrayList<Table>());
			}
			schemaToTableMap.get(schemaName).add(new DvSyncTable(schemaName, name, Table.Type.VIRTUAL_VIEW, "", "", -1, "", DvSyncSchema.Type.ADDED));

		}
		JDBCUtils.safeClose(rs, st);

		return schemaToTableMap;
	}
	
	/**
	 * Same grouping as getDvSyncViewsCreated over sync_dv.views_dropped, with entries tagged
	 * DROPPED.
	 */
	public Map<String, List<Table>>  getDvSyncViewsDropped(Connection conn) throws SQLException {
		
	    Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();    

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.views_dropped where schema!='sync_dv'");
        while (rs.next()) {
            String name = rs.getString("name");
            String schemaName = rs.getString("schema");
            if (schemaToTableMap.get(schemaName) == null) {
                schemaToTableMap.put(schemaName, new ArrayList<Table>());
            }
            schemaToTableMap.get(schemaName).add(
            		new DvSyncTable(schemaName, name, Table.Type.VIRTUAL_VIEW, "", "", -1, "", DvSyncSchema.Type.DROPPED));
            
        }
        JDBCUtils.safeClose(rs, st);

        return schemaToTableMap;
	}
	
    /**
     * Same grouping as getDvSyncViewsCreated over sync_dv.views_changed, with entries tagged
     * CHANGED.
     */
    public Map<String, List<Table>> getDvSyncViewsChanged(Connection conn) throws SQLException {
    	
	    Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();    

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.views_changed where schema!='sync_dv'");
        
        while (rs.next()) {
            String name = rs.getString("name");
            String schemaName = rs.getString("schema");
            if (schemaToTableMap.get(schemaName) == null) {
                schemaToTableMap.put(schemaName, new ArrayList<Table>());
            }
            schemaToTableMap.get(schemaName).add(
            		new DvSyncTable(schemaName, name, Table.Type.VIRTUAL_VIEW, "", "", -1, "", DvSyncSchema.Type.CHANGED));
 
        }
        JDBCUtils.safeClose(rs, st);

        return schemaToTableMap;
	}
    
    /**
     * Groups the procedures in sync_dv.procedures_created by schema as PROCEDURE entries tagged
     * ADDED, using the same fill values as the view lists.
     */
    public Map<String, List<Table>> getDvSyncProcsCreated(Connection conn) throws SQLException {
            	
	    Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();    

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.procedures_created where schema!='sync_dv'");
        while (rs.next()) {
            String name = rs.getString("name");
            String schemaName = rs.getString("schema");
            if (schemaToTableMap.get(schemaName) == null) {
                schemaToTableMap.put(schemaName, new ArrayList<Table>());
            }
            schemaToTableMap.get(schemaName).add(new DvSyncTable(schemaName, name, Table.Type.PROCEDURE, "", "", -1, "", DvSyncSchema.Type.ADDED));
            
        }
        JDBCUtils.safeClose(rs, st);

        return schemaToTableMap;
	}
    
    /**
     * Same grouping over sync_dv.procedures_dropped, with PROCEDURE entries tagged DROPPED.
     */
    public Map<String, List<Table>> getDvSyncProcsDropped(Connection conn) throws SQLException {
    	
	    Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();    

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.procedures_dropped where schema!='sync_dv'");
        while (rs.next()) {
            String name = rs.getString("name");
            String schemaName = rs.getString("schema");
            if (schemaToTableMap.get(schemaName) == null) {
                schemaToTableMap.put(schemaName, new ArrayList<Table>());
            }
            schemaToTableMap.get(schemaName).add(new DvSyncTable(schemaName, name, Table.Type.PROCEDURE, "", "", -1, "", DvSyncSchema.Type.DROPPED));

        }
        JDBCUtils.safeClose(rs, st);

        return schemaToTableMap;
	}
    
    /**
     * Same grouping over sync_dv.procedures_changed, with PROCEDURE entries tagged CHANGED.
     */
    public Map<String, List<Table>> getDvSyncProcsChanged(Connection conn) throws SQLException {
    	
	    Map<String, List<Table>> schemaToTableMap = new HashMap<String, List<Table>>();    

        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM sync_dv.procedures_changed where schema!='sync_dv'");
        while (rs.next()) {
            String name = rs.getString("name");
            String schemaName = rs.getString("schema");
            if (schemaToTableMap.get(schemaName) == null) {
                schemaToTableMap.put(schemaName, new ArrayList<Table>());
            }
            schemaToTableMap.get(schemaName).add(new DvSyncTable(schemaName, name, Table.Type.PROCEDURE, "", "", -1, "", DvSyncSchema.Type.CHANGED));
                       
        }
        JDBCUtils.safeClose(rs, st);

        return schemaToTableMap;
	}
    
}
