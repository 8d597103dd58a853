/*
 * Provides schema operations over a DataSource. It reads schemas, tables, columns, indexes,
 * procedures, functions and views through one SchemaReader, issues DROP and CREATE VIEW
 * statements, publishes objects and runs the sync_dv procedures. Reads go through inherited action
 * or resultAction wrappers, which hand a Connection to a callback and then run it through
 * execute(). DDL and sync calls build a SQL string for the inherited query helper. The only state
 * is the SchemaReader made in the constructor, which every reading callback shares. getIndexes is
 * the one method that reshapes results: it folds per-column index rows into multi-column entries.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.backend.Schemas.PublishedObjectsSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaReader;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.ViewDefinition;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

public class SchemaApi extends SysAdminApi {

    /**
     * Created once per instance; each reading callback passes it the Connection it was given.
     */
    private final SchemaReader schemaReader;

    public SchemaApi(DataSource ds) {
        super(ds);
        this.schemaReader = new SchemaReader();
    }

    /**
     * Nothing is returned; the reader writes its results into the two lists the caller supplies.
     */
    public void collectSchemas(final List<Schema> schemas, final List<VirtualSchema> virtualSchemas) throws BackEndException {
        action(new ApiAction.IActionRunnable() {
            @Override
            public void invoke(Connection conn) throws SQLException {
                schemaReader.collectSchemas(schemas, virtualSchemas, conn);
            }
        }).execute();
    }

    public PublishedObjectsSchema createPublishedSchema(List<Schema> schemas, List<VirtualSchema> virtualSchemas) throws BackEndException {
        // Fetches published objects through the inherited getPublishedObjects and combines them
        // with the schema lists as given, so those lists must already be filled, for example by
        // collectSchemas.
        return PublishedObjectsSchema.from(getPublishedObjects(), schemas, virtualSchemas);
    }

    public void publishObject(String fullName) throws BackEndException {
        // Delegates to the inherited publish call with the full name; unpublishObject mirrors this
        // with the unpublish call.
        webBusinessDataShopPublish(fullName);
    }

    public void unpublishObject(String fullName) throws BackEndException {
        webBusinessDataShopUnpublish(fullName);
    }

    public Schema readSchema(final String schemaName) throws BackEndException {
        // An anonymous callback cannot assign a local variable, so the result is carried out
        // through an AtomicReference. The reference stays null if the reader sets null.
        final AtomicReference<Schema> ref = new AtomicReference<>();
        action(new ApiAction.IActionRunnable() {
            @Override
            public void invoke(Connection conn) throws SQLException {
                ref.set(schemaReader.readSchema(schemaName, conn));
            }
        }).execute();
        return ref.get();
    }

    /**
     * Uses the same AtomicReference hand-off as readSchema, but reads through
     * readSchemaDescription.
     */
    @Deprecated
    public Schema readSchemaDescription(final String schemaName) throws BackEndException {
        final AtomicReference<Schema> ref = new AtomicReference<>();
        action(new ApiAction.IActionRunnable() {
            @Override
            public void invoke(Connection conn) throws SQLException {
                ref.set(schemaReader.readSchemaDescription(schemaName, conn));
            }
        }).execute();
        return ref.get();
    }

    public void createView(String virtualSchemaName, String viewName, String selectStatement) throws BackEndException {
        // Both names pass through JDBCUtils.escape. The select statement is appended after AS
        // unchanged, so it must already be valid SQL for the server.
        String query = String.format("CREATE VIEW %s.%s AS %s", JDBCUtils.escape(virtualSchemaName), JDBCUtils.escape(viewName), selectStatement);
        query(query).execute();
    }

    /**
     * Each drop method comes in two forms. The full-name form escapes the whole name as one piece.
     * The two-argument form escapes schema and object separately and joins them with a dot.
     */
    public void dropProcedure(String procFullName) throws BackEndException {
        query("DROP VIRTUAL PROCEDURE " + JDBCUtils.escape(procFullName)).execute();
    }

    public void dropProcedure(String schema, String proc) throws BackEndException {
        query("DROP VIRTUAL PROCEDURE " + JDBCUtils.escape(schema) + "."+JDBCUtils.escape(proc)).execute();
    }

    public void dropFunction(String funcFullName) throws BackEndException {
        query("DROP FUNCTION " + JDBCUtils.escape(funcFullName)).execute();
    }

    public void dropFunction(String schema, String func) throws BackEndException {
        query("DROP FUNCTION " + JDBCUtils.escape(schema) + "."+JDBCUtils.escape(func)).execute();
    }

    public void dropTable(String tableFullName) throws BackEndException {
        query("DROP TABLE " + JDBCUtils.escape(tableFullName)).execute();
    }

    public void dropTable(String schema, String table) throws BackEndException {
        query("DROP TABLE " + JDBCUtils.escape(schema) + "."+JDBCUtils.escape(table)).execute();
    }

    public void dropView(String viewFullName) throws BackEndException {
        query("DROP VIEW " + JDBCUtils.escape(viewFullName)).execute();
    }

    public void dropView(String schema, String view) throws BackEndException {
        query("DROP VIEW " + JDBCUtils.escape(schema) + "."+JDBCUtils.escape(view)).execute();
    }

    public List<String> getColumnNames(final String tableName, final String schemaName, final boolean skipNonComparable, final boolean fullName) throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<List<String>>() {
            @Override
            public List<String> invoke(Connection conn) throws SQLException {
                return schemaReader.getColumnNames(tableName, schemaName, skipNonComparable, fullName, conn);
            }
        }).execute();
    }

    public List<Column> getColumns(final Table table) throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<List<Column>>() {
            @Override
            public List<Column> invoke(Connection conn) throws SQLException {
                return schemaReader.getColumns(table, conn);
            }
        }).execute();
    }

    public List<Index> getIndexes(final Table table) throws BackEndException {
        // Raw rows from the reader, one per indexed column.
        final List<Index> idx = resultAction(new ApiResultAction.IResultActionRunnable<List<Index>>() {
            @Override
            public List<Index> invoke(Connection conn) throws SQLException {
                return schemaReader.getIndexes(table, conn);
            }
        }).execute();
        // merge rows of the same index into one multi-column index
        List<Index> indexGroups = new ArrayList<>();
        for (Index index : idx) {
            Index savedIndex = findSameIndex(index, indexGroups);
            if (savedIndex == null) {
                // First row for this index name: it is kept as a single-column entry with its own
                // type and ordinal.
                indexGroups.add(new Index(index.getType(), index.getIndexName(), index.getOrdinalPosition(), index.getColumnName()));
            } else {
                // Later row with the same name: the saved entry is replaced by one that appends
                // this column. For example, rows IDX/a and IDX/b give "a,b", and a third row IDX/c
                // gives "a,b,c". Type and ordinal come from the latest row, and the entry is
                // marked MULTIPLE. Removing and re-adding the entry moves it to the end of the
                // list.
                indexGroups.remove(savedIndex);
                Index multiIndex = new Index(index.getType(), index.getIndexName(), index.getOrdinalPosition(), savedIndex.getColumnName() + "," + index.getColumnName(), Index.Kind.MULTIPLE, true);
                indexGroups.add(multiIndex);
            }
        }
        return indexGroups;
    }

    /**
     * Linear search by name that returns the first group with an equal index name, or null. The
     * incoming index must have a non-null name.
     */
    private Index findSameIndex(Index index, List<Index> indexGroup) {
        for (int i = 0; i < indexGroup.size(); i++) {
            if ((indexGroup != null) || (!indexGroup.isEmpty())) {
                Index currInd = indexGroup.get(i);
                if (index.getIndexName().equals(currInd.getIndexName())) {
                    return currInd;
                }
            }
        }
        return null;
    }

    public Map<String, Definition> getProcedureDefinitions() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, Definition>>() {
            @Override
            public Map<String, Definition> invoke(Connection conn) throws SQLException {
                return schemaReader.getProcedureDefinitions(conn);
            }
        }).execute();
    }

    public Map<String, Definition> getFunctionDefinitions() throws BackEndException {
        // Same resultAction pattern written as a lambda; the reader gets the callback's
        // connection. The next four getters follow it too.
        return resultAction((Connection conn) -> schemaReader.getFunctionDefinitions(conn)).execute();
    }

    public List<Column> getProcedureParams(final Table procedure) throws BackEndException {
        return resultAction((Connection conn) -> schemaReader.getProcedureParams(procedure, conn)).execute();
    }

    public List<Column> getFunctionParams(final Table function) throws BackEndException {
        return resultAction((Connection conn) -> schemaReader.getFunctionParams(function, conn)).execute();
    }

    public List<Table> getProcedures(final Schema schema) throws BackEndException {
        return resultAction((Connection conn) -> schemaReader.getProcedures(schema, conn)).execute();
    }

    public List<Table> getFunctions(final Schema schema) throws BackEndException {
        return resultAction((Connection conn) -> schemaReader.getFunctions(schema, conn)).execute();
    }

    public List<Table> getTables(final Schema schema) throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<List<Table>>() {
            @Override
            public List<Table> invoke(Connection conn) throws SQLException {
                return schemaReader.getTables(schema, conn);
            }
        }).execute();
    }

    public Map<String, ViewDefinition> getViewDefinitions() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, ViewDefinition>>() {
            @Override
            public Map<String, ViewDefinition> invoke(Connection conn) throws SQLException {
                return schemaReader.getViewDefinitions(conn);
            }
        }).execute();
    }

    /**
     * Created schemas come first, then dropped ones, each from its own resultAction run, and both
     * go into one combined list in that order.
     */
    public List<VirtualSchema> getDvSyncSchemas() throws BackEndException {
        List<VirtualSchema> dvSyncSchemas = new ArrayList<>();
        List<DvSyncSchema> schemasAdded = resultAction(new ApiResultAction.IResultActionRunnable<List<DvSyncSchema>>() {
            @Override
            public List<DvSyncSchema> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncSchemasCreated(conn);
            }
        }).execute();
        dvSyncSchemas.addAll(schemasAdded);
        List<DvSyncSchema> schemasDropped = resultAction(new ApiResultAction.IResultActionRunnable<List<DvSyncSchema>>() {
            @Override
            public List<DvSyncSchema> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncSchemasDropped(conn);
            }
        }).execute();
        dvSyncSchemas.addAll(schemasDropped);
        return dvSyncSchemas;
    }

    /**
     * This getter and the five below each wrap one reader call in resultAction, and differ only in
     * which reader method supplies the map.
     */
    public Map<String, List<Table>> getDvSyncSchemasToViewsCreatedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncViewsCreated(conn);
            }
        }).execute();
    }

    public Map<String, List<Table>> getDvSyncSchemasToViewsDroppedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncViewsDropped(conn);
            }
        }).execute();
    }

    public Map<String, List<Table>> getDvSyncSchemasToViewsChangedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncViewsChanged(conn);
            }
        }).execute();
    }

    public Map<String, List<Table>> getDvSyncSchemasToProcsCreatedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncProcsCreated(conn);
            }
        }).execute();
    }

    public Map<String, List<Table>> getDvSyncSchemasToProcsDroppedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncProcsDropped(conn);
            }
        }).execute();
    }

    public Map<String, List<Table>> getDvSyncSchemasToProcsChangedMap() throws BackEndException {
        return resultAction(new ApiResultAction.IResultActionRunnable<Map<String, List<Table>>>() {
            @Override
            public Map<String, List<Table>> invoke(Connection conn) throws SQLException {
                return schemaReader.getDvSyncProcsChanged(conn);
            }
        }).execute();
    }

    /**
     * dryRun is concatenated as Java's true/false text, and the chosen schemas are rendered by
     * toSqlStringArray; arguments are passed by name with =>.
     */
    public List<String> dvSyncSchemas(boolean dryRun, List<VirtualSchema> checkedSchemas) throws BackEndException {
        // Execute 'sync_schemas'.
        return query("EXEC sync_dv.sync_schemas( \"dry_run\" =>" + dryRun + ",\"schemas_to_include\" =>" +
                JDBCUtils.toSqlStringArray(checkedSchemas) + ")").query(new IRowMapper<String>() {
                    @Override
                    public String processRow(ResultSet rs) throws SQLException {
                        // Each result row's script column becomes one list entry.
                        return rs.getString("script");
                    }
                });
    }

    public List<String> dvSyncTables(boolean dryRun, String schema, List<String> checkedViews, List<String> checkedProcs) throws BackEndException {
        // Execute 'sync_objects'.
        String viewsArray = checkedViews == null || checkedViews.isEmpty() ? "ARRAY()" : JDBCUtils.toSqlStringArray(checkedViews);
        // As with the views list, a null or empty procedure list becomes ARRAY(), so the procedure
        // always receives an array argument.
        String procsArray = checkedProcs == null || checkedProcs.isEmpty() ? "ARRAY()" : JDBCUtils.toSqlStringArray(checkedProcs);
        // The schema name goes in as a SQL string literal and dryRun as true/false text.
        return query("EXEC sync_dv.sync_objects( \"schema\" => " + JDBCUtils.toSqlString(schema) + ", \"dry_run\" =>" + dryRun +
                ",\"views_to_include\" =>" + viewsArray + ",\"procedures_to_include\" =>" + procsArray + ")").query(new IRowMapper<String>() {
                    @Override
                    public String processRow(ResultSet rs) throws SQLException {
                        return rs.getString("script");
                    }
                });
    }
}
