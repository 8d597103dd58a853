/*
 * Builds the right-click menus for virtual-schema objects: a single view, a procedure, a function,
 * and multi-selections of procedures or views. It does this by overriding hooks of the datasource
 * schema menu manager and filling them with inherited item builders. Each view, procedure or
 * function hook first derives a not-failed flag from the definition state, where a missing
 * definition counts as not failed. That flag switches the dependent items, either by passing it to
 * an item builder or by passing null in place of the command id. Audit-log items query a SYSLOG
 * history table by name, with single quotes doubled, and then add a descending sort by operation
 * time.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class VirtualViewsMenuManager extends DatasourceSchemaMenuManager {

	@Inject
	public VirtualViewsMenuManager(IBackEnd backEnd) {
		super(backEnd);
	}

	@Override
	protected void createVirtualViewMenu(Table view) {
		createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");

		createSeparator();

		// A view with no definition counts as usable; only an explicit FAILED state turns off the
		// materialize, replicate, stats, view builder and CSV export items below.
		boolean notFailed = view.getDefinition() == null || view.getDefinition().getState() != Definition.State.FAILED;
		createHandledMenuItem("Edit view", "com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand");
		createSeparator();
		createGenericTableMenu(view);
		createHandledMenuItem("Last updated", null);

		createSeparator();

		createHandledMenuItem("Drop view", "com.tellenia.dv.gui.admin.studio.dropView");
		createSeparator();

		// The empty suffix and true are the same arguments the list menu uses when exactly one
		// view is selected.
		createMaterializeItems("", true, notFailed);

		createReplicateItems(notFailed);

		createSeparator();

		createStatsItems(notFailed);

		createSeparator();

		// The name comes from the view's SQL definition so the literal uses the case found there.
		// Each single quote is doubled, so a'b ends up as 'a''b' inside the query.
		String sql = new StringBuilder("Select * from \"SYSLOG.ViewDefinitionHistory\" where name='").append(StringUtils.replace(getViewNameFromScript(view), "'", "''")).append("'").toString();
		// The presentation is keyed by the full name, not by the name taken from the script.
		createOpenSqlEditorMenuWithCustomName("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true, PresentableUtils.getAuditLogPresentation(view.getFullName()));

		createSeparator();
		// When the view has failed, null is passed where the command id would go.
		createHandledMenuItem("Open in view builder", (notFailed ? "com.tellenia.dv.gui.admin.studio.openTablesInViewBuilder" : null));

		createSeparator();
		createHandledMenuItem("Export data to CSV", (notFailed ? "com.tellenia.dv.gui.admin.studio.command.exportTableToCsvCommand" : null));

		createSeparator();
		createSetPermissionMenu();

	}

	/**
	 * Returns the full name spelled as it appears in the SQL definition once double quotes are
	 * stripped. For example, full name vs.MyView and definition CREATE VIEW "VS"."myview" AS ...
	 * become CREATE VIEW VS.myview AS .... The case-insensitive match then starts at index 12 and
	 * yields VS.myview. If the name is not found at all, the full name is returned unchanged.
	 */
	private String getViewNameFromScript(Table view) {
		// default to the fully qualified view name
		String viewName = view.getFullName();
		// There is no text to search, so the qualified name is the only answer.
		if (view.getDefinition() == null || view.getDefinition().getSqlDefinition() == null) {
			return viewName;
		}
		// the view may have been defined with a case different from the
		// qualified name, so try to match the case used in the definition
		String definition = view.getDefinition().getSqlDefinition().replace("\"", "");
		// An exact-case match needs no adjustment.
		if (definition.contains(viewName)) {
			return viewName;
		}

		if (StringUtils.containsIgnoreCase(definition, viewName)) {
			// The start is located on lowercased copies of both strings. The substring then takes
			// that many characters from the original, so the definition's own case is kept.
			int startIndex = definition.toLowerCase().indexOf(viewName.toLowerCase());
			viewName = definition.substring(startIndex, startIndex + viewName.length());
		}
		return viewName;
	}

	@Override
	protected void createProcedureMenu(final Table procedure) {

		createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph", "graph");
		createHandledMenuItem("Show impact analysis", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");
		createSeparator();

		createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");

		createSeparator();

		// Item labels follow the object's type display name in lower case.
		String typeName = procedure.getType().getDisplayName().toLowerCase();
		boolean notFailed = procedure.getDefinition() == null || procedure.getDefinition().getState() != Definition.State.FAILED;
		createHandledMenuItem("Edit " + typeName, "com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand");
		// Procedures are dropped through the same command as views.
		createHandledMenuItem("Drop " + typeName, "com.tellenia.dv.gui.admin.studio.dropView");
		createSeparator();

		createSetRemarkMenu(true);
		createSetOwnerMenu();

		createSeparator();

		createGenerateCallStatementMenu(procedure, notFailed);

		createGenerateSelectStatementMenu(procedure, notFailed);

		createSeparator();

		// Procedures use the full name directly in the history query, with no lookup in the
		// definition text.
		String sql = new StringBuilder("Select * from \"SYSLOG.ProcDefinitionHistory\" where name='").append(StringUtils.replace(procedure.getFullName(), "'", "''")).append("'").toString();
		createOpenSqlEditorMenuWithCustomName("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true, PresentableUtils.getAuditLogPresentation(procedure.getFullName()));

		createSeparator();

		createSetPermissionMenu();
	}

	@Override
	protected void createFunctionMenu(final Table function) {

		// Unlike the procedure menu, this one offers no dependency or impact graph items.
		createHandledMenuItem("Copy name", "com.tellenia.dv.gui.admin.studio.copyNameIntoClipboard");

		createSeparator();

		String typeName = function.getType().getDisplayName().toLowerCase();
		boolean notFailed = function.getDefinition() == null || function.getDefinition().getState() != Definition.State.FAILED;
		createHandledMenuItem("Edit " + typeName, "com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand");
		createHandledMenuItem("Drop " + typeName, "com.tellenia.dv.gui.admin.studio.dropView");
		createSeparator();

		createSetRemarkMenu(true);
		createSetOwnerMenu();

		createSeparator();

		createGenerateCallStatementMenu(function, notFailed);

		createGenerateSelectStatementMenu(function, notFailed);

		createSeparator();

		String sql = new StringBuilder("Select * from \"SYSLOG.FunctionDefinitionHistory\" where name='").append(StringUtils.replace(function.getFullName(), "'", "''")).append("'").toString();
		createOpenSqlEditorMenuWithCustomName("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true, PresentableUtils.getAuditLogPresentation(function.getFullName()));

		createSeparator();

		createSetPermissionMenu();

	}

	@Override
	protected void createProcedureListMenu(final List<Table> procedures) {

		createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph", "graph");
		createHandledMenuItem("Show impact analysis", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");
		createSeparator();

		createSetOwnerMenu();

		createSeparator();

		// The multi-selection drop uses the same command as single items.
		createHandledMenuItem("Drop procedures", "com.tellenia.dv.gui.admin.studio.dropView");
		createSeparator();

		createSetPermissionMenu();
	}

	@Override
	protected void createVirtualViewListMenu(List<Table> views) {
		createHandledMenuItem("Show dependencies", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyGraph", "graph");
		createHandledMenuItem("Show impact analysis", "com.tellenia.dv.gui.admin.studio.part.tableDdependencyInvertedGraph", "graph-inverted");
		createSeparator();

		createSetOwnerMenu();

		createSeparator();

		// A single FAILED view disables the dependent items for the whole selection. Views without
		// a definition do not count as failed.
		boolean failedViewPresentInTheList = false;
		for (Table view : views) {
			if (view.getDefinition() != null && view.getDefinition().getState() == Definition.State.FAILED) {
				failedViewPresentInTheList = true;
				break;
			}
		}

		createHandledMenuItem("Drop views", "com.tellenia.dv.gui.admin.studio.dropView");

		createSeparator();

		// The separator is added only when a publish menu was actually added, so two separators
		// never end up adjacent.
		boolean publishMenuCreated = createPublishMenu(views);
		if (publishMenuCreated) {
			createSeparator();
		}

		// With three views selected, the suffix is "(3 views)" and false is passed. A one-view
		// selection gets the same arguments as the single-view menu.
		if (views.size() > 1) {
			createMaterializeItems(String.format("(%s views)", views.size()), false, !failedViewPresentInTheList);
		} else {
			createMaterializeItems("", true, !failedViewPresentInTheList);
		}

		createSeparator();

		createStatsItems(!failedViewPresentInTheList);

		createSeparator();

		createHandledMenuItem("Open in view builder", !failedViewPresentInTheList ? "com.tellenia.dv.gui.admin.studio.openTablesInViewBuilder" : null);

		createSeparator();

		createSetPermissionMenu();

	}
}
