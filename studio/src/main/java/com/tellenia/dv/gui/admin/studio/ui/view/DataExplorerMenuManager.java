/*
 * Builds the right-click menu for the data explorer tree, choosing items from the type of the
 * selected node: a top-level container, a virtual schema, another schema, or a child of a schema.
 * onShowMenu dispatches to private builders that append items, separators and a Statistics submenu
 * in the order they are called, so call order is menu order. Items that should not run in the
 * current state get a null command id instead of being left out. The injected back end is checked
 * first for initialization and, for the analytical storage node, for whether storage is configured
 * and for its schema.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.swt.widgets.Menu;

public class DataExplorerMenuManager extends SelectionAwareMenuManager {

    /**
     * Injected back end, read each time the menu opens and assigned only in the constructor.
     */
    private IBackEnd backEnd;

    @Inject
    public DataExplorerMenuManager(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    @Override
    public void onShowMenu(Object selection) {
        // Until the back end is initialized no items are added, since the analytical storage
        // builder queries its services.
        if (!backEnd.isInitialized()) {
            return;
        }
        if (selection instanceof TopLevelContainer) {
            // Each top-level container type maps to one builder; any other type adds nothing.
            switch (((TopLevelContainer) selection).getType()) {
            case ANALYTICAL_STORAGE:
                createDWHMenu();
                break;
            case VIRTUAL_VIEWS:
                createVirtualViewsMenu();
                break;
            case DATASOURCE:
                createDataSourceTopContainerMenu();
                break;
            case SYSTEM_SCHEMAS:
                createSystemSchemasTopContainerMenu();
                break;
            default:
                break;
            }
        } else if (selection instanceof VirtualSchema) {
            createVirtualSchemaMenu((VirtualSchema) selection);
            createSeparator();
            // Passing false means not grayed out, so permissions always get their command here.
            createSetPermissionMenu(false);
        } else if (selection instanceof Schema) {
            createSingleDatasourceMenu((Schema) selection);
            createGatherStatMenu((Schema) selection);
            createSeparator();
            createHandledMenuItem("Show dependencies",
                    "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph", "graph");

            // The schema name is escaped before being spliced into the quoted literal, so a name
            // such as sales'q1 becomes 'sales''q1' and the query stays well formed; the result is
            // then passed to ViewUtils to add a descending sort by operation time.
            String sql = "Select * from \"SYSLOG.DataSourceHistory\" where name ='"
                    + escapeSqlLiteral(((Schema) selection).getName()) + "'";
            createOpenSqlEditorMenu("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true);
            createSeparator();
            createSetPermissionMenu(false);
        } else if (selection instanceof SchemaChild) {
            // Children of a virtual schema only offer refreshing the schema list; children of any
            // other schema only offer refreshing data source metadata.
            if (((SchemaChild) selection).getSchema() instanceof VirtualSchema) {
                createRefreshListVirtualSchemaMenu();
            } else {
                createRefreshMetadataDatasourceMenu();
            }
        }
    }

    private void createVirtualSchemaMenu(VirtualSchema schema) {
        createHandledMenuItem("Create view", "com.tellenia.dv.gui.admin.studio.openViewBuilder", "view-builder");
        createSeparator();
        createCopyNameMenu();
        createSeparator();

        // The schema named views, matched case-insensitively (Views and VIEWS both match), cannot
        // be removed: its Remove schema item gets a null command id, while any other name gets the
        // drop command.
        boolean editable = !schema.getName().toUpperCase().equals("views".toUpperCase());
        createHandledMenuItem("Remove schema",
                editable ? "com.tellenia.dv.gui.admin.studio.dropVirtualSchema" : null, "remove");
        createSeparator();
        createRefreshListVirtualSchemaMenu();
        createSeparator();
        createGatherStatMenu(schema);
        createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph",
                "graph");

        // Same escaping as the data source audit query, but against the virtual schema history
        // table.
        String sql = "Select * from \"SYSLOG.VirtualSchemaHistory\" where name ='"
                + escapeSqlLiteral(schema.getName()) + "'";
        createOpenSqlEditorMenu("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true);
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Menu for the virtual views container; its audit log query has no name filter, so it covers
     * every virtual schema.
     */
    private void createVirtualViewsMenu() {
        createHandledMenuItem("Create schema", "com.tellenia.dv.gui.admin.studio.newVirtualSchema",
                "adddatasource");
        createSeparator();
        createHandledMenuItem("Create view", "com.tellenia.dv.gui.admin.studio.openViewBuilder", "view-builder");
        createSeparator();
        createHandledMenuItem("Refresh list", "com.tellenia.dv.gui.admin.studio.refreshSchemaListCommand",
                "refresh");
        createSeparator();
        createHandledMenuItem("Collapse all", "com.tellenia.dv.gui.admin.studio.collapseAllSchemas",
                "collapse-arrows");
        createSeparator();
        String sql = "Select * from \"SYSLOG.VirtualSchemaHistory\"";
        createOpenSqlEditorMenu("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true);
    }

    /**
     * Data source container menu; the statistic jobs item passes a JobsMonitoringView filter query
     * for statistics jobs as a command parameter, and the audit log lists history for all data
     * sources.
     */
    private void createDataSourceTopContainerMenu() {
        createHandledMenuItem("Add data source", "com.tellenia.dv.gui.admin.studio.backend.addDatasource",
                "adddatasource");
        createSeparator();
        createHandledMenuItem("Refresh list", "com.tellenia.dv.gui.admin.studio.refreshSchemaListCommand",
                "refresh");
        createHandledMenuItem("Refresh all metadata",
                "com.tellenia.dv.gui.admin.studio.backend.refreshAllDatasources", "refresh");
        createSeparator();
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs",
                JobsMonitoringView.createStatsTypeQuery());
        createHandledMenuItem("Find all statistic jobs", "com.tellenia.dv.gui.admin.studio.showJobs", jobParams,
                "jobs");
        createSeparator();
        createHandledMenuItem("Collapse all", "com.tellenia.dv.gui.admin.studio.collapseAllSchemas",
                "collapse-arrows");
        createSeparator();
        String sql = "Select * from \"SYSLOG.DataSourceHistory\"";
        createOpenSqlEditorMenu("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true);
    }

    private void createSystemSchemasTopContainerMenu() {
        createHandledMenuItem("Collapse all", "com.tellenia.dv.gui.admin.studio.collapseAllSchemas",
                "collapse-arrows");
    }

    /**
     * grayedOut true replaces the command id with null; callers pass false for schemas and
     * !dwhConfigured for analytical storage.
     */
    private void createSetPermissionMenu(boolean grayedOut) {
    	createHandledMenuItem("Set permissions",
    	        !grayedOut ? "com.tellenia.dv.gui.admin.studio.setResourcePermissionsCommand" : null,
    	        "permission-set");
    }

    /**
     * Builds a Statistics submenu for one schema; a null schema, as createDWHMenu passes when
     * storage is unconfigured or its lookup failed, gives every item a null command id and an
     * empty job filter.
     */
    private void createGatherStatMenu(Schema schema) {
        Menu subMenu = createSubMenu("Statistics", "statistics");
        createHandledMenuItem(subMenu, "Gather statistics",
                schema == null ? null : "com.tellenia.dv.gui.admin.studio.gatherStats", "statistics");
        Map<String, Object> params = new HashMap<>();
        params = new HashMap<>();
        // Both gather items use the same command id; only this gatherNow parameter set to true
        // tells them apart.
        params.put("com.tellenia.dv.gui.admin.studio.commandparameter.gatherNow", "true");
        createHandledMenuItem(subMenu, "Gather statistics now",
                schema == null ? null : "com.tellenia.dv.gui.admin.studio.gatherStats", params, "statistics");
        createHandledMenuItem(subMenu, "Delete statistics",
                schema == null ? null : "com.tellenia.dv.gui.admin.studio.deleteStats", "remove");
        createSeparator(subMenu);
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs",
                schema == null ? "" : JobsMonitoringView.createSchemaStatsQuery(schema));
        createHandledMenuItem(subMenu, "Find statistic jobs",
                schema == null ? null : "com.tellenia.dv.gui.admin.studio.showJobs", jobParams, "jobs");
    }

    private void createDWHMenu() {
        Schema dwhSchema = null;
        boolean dwhConfigured = false;
        // If either back-end call throws BackEndException it is caught here, leaving dwhConfigured
        // false and dwhSchema null, so the menu is built as for unconfigured storage.
        try {
            dwhConfigured = backEnd.getDatasourceService().isDWHConfigured();
            if (dwhConfigured) {
                dwhSchema = backEnd.getSchemaService().getDwhSchema();
            }
        } catch (BackEndException e) {

        }
        createHandledMenuItem("Refresh metadata", "com.tellenia.dv.gui.admin.studio.backend.refreshDWH",
                "refresh");
        createSeparator();
        // Add has a command only while no storage is configured, and Edit, Remove and Set
        // permissions only while one is, so exactly one of those paths is offered; Refresh
        // metadata always has its command.
        createHandledMenuItem("Add Analytical Storage",
                dwhConfigured ? null : "com.tellenia.dv.gui.admin.studio.backend.addDwhDatasource",
                "adddatasource");
        createSeparator();
        createHandledMenuItem("Edit Analytical Storage",
                dwhConfigured ? "com.tellenia.dv.gui.admin.studio.command.editDwh" : null, "edit");
        createHandledMenuItem("Remove Analytical Storage",
                dwhConfigured ? "com.tellenia.dv.gui.admin.studio.command.removeDwh" : null, "remove");
        createSeparator();
        createGatherStatMenu(dwhSchema);
        createSeparator();
        createSetPermissionMenu(!dwhConfigured);
    }

    private void createSingleDatasourceMenu(Schema schema) {
        // Edit and Remove are only offered for schemas with a template name, and Edit further only
        // when DataSourceUtil.allowDatasourceEdit agrees; other schemas start at Copy name.
        if (schema.getTemplateName() != null) {
            if (DataSourceUtil.allowDatasourceEdit(schema)) {
                createHandledMenuItem("Edit data source",
                        "com.tellenia.dv.gui.admin.studio.backend.editDatasource", "edit");
            }
            createHandledMenuItem("Remove data source",
                    "com.tellenia.dv.gui.admin.studio.backend.removeDatasource", "remove");
            createSeparator();
        }
        createCopyNameMenu();
        createSeparator();

        createRefreshMetadataDatasourceMenu();
        createSeparator();
    }

    private void createRefreshMetadataDatasourceMenu() {
        createHandledMenuItem("Refresh metadata", "com.tellenia.dv.gui.admin.studio.backend.refreshDatasource",
                "refresh");
    }

    private void createRefreshListVirtualSchemaMenu() {
        createHandledMenuItem("Refresh list", "com.tellenia.dv.gui.admin.studio.refreshSchemaListCommand",
                "refresh");
    }

    private void createCopyNameMenu() {
        createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");
    }
}
