/*
 * Builds the right-click menu for the datasource schema tree, choosing items from the selection's
 * kind (a single column, a single table, or a list of either) and from the table type. onShowMenu
 * is the single entry point: once the backend is initialized it dispatches to one builder per
 * selection kind and table type, and these builders compose shared helpers for permissions, owner,
 * description, materialization, statistics and publishing. Many items carry prepared SQL that is
 * built here from the selected table with SelectStatmentBuilder and JDBCUtils, using column lists
 * fetched from the backend's schema service. The related viewer, set through setRelatedViewer, is
 * used by the generate-statement listeners as their parent control and is refreshed after
 * description or owner changes.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.ds;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceService;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.PublishedObjectsSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.SelectStatmentBuilder;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.ColumnList;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;
import com.tellenia.dv.gui.admin.studio.ui.view.JobsMonitoringView;
import com.tellenia.dv.gui.admin.studio.ui.view.OptimizationsView;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceSchemaMenuManager extends SelectionAwareMenuManager {

    private static Logger LOG = LoggerFactory.getLogger(DatasourceSchemaMenuManager.class);

    /**
     * Query template for the materialization item: the single %s receives the table's full name
     * and sits inside double quotes within a single-quoted literal, so a table named s.t yields
     * matchdescriptor='"s.t"'.
     */
    private static final String SHOW_MATERIALIZATION_TABLES_SQL = "select \"ro.MatchDescriptor\" as \"Table or View Name\","
            + " name as \"Materialized table name\", accessState as \"Materialized table state\","
            + " creationTime as \"Creation Time\", lastModified as \"Last Modified\", enabled as \"Enabled\","
            + " sourceState as \"Datasource state\", sourceStateComment as \"Datasource state comment\"\n"
            + "from \"SYSADMIN.MaterializedTable\" mt join \"SYSADMIN.RecommendedOptimizations\" ro\n"
            + "on \"mt.recOptID\" =\"ro.ID\" where ro.type='MAT_TABLE'\n" + "AND matchdescriptor='\"%s\"'\n"
            + "order by creationTime desc";
    /**
     * Lineage template: the table's full name is placed, double-quoted, into a plain select.
     */
    private static final String SHOW_LINEAGE_SQL = "select * from \"%s\"";

    /**
     * Backend injected through the constructor; it is used for the initialization check and for
     * every column and publish-status lookup.
     */
    protected IBackEnd backEnd;

    /**
     * Tree viewer that these menus act on; it stays null until setRelatedViewer is called.
     */
    private StructuredViewer viewer;

    /**
     * Injected from the SQL editor preference; null or empty falls back to the default in
     * getStatementSeparator.
     */
    @Inject
    @Preference(value = "ui.sqleditor.separator")
    private String separator;

    @Inject
    public DatasourceSchemaMenuManager(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    /**
     * Returns the configured separator, or ";;" when the preference is missing or empty; used only
     * to end each statement in the multi-table create-view script.
     */
    protected String getStatementSeparator() {
        if (separator != null && !separator.isEmpty())
            return separator;
        else
            return ";;";
    }

    /**
     * Must be called before any generate-statement item is clicked, because those listeners read
     * the viewer's control without a null check.
     */
    public void setRelatedViewer(StructuredViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onShowMenu(Object selection) {
        // No items are added while the backend is uninitialized, so every lookup below can assume
        // it is ready.
        if (!backEnd.isInitialized())
            return;

        if (selection instanceof Column) {
            // Columns whose table is null get no items, which also lets createCheckSort read the
            // column's table without checking it.
            if (((Column) selection).getTable() != null) {
                // Parameters of procedures and functions get their own reduced menus; columns of
                // every other table type get the full column menu.
                switch (((Column) selection).getTable().getType()) {
                case PROCEDURE:
                    createProcedureParamMenu((Column) selection);
                    break;
                case FUNCTION:
                    createFunctionParamMenu((Column) selection);
                    break;
                default:
                    createColumnMenu((Column) selection);
                    break;
                }
            }

        } else if (selection instanceof Table) {
            Table table = (Table) selection;
            switch (table.getType()) {
            case PROCEDURE:
                createProcedureMenu(table);
                break;
            case FUNCTION:
                createFunctionMenu(table);
                break;
            case SOURCE_VIEW:
            case TABLE:
                createSourceTableMenu(table);
                break;
            case VIRTUAL_VIEW:
                createVirtualViewMenu(table);
                break;
            default:
                break;
            }

        } else if (selection instanceof TableList) {
            // The first element's type decides the menu for the whole list, so a mixed selection
            // is handled as if every entry had that type.
            Table table = ((TableList) selection).get(0);
            switch (table.getType()) {
            case PROCEDURE:
                createProcedureListMenu((TableList) selection);
                break;
            case FUNCTION:
                createFunctionListMenu((TableList) selection);
                break;
            case SOURCE_VIEW:
            case TABLE:
                createSourceTableListMenu((TableList) selection);
                break;
            case VIRTUAL_VIEW:
                createVirtualViewListMenu((TableList) selection);
                break;
            default:
                break;
            }

        } else if (selection instanceof ColumnList) {
            ColumnList columns = (ColumnList) selection;
            // An empty column list adds nothing, and columns of procedures or functions are
            // skipped, so those selections show no menu.
            if (!columns.isEmpty()) {
                if (columns.get(0).getTable() != null && (columns.get(0).getTable().getType() != Table.Type.PROCEDURE
                        && columns.get(0).getTable().getType() != Table.Type.FUNCTION))
                    createColumnListMenu(columns);
            }
        }
    }

    private void createProcedureParamMenu(Column column) {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();
        createSetRemarkMenu(true);
        createSetOwnerMenu();
    }

    private void createFunctionParamMenu(Column column) {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();
        createSetRemarkMenu(true);
        createSetOwnerMenu();
    }

    private void createColumnListMenu(ColumnList columnList) {
        createSetOwnerMenu();
        createSetPermissionMenu();
    }

    private void createColumnMenu(Column column) {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();
        createSetRemarkMenu(true);
        createSetOwnerMenu();
        createCheckSort(column);
        createSeparator();
        createSetPermissionMenu();
    }

    private void createCheckSort(Column column) {
        // Calls the sort-order check procedure with named arguments; each name is turned into an
        // SQL string literal by JDBCUtils.toSqlString rather than inserted raw.
        String sql = String.format("call SYSADMIN.checkSortOrder(schemaName => %s, tableName => %s, columnName => %s)",
                JDBCUtils.toSqlString(column.getTable().getSchemaName()),
                JDBCUtils.toSqlString(column.getTable().getName()), JDBCUtils.toSqlString(column.getName()));
        createOpenSqlEditorMenu("Check sort order", sql, true, true);
    }

    /**
     * Shared body of the single source-table and virtual-view menus: navigation and analysis items
     * first, then lineage, publishing, the generated SELECT and count queries, and finally
     * description and owner.
     */
    protected void createGenericTableMenu(Table table) {
        createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph",
                "graph");
        createHandledMenuItem("Show impact analysis",
                "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");
        createHandledMenuItem("Show associated tables in Analytical Storage", null);
        // Builds the job filter from the table's full name so the jobs command can narrow its list
        // to this table.
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs",
                JobsMonitoringView.createTableNameQuery(table.getFullName()));
        createShowMaterializationsMenu(table);
        createHandledMenuItem("Find materialization job", "com.tellenia.dv.gui.admin.studio.showJobs", jobParams);
        createOpenOptimizationViewMenu("Find optimizations",
                OptimizationsView.createTableNameQuery(table.getFullName()));

        createSeparator();

        createLineageMenu(table);

        createSeparator();

        // The separator after publishing is added only when a publish item was actually created,
        // which avoids two separators in a row.
        boolean publishMenuCreated = createPublishMenu(table);

        if (publishMenuCreated)
            createSeparator();

        // The builder is limited to 500 rows for the preview; with the asterisk projection
        // preference it keeps the default projection, otherwise it lists the fetched columns.
        SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(table);
        selectStatmentBuilder.setLimit(500);

        String sql;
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
        // A table counts as usable when it has no definition or its definition is not in the
        // FAILED state; this flag is passed to the SQL and description items below.
        boolean notFailed = (table.getDefinition() == null
                || table.getDefinition().getState() != Definition.State.FAILED);

        createOpenSqlEditorMenu("View 500 rows", sql, true, notFailed);
        // The same builder is reused with the limit removed; here the columns are fetched whatever
        // the projection preference says, so the generated statement lists columns whenever the
        // lookup succeeds.
        try {
            List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
            selectStatmentBuilder.setLimit(null);
            selectStatmentBuilder.setColumns(columns);
            sql = selectStatmentBuilder.toString();
        } catch (BackEndException e) {
            // On failure only the limit is cleared, so the statement keeps whatever column state
            // the preview step left in the builder.
            selectStatmentBuilder.setLimit(null);
            sql = selectStatmentBuilder.toString();
        }

        createOpenSqlEditorMenu("Generate SELECT statement", sql, false, notFailed);
        // The full name is escaped with JDBCUtils.escape before being placed into the count query.
        sql = String.format("SELECT count(*) as count FROM %s", JDBCUtils.escape(table.getFullName()));
        createOpenSqlEditorMenu("Count rows", sql, true, notFailed);

        createSetRemarkMenu(notFailed);
        createSetOwnerMenu();

    }

    private void createShowMaterializationsMenu(Table table) {
        // Procedures and functions get no materialization query, since the template joins on table
        // or view names.
        if (table.getType() == Table.Type.PROCEDURE || table.getType() == Table.Type.FUNCTION) {
            return;
        }

        String title = "Show materialization tables";
        String sql = String.format(SHOW_MATERIALIZATION_TABLES_SQL, table.getFullName());
        createOpenSqlEditorMenu(title, sql, true, true);
    }

    protected void createLineageMenu(Table table) {
        // Only virtual views get a lineage item; for other types this adds nothing, so the
        // separator that follows it in createGenericTableMenu can stand beside another separator.
        if (table.getType() == Table.Type.VIRTUAL_VIEW) {
            String title = "Show lineage";
            String sql = String.format(SHOW_LINEAGE_SQL, table.getFullName());

            // The query is handed to the SQL editor command with both the show-query and
            // show-lineage flags set to "true".
            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
            sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery",
                    String.valueOf(true));
            sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showlineage",
                    String.valueOf(true));

            createHandledMenuItem(title, "com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
        }
    }

    /**
     * Unlike the single procedure menu, the list menu has no copy, description or generate items,
     * only graph navigation, owner and permissions.
     */
    protected void createProcedureListMenu(List<Table> procedures) {
        createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph",
                "graph");
        createHandledMenuItem("Show impact analysis",
                "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");

        createSetOwnerMenu();
        createSetPermissionMenu();
    }

    protected void createFunctionListMenu(List<Table> procedures) {
        createSetOwnerMenu();
        createSetPermissionMenu();
    }

    protected void createProcedureMenu(Table procedure) {
        createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph",
                "graph");
        createHandledMenuItem("Show impact analysis",
                "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");

        createSeparator();
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();

        // Same usable test as for tables: a null definition or any state other than FAILED counts
        // as usable.
        boolean notFailed = (procedure.getDefinition() == null
                || procedure.getDefinition().getState() != Definition.State.FAILED);
        createSetRemarkMenu(notFailed);
        createSetOwnerMenu();
        createSeparator();
        createSetPermissionMenu();
        createSeparator();
        createGenerateCallStatementMenu(procedure, notFailed);
        createGenerateSelectStatementMenu(procedure, notFailed);
    }

    /**
     * Functions get the same menu as procedures except for the dependency and impact graph items.
     */
    protected void createFunctionMenu(Table function) {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();

        boolean notFailed = (function.getDefinition() == null
                || function.getDefinition().getState() != Definition.State.FAILED);
        createSetRemarkMenu(notFailed);
        createSetOwnerMenu();
        createSeparator();
        createSetPermissionMenu();
        createSeparator();
        createGenerateCallStatementMenu(function, notFailed);
        createGenerateSelectStatementMenu(function, notFailed);
    }

    protected void createGenerateCallStatementMenu(Table procedure, boolean notFailed) {
        // The item is always added so the menu layout stays the same, but a listener is attached
        // only for usable objects, so clicking it on a FAILED one does nothing.
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText("Generate CALL statement");
        if (notFailed) {
            item.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Uses the related viewer's parent control as the parent for the generated
                    // statement, so setRelatedViewer must have run before the click.
                    ViewUtils.generateCallStatement(procedure, backEnd, viewer.getControl().getParent(),
                            commandService, handlerService);
                }
            });
        }
    }

    /**
     * Mirrors createGenerateCallStatementMenu: the text is always shown, and the listener is
     * attached only when the object is usable.
     */
    protected void createGenerateSelectStatementMenu(Table procedure, boolean notFailed) {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText("Generate SELECT statement");

        if (notFailed) {
            item.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    ViewUtils.generateSelectStatement(procedure, backEnd, viewer.getControl().getParent(),
                            commandService, handlerService);
                }
            });
        }
    }

    protected void createSetPermissionMenu() {
        createHandledMenuItem("Set permissions", "com.tellenia.dv.gui.admin.studio.setResourcePermissionsCommand",
                "permission-set");
    }

    /**
     * Used for multi-selections of source tables and views; every entry is treated as usable, so
     * the notFailed arguments below are always true.
     */
    protected void createSourceTableListMenu(List<Table> tables) {
        createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph",
                "graph");
        createHandledMenuItem("Show impact analysis",
                "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");

        createSeparator();
        createSetOwnerMenu();
        createSeparator();

        createHandledMenuItem("Create virtual views", "com.tellenia.dv.gui.admin.studio.createView");

        // Builds one CREATE VIEW statement per table into the views schema, each ending with the
        // statement separator and a line break; two tables with the default separator give two
        // lines ending in ";;".
        StringBuilder builder = new StringBuilder();
        for (Table table : tables) {
            SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(table);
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

            builder.append(String.format("CREATE VIEW views.%s AS %s%s%n", JDBCUtils.escape(table.getName()), select,
                    getStatementSeparator()));
        }
        createOpenSqlEditorMenu("Create virtual views script", builder.toString(), false);

        createSeparator();

        boolean publishMenuCreated = createPublishMenu(tables);

        if (publishMenuCreated)
            createSeparator();

        // For several tables the Materialize label carries a count, for example "(3 tables)", and
        // single is false, so the create-job entry gets no command; only a single selection also
        // gets the Replicate submenu.
        if (tables.size() > 1) {
            createMaterializeItems(String.format("(%s tables)", tables.size()), false, true);
        } else {
            createMaterializeItems("", true, true);
            createReplicateItems(true);
        }

        createSeparator();
        createStatsItems(true);

        createSeparator();
        createHandledMenuItem("Open in view builder", "com.tellenia.dv.gui.admin.studio.openTablesInViewBuilder");
        createSeparator();
        createSetPermissionMenu();
    }

    /**
     * Builds the single-table menu on top of createGenericTableMenu, then adds view creation,
     * materialization, replication, statistics, view builder, CSV export and permissions.
     */
    protected void createSourceTableMenu(Table table) {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
        createSeparator();
        createGenericTableMenu(table);

        createHandledMenuItem("Create virtual view", "com.tellenia.dv.gui.admin.studio.createView");

        SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(table);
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
        // Unlike the list script, this single statement gets no separator appended.
        String sql = String.format("CREATE VIEW views.%s AS %s", JDBCUtils.escape(table.getName()), select);
        createOpenSqlEditorMenu("Create virtual view script", sql, false);
        createSeparator();

        // Usability is computed again here because createGenericTableMenu keeps its own copy
        // local.
        boolean notFailed = (table.getDefinition() == null
                || table.getDefinition().getState() != Definition.State.FAILED);
        createMaterializeItems("", true, notFailed);
        createReplicateItems(notFailed);

        createSeparator();
        createStatsItems(notFailed);
        createSeparator();
        // For a FAILED table the item is still added but gets a null command id instead of the
        // view-builder command; the CSV export item below follows the same rule.
        createHandledMenuItem("Open in view builder",
                notFailed ? "com.tellenia.dv.gui.admin.studio.openTablesInViewBuilder" : null);
        createSeparator();
        createHandledMenuItem("Export data to CSV",
                notFailed ? "com.tellenia.dv.gui.admin.studio.command.exportTableToCsvCommand" : null);
        createSeparator();
        createSetPermissionMenu();
    }

    /**
     * Returns whether a publish or unpublish item was added: system schemas return false, and a
     * backend error is logged and also returns false, so the caller can skip its separator.
     */
    protected boolean createPublishMenu(Table table) {
        try {
            if (DatasourceService.isSystemName(table.getSchemaName()))
                return false;

            if (PublishedObjectsSchema.published(backEnd.getSchemaService(), table)) {
                createHandledMenuItem("Unpublish from Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
            } else {
                createHandledMenuItem("Publish to Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.publishObject");
            }
            return true;
        } catch (BackEndException e) {
            LOG.error("Error happened while checking object publish status", e);
            return false;
        }
    }

    /**
     * Adds one publish or unpublish item for the whole list, only when all entries agree; any
     * system schema or backend error returns false without adding an item.
     */
    protected boolean createPublishMenu(List<Table> tables) {
        try {
            boolean publishMatch = false;
            boolean unpublishMatch = false;
            for (Table table : tables) {
                if (DatasourceService.isSystemName(table.getSchemaName()))
                    return false;

                if (PublishedObjectsSchema.published(backEnd.getSchemaService(), table)) {
                    publishMatch = true;
                } else {
                    unpublishMatch = true;
                }

                // a mix of published and unpublished objects gets no publish item
                if (publishMatch && unpublishMatch)
                    return false;
            }

            // Reached only when no mix was found; an empty list leaves both flags false and
            // therefore gets the Publish item.
            if (publishMatch) {
                createHandledMenuItem("Unpublish from Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
            } else {
                createHandledMenuItem("Publish to Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.publishObject");
            }
            return true;
        } catch (BackEndException e) {
            LOG.error("Error happened while checking objects publish status", e);
            return false;
        }
    }

    /**
     * Builds the Materialize submenu; an empty suffix gives the label "Materialize " with a
     * trailing space, and the create-job entry needs both a single selection and a usable table.
     */
    protected void createMaterializeItems(String suffix, boolean single, boolean notFailed) {
        Menu subMenu = createSubMenu("Materialize " + suffix, null);

        // The "now" flag lets the scheduled-materialization command also run at once, which is the
        // only difference between "Now and on schedule" and "On schedule".
        Map<String, Object> nowParams = new HashMap<>();
        nowParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.materializeTablesNow",
                Boolean.valueOf(true).toString());

        // Each entry gets a null command id when the table is not usable.
        createHandledMenuItem(subMenu, "Now",
                notFailed ? "com.tellenia.dv.gui.admin.studio.materializeTable" : null, null);
        createHandledMenuItem(subMenu, "Now and on schedule",
                notFailed ? "com.tellenia.dv.gui.admin.studio.materializeTableWithSchedule" : null, nowParams,
                null);
        createHandledMenuItem(subMenu, "On schedule",
                notFailed ? "com.tellenia.dv.gui.admin.studio.materializeTableWithSchedule" : null, null);
        createSeparator(subMenu);
        createHandledMenuItem(subMenu, "Create materialization job",
                single && notFailed ? "com.tellenia.dv.gui.admin.studio.command.createTableJobSchedule" : null,
                null);
    }

    /**
     * Adds a Replicate submenu with one entry, whose command id is null for a table that is not
     * usable.
     */
    protected void createReplicateItems(boolean notFailed) {
        Menu subMenu = createSubMenu("Replicate", null);
        createHandledMenuItem(subMenu, "Create replication job",
                notFailed ? "com.tellenia.dv.gui.admin.studio.command.createTableReplicationJob" : null, null);
    }

    /**
     * Both gather entries use the same command; the column variant differs only by the
     * gatherColStats parameter set to "true".
     */
    protected void createStatsItems(boolean notFailed) {
        Menu subMenu = createSubMenu("Statistics", "statistics");
        Map<String, Object> params = new HashMap<>();
        params.put("com.tellenia.dv.gui.admin.studio.commandparameter.gatherColStats",
                Boolean.valueOf(true).toString());

        createHandledMenuItem(subMenu, "Gather statistics for selected table",
                notFailed ? "com.tellenia.dv.gui.admin.studio.gatherTableStatsCommand" : null, "statistics");
        createHandledMenuItem(subMenu, "Gather column statistics for selected table",
                notFailed ? "com.tellenia.dv.gui.admin.studio.gatherTableStatsCommand" : null, params,
                "statistics");

        createHandledMenuItem(subMenu, "Delete statistics",
                notFailed ? "com.tellenia.dv.gui.admin.studio.deleteStats" : null, "remove");
    }

    /**
     * Virtual view lists reuse the source-table list menu unchanged.
     */
    protected void createVirtualViewListMenu(List<Table> views) {
        createSourceTableListMenu(views);
    }

    /**
     * Virtual views reuse the source-table menu; createLineageMenu inside the shared part adds the
     * only view-specific item, lineage.
     */
    protected void createVirtualViewMenu(Table view) {
        createSourceTableMenu(view);
    }

    /**
     * The description item gets a null command id when the object is not usable; its callback
     * refreshes the related viewer so a new description shows, skipping the refresh when no viewer
     * is set and ignoring any exception it throws.
     */
    protected void createSetRemarkMenu(boolean notFailed) {
        createHandledMenuItem("Set description",
                notFailed ? "com.tellenia.dv.gui.admin.studio.setRemarkCommand" : null, new Runnable() {

                    @Override
                    public void run() {
                        if (viewer != null)
                            try {
                                viewer.refresh();
                            } catch (Exception e) {
                            }

                    }

                });
    }

    /**
     * Unlike the description item, owner changes are always offered with their command; the
     * callback refreshes the viewer in the same guarded way.
     */
    protected void createSetOwnerMenu() {
        createHandledMenuItem("Set owner", "com.tellenia.dv.gui.admin.studio.setOwnerCommand", () -> {
            if (viewer != null)
                try {
                    viewer.refresh();
                } catch (Exception e) {
                    /* do nothing */
                }
        });
    }
}
