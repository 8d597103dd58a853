/*
 * Shows the functions of a virtual schema by reusing the datasource function viewer and swapping
 * in virtual-schema parts. The schema is looked up by name among the virtual schemas and refreshed
 * through the schema service. The details pane is the function details viewer, which adds a
 * Definition tab. Menus and settings come from virtual-view classes built through the injection
 * context. Each posted virtual-schema change event triggers a refresh unless the inherited
 * refreshing flag is set.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableListViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaFunctionViewer;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class VirtualFunctionViewer extends DatasourceSchemaFunctionViewer {
	@Inject
	public VirtualFunctionViewer(MPart part) {
		super(false, false, "Functions", part, "Virtual schema");
	}

	@Inject
	@Optional
	protected void schemaStructureChanged(@UIEventTopic("EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED") Object dvSchemaTreeElement) {
		// Ignores the event while a refresh is already running, so an event posted during a
		// refresh does not start a second, overlapping one.
		if (!refreshing.get()) {
			refresh(false);
		}
	}

	/**
	 * Index 1 is the Definition tab only if the inherited details viewer creates exactly one tab
	 * before createDefinitionTab appends its own.
	 */
	public void showDefinition() {
		getTableDetailsViewer().getTabFolder().setSelection(1);
	}

	@Override
	protected TableDetailsViewer createDetailsViewer(SashForm sashForm, SelectionAwareMenuManager menuManager,
			SchemaViewerSettings schemaViewerSettings) {
		return new VirtualFunctionDetailsViewer(sashForm, backEnd, selectionService, menuManager, schemaViewerSettings);
	}

	@Override
	protected void refreshDatasource(Schema schema) throws BackEndException {
		getSchemaService().refreshSchema(schema);
	}

	@Override
	protected SelectionAwareMenuManager createMenuManager() {
		VirtualViewsMenuManager menuManager = ContextInjectionFactory.make(
				VirtualViewsMenuManager.class, context);
		return menuManager;
	}

	@Override
	protected Schema getSchema() throws BackEndException {
		Schema schema = getSchemaService().getVirtualSchema(getSchemaName());
		// A missing virtual schema becomes a BackEndException, so callers of getSchema never
		// receive null.
		if (schema == null) throw new BackEndException("Schema doesn't exist");
		return schema;
	}

	@Override
	protected TableListViewer createTableViewer(Composite parent) {
		TableListViewer tableListViewer = super.createTableViewer(parent);
		// Binds the Delete key on the list control to the drop-view command id, so pressing Delete
		// in the list runs that command.
		KeyBindingHandler keyBindingHandler = ContextInjectionFactory.make(KeyBindingHandler.class, context);
		keyBindingHandler.bind(tableListViewer.getControl(), KeyBindingHandler.Key.DEL, "com.tellenia.dv.gui.admin.studio.dropView");
		return tableListViewer;
	}

	@Override
	protected SchemaViewerSettings getSettings() {
		// Builds a new settings object through the context on each call.
		// VirtualSchemaViewerSettings hides the original description.
		return ContextInjectionFactory.make(VirtualSchemaViewerSettings.class, context);
	}
}
