/*
 * Builds the context menu for the data-warehouse schema viewer. The contents depend on whether the
 * selection is one Table or a list whose first element is a Table. Nothing is added until the back
 * end is initialized. The single-table menu adds owner, job, optimization, publish, SQL-editor,
 * drop, view-creation, index, view-builder and export items. Multi-selections get owner, drop,
 * publish, statistics and permission items. Drops are confirmed through the injected
 * NotificationService, run through SchemaService, and then the viewer given to setGraphViewer is
 * refreshed. Publish items are left out when any selected table's name matches the materialized
 * staging pattern.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.PublishedObjectsSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.SelectStatmentBuilder;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;
import com.tellenia.dv.gui.admin.studio.ui.view.JobsMonitoringView;
import com.tellenia.dv.gui.admin.studio.ui.view.OptimizationsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWHSchemaMenuManager extends SelectionAwareMenuManager {

    private static Logger LOG = LoggerFactory.getLogger(DWHSchemaMenuManager.class);


    private IBackEnd backEnd;

    /**
     * Set through setGraphViewer. dropTable uses it without a null check, so it must be set before
     * a drop runs.
     */
    private DWHSchemaViewer viewer;

    @Inject
    private NotificationService notificationService;

    @Inject
    public DWHSchemaMenuManager(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    public void setGraphViewer(DWHSchemaViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onShowMenu(Object selection) {
        // Until the back end is initialized, the menu gets no items.
        if (!backEnd.isInitialized()) {
            return;
        }
        if (selection instanceof Table){
            createTableMenu((Table) selection);
            createStatsItems();
            createSeparator();
            createSetPermissionMenu();
        }else if (selection instanceof List){
            // Only the first element is inspected, so the list must be non-empty. It is also
            // passed on as a TableList, so it must be of that type.
            Object object = ((List)selection).get(0);
            if (object instanceof Table) {
                createSetOwnerMenu();
                createSeparator();
                createDropTables((List<Table>)selection);
                createPublishMenu((TableList) selection);
                createStatsItems();
                createSeparator();
                createSetPermissionMenu();
            }
        }
    }

    protected void createTableMenu(Table table) {
        createSetOwnerMenu();
        createSeparator();

        Map<String,Object> jobParams = new HashMap<>();
        // The filter built from the table name is used only when the table is a materialized
        // table.
        jobParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs",
                JobsMonitoringView.createMatTablePrefixQuery(table.getName()));

        if (table.isMatTable()) {
            createHandledMenuItem("Find materialization job", "com.tellenia.dv.gui.admin.studio.showJobs", jobParams);
        }

        createOpenOptimizationViewMenu("Find optimization", OptimizationsView.createDwhTableQuery(table.getName()));

        createSeparator();

        boolean created = createPublishMenu(table);
        if (created){
            createSeparator();
        }

        // The builder starts with a 500-row limit for the "View 500 rows" item.
        SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(table);
        selectStatmentBuilder.setLimit(500);
        String sql;
        // With asterisk projection the statement selects all columns. Otherwise the columns are
        // fetched, and if that fails the builder's statement is used without them.
        if (isAsteriskSqlProjection()) {
            sql = selectStatmentBuilder.toString();
        } else {
            try {
                List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
                selectStatmentBuilder.setColumns(columns);
                sql = selectStatmentBuilder.toString();
            } catch (BackEndException e) {
                sql = selectStatmentBuilder.toString();
            }
        }
        // True when the table has no definition or its state is anything but FAILED. It gates the
        // SQL items and the view-builder command.
        boolean notFailed = table.getDefinition() == null || table.getDefinition().getState() != Definition.State.FAILED;
        createOpenSqlEditorMenu("View 500 rows", sql, true, notFailed);

        try {
            // Reuses the same builder with the limit cleared. The "Create virtual view script"
            // below therefore also has no row limit.
            List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
            selectStatmentBuilder.setLimit(null);
            selectStatmentBuilder.setColumns(columns);
            sql = selectStatmentBuilder.toString();
        } catch (BackEndException e) {
            selectStatmentBuilder.setLimit(null);
            sql = selectStatmentBuilder.toString();
        }
        createOpenSqlEditorMenu("Generate SELECT statement",sql,false,notFailed);
        // Counts rows using the escaped full table name.
        sql = String.format("SELECT count(*) as count FROM %s",JDBCUtils.escape(table.getFullName()));
        createOpenSqlEditorMenu("Count rows",sql,true,notFailed);
        ArrayList<Table> tableList = new ArrayList<>();
        tableList.add(table);
        // A one-element list makes createDropTables label the item "Drop table".
        createDropTables(tableList);

        Schema dwhSchema = null;
        boolean isRedshift =false;
        try {
            // On failure dwhSchema stays null, so isRedshift stays false and the index command is
            // kept.
            dwhSchema = backEnd.getSchemaService().getDwhSchema();
        } catch (BackEndException e) {
            e.printStackTrace();
        }

        if (dwhSchema!=null){
            String dwhTranslator = dwhSchema.getTranslatorName();
            // Compares the translator name case-insensitively against Redshift's and Snowflake's.
            // A match on either one sets the flag.
            isRedshift = Datasource.REDSHIFT.getTranslatorName().toUpperCase().equals(dwhTranslator.toUpperCase())
                    || Datasource.SNOWFLAKE.getTranslatorName().toUpperCase().equals(dwhTranslator.toUpperCase());
        }

        createHandledMenuItem("Create virtual view", "com.tellenia.dv.gui.admin.studio.createView");
        String select;
        if (isAsteriskSqlProjection()) {
            select = selectStatmentBuilder.toString();
        } else {
            try {
                List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
                selectStatmentBuilder.setColumns(columns);
                select = selectStatmentBuilder.toString();
            } catch (BackEndException e) {
                select = selectStatmentBuilder.toString();
            }
        }
        // For a table named "orders" this gives "CREATE VIEW views." plus the escaped name, then "
        // AS " plus the builder's SELECT.
        sql =String.format("CREATE VIEW views.%s AS %s",JDBCUtils.escape(table.getName()),select);

        createOpenSqlEditorMenu("Create virtual view script", sql, false);

        createSeparator();

        // Redshift and Snowflake warehouses get the "Manage indexes" item with a null command id.
        if (!isRedshift){
            createHandledMenuItem("Manage indexes","com.tellenia.dv.gui.admin.studio.manageDwhIndexes");
        }else{
            createHandledMenuItem("Manage indexes",null);
        }

        createSeparator();
        // Tables with a FAILED definition get the view-builder item without a command id.
        createHandledMenuItem("Open in view builder", notFailed ? "com.tellenia.dv.gui.admin.studio.openTablesInViewBuilder" : null);

        createSeparator();
        createHandledMenuItem("Export data to CSV","com.tellenia.dv.gui.admin.studio.command.exportTableToCsvCommand");
        createSeparator();
    }

    /**
     * Deletes the given tables after the user confirms. The confirmation text depends on whether
     * more than one table is selected. Each table is dropped in turn, and the model is refreshed
     * once afterwards. Exceptions are reported by UiTools.safeExecute with the message and the
     * server version.
     */
    public void dropTable(final List<Table> tables) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                Notification.Confirm confirm = tables.size()>1 ?
                        Notification.Confirm.DROP_ALL_SELECTED_TABLES_DWH_SCHEMA :
                        Notification.Confirm.DROP_TABLE_DWH_SCHEMA;
                if (notificationService.confirm(confirm)) {
                    SchemaService schemaService = backEnd.getSchemaService();
                    for (Table table : tables)
                        schemaService.dropTable(table);
                    schemaService.refreshModel();
                }
            }
        }, "Can`t drop a table.", () -> ServerVersion.getServerVersion(backEnd));
        // Runs after safeExecute returns, including when the user declined the confirmation.
        viewer.refresh(false);
    }

    private void createDropTables(final List<Table> tables) {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        // The label is "Drop selected tables" for more than one table and "Drop table" otherwise.
        item.setText(tables.size()> 1 ? "Drop selected tables" : "Drop table");
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                dropTable(tables);
            }
        });
    }

    protected void createStatsItems() {
        Menu subMenu = createSubMenu("Statistics", "statistics");
        Map<String,Object> params = new HashMap<>();
        // Both gather items use the same command. Only the column variant passes the
        // gatherColStats parameter, set to "true".
        params.put("com.tellenia.dv.gui.admin.studio.commandparameter.gatherColStats", Boolean.valueOf(true).toString());
        createHandledMenuItem(subMenu, "Gather statistics for selected table", "com.tellenia.dv.gui.admin.studio.gatherTableStatsCommand", "statistics");
        createHandledMenuItem(subMenu, "Gather column statistics for selected table", "com.tellenia.dv.gui.admin.studio.gatherTableStatsCommand", params, "statistics");
        createHandledMenuItem(subMenu, "Delete statistics", "com.tellenia.dv.gui.admin.studio.deleteStats", "remove");
    }

    protected void createSetOwnerMenu() {
        // After the owner command, the viewer's list is refreshed. A missing viewer is skipped and
        // any exception from the refresh is ignored.
        createHandledMenuItem("Set owner", "com.tellenia.dv.gui.admin.studio.setOwnerCommand",() -> {
            if (viewer != null) {
                try {
                    viewer.getListViewer().refreshViewer();
                } catch (Exception e) {
                }
            }
        });
    }


    private void createSetPermissionMenu() {
        createHandledMenuItem("Set permissions", "com.tellenia.dv.gui.admin.studio.setResourcePermissionsCommand", "permission-set");
    }

    private boolean createPublishMenu(Table table) {
        // Returns false for materialized tables, so the caller adds no separator after this item.
        if (materialized(table)){
            return false;
        }
        try {
            // The item shown depends on the table's current publish state in the schema service. A
            // BackEndException is logged and returns false.
            if (PublishedObjectsSchema.published(backEnd.getSchemaService(), table))
                createHandledMenuItem("Unpublish from Web Business Data Shop", "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
            else
                createHandledMenuItem("Publish to Web Business Data Shop", "com.tellenia.dv.gui.admin.studio.command.publishObject");
            return true;
        } catch (BackEndException e) {
            LOG.error("Error happened while checking object publish status", e);
            return false;
        }
    }

    private boolean createPublishMenu(List<Table> tables) {
        // A single materialized table anywhere in the selection removes the publish item.
        boolean materializedMatch = tables.stream().anyMatch(this::materialized);
        if (materializedMatch){
            return false;
        }
        try {
            boolean publishMatch = false;
            boolean unpublishMatch = false;

            // A mixed selection of published and unpublished objects gets no publish item
            for (Table table : tables) {
                if (PublishedObjectsSchema.published(backEnd.getSchemaService(), table))
                    publishMatch = true;
                else
                    unpublishMatch = true;

                // Returns as soon as the selection holds both published and unpublished tables,
                // without checking the rest.
                if (publishMatch && unpublishMatch)
                    return false;
            }
            // Only published tables gives "Unpublish". Only unpublished tables, or an empty list,
            // gives "Publish".
            if (publishMatch) {
                createHandledMenuItem("Unpublish from Web Business Data Shop", "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
                return true;
            } else {
                createHandledMenuItem("Publish to Web Business Data Shop", "com.tellenia.dv.gui.admin.studio.command.publishObject");
                return true;
            }
        } catch (BackEndException e) {
            LOG.error("Error happened while checking objects publish status", e);
            return false;
        }
    }

    private boolean materialized(Table table) {
        // The whole lowercased name must match. For example, "MAT_TABLE_12_ST3" matches, and so
        // does "mat_table__st", because each digit run may be empty.
        return table.getName().toLowerCase().matches("mat_table_[0-9]*_st[0-9]*");
    }

}
