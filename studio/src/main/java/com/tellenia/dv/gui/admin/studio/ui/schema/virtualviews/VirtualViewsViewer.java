/*
 * Shows the tables of one virtual schema as a sorted list with a details pane. It plugs the
 * virtual-specific menu manager, details viewer, settings and metadata refresh into the datasource
 * schema table viewer. The menu manager, key binding handler and settings are built through the e4
 * injection context so their injected dependencies are supplied. The list also gets a Delete key
 * bound to the same drop command the menus use. A virtual-schema-changed UI event triggers a
 * refresh unless one is already running.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableListViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaTableViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class VirtualViewsViewer extends DatasourceSchemaTableViewer {

	@Inject
	public VirtualViewsViewer(MPart part) {
		super(part, "Virtual schema", false);
	}

	@Inject
	@Optional
	protected void schemaStructureChanged(@UIEventTopic("EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED") Object obj) {
		// Skipping the event while a refresh is in progress keeps refreshes from overlapping.
		if (!refreshing.get()) {
			refresh(false);
		}
	}

	public void showDefinition() {
		// select the definition tab
		getTableDetailsViewer().getTabFolder().setSelection(1);
	}

	@Override
	protected TableDetailsViewer createDetailsViewer(SashForm sashForm, SelectionAwareMenuManager menuManager, SchemaViewerSettings schemaViewerSettings) {
		return new VirtualViewDetailsViewer(sashForm, backEnd, selectionService, menuManager, schemaViewerSettings);
	}

	@Override
	protected void refreshDatasource(Schema schema) throws BackEndException {
		getSchemaService().refreshSchemaMetadata(schema);
	}

	@Override
	public List<Table> getInput(Schema schema) {
		// Sorting a new list leaves the schema's own table list in its original order; the
		// ordering is Table's natural order.
		List<Table> schemaTables = new ArrayList<>();
		schemaTables.addAll(schema.getTables());
		Collections.sort(schemaTables);
		return schemaTables;
	}

	@Override
	protected Schema getSchema() throws BackEndException {
		Schema schema = getSchemaService().getVirtualSchema(getSchemaName());
		// A missing schema surfaces as a BackEndException rather than a null that callers would
		// have to check.
		if (schema == null) {
			throw new BackEndException("Schema doesn't exist");
		}

		return schema;
	}

	@Override
	protected String getPreferencesKey() {
		// Using the canonical class name keeps this viewer's stored preferences apart from those
		// of other viewer classes.
		return VirtualViewsViewer.class.getCanonicalName();
	}

	@Override
	protected SelectionAwareMenuManager createMenuManager() {
		// Building through the context lets the IBackEnd constructor argument be injected.
		VirtualViewsMenuManager menuManager = ContextInjectionFactory.make(VirtualViewsMenuManager.class, context);
		return menuManager;
	}

	@Override
	protected TableListViewer createTableViewer(Composite parent) {
		TableListViewer tableListViewer = super.createTableViewer(parent);
		KeyBindingHandler keyBindingHandler = ContextInjectionFactory.make(KeyBindingHandler.class, context);
		// Pressing Delete on the list runs the same drop command that the menus offer.
		keyBindingHandler.bind(tableListViewer.getControl(), KeyBindingHandler.Key.DEL, "com.tellenia.dv.gui.admin.studio.dropView");
		return tableListViewer;
	}

	@Override
	protected SchemaViewerSettings getSettings() {
		// A new settings object is made from the context on each call.
		return ContextInjectionFactory.make(VirtualSchemaViewerSettings.class, context);
	}
}
