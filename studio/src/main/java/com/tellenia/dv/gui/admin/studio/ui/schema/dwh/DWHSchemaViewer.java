/*
 * Shows the tables of the analytical storage (DWH) schema in a viewer part and connects it to the
 * back end by overriding hooks of the base viewer part. getSchema supplies the DWH schema or fails
 * with a message, getInput turns it into table rows, and createMenuManager builds the menu manager
 * that the DEL key handler also uses. refreshDatasource, checkDwh and setToolTip call the back
 * end. Two event-bus topics trigger a refresh of the part or of its list viewer.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractViewerPart;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DWHSchemaViewer extends AbstractViewerPart {

	/**
	 * Set in createMenuManager and read by the DEL key handler, so it must exist before a key
	 * press reaches the table list.
	 */
	private DWHSchemaMenuManager menuManager;

	/**
	 * Injected part model, kept so setToolTip can change the tab tooltip.
	 */
	private MPart part;

	@Inject
	public DWHSchemaViewer(MPart part) {
		super(true, true, "Tables");
		this.part = part;
	}

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		super.createControls(parent, part.getElementId());
		// DEL in the table list drops the selected tables through the menu manager, which also
		// supplies the current selection.
		tableListViewer.getControl().addKeyListener(
				new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {
					@Override
					protected void onAction() {
						Object selection = menuManager.getSelected();
						// The selection is either a single table or a list of tables
						if (selection instanceof Table) {
							// A single table is wrapped in a one-element list because dropTable
							// takes a list.
							List<Table> tableList = new ArrayList<Table>();
							tableList.add((Table) selection);
							menuManager.dropTable(tableList);
						} else if (selection instanceof List<?>) {
							// Only the first element's type is checked before the whole list is
							// passed on as tables.
							Object object = ((List<?>) selection).get(0);
							if (object instanceof Table) {
								List<Table> tables = (List<Table>) selection;
								menuManager.dropTable(tables);
							}
						}
					}

				});
	}

	@Override
	public List<Table> getInput(Schema schema) {
		// Copies the schema's tables into a new list, so the viewer works on its own list.
		return new ArrayList<Table>(schema.getTables());
	}

	@Override
	public String getPreferencesKey() {
		// Uses the runtime class, so a subclass would get its own preferences key.
		return this.getClass().getCanonicalName();
	}

	@Override
	protected SelectionAwareMenuManager createMenuManager() {
		menuManager = ContextInjectionFactory.make(DWHSchemaMenuManager.class,
				context);
		// Gives the menu manager a back reference to this viewer.
		menuManager.setGraphViewer(this);
		return menuManager;
	}

	@Override
	protected void refreshDatasource(Schema schema) throws BackEndException {
		// force a DWH refresh
		backEnd.getDatasourceService().refreshDwhMetadata();
	}

	@Inject
	@Optional
	protected void schemaStructureChanged(
			@UIEventTopic(value = "EVENTTOPIC_STRUCTURE_CHANGED") Boolean dwhChanged) {
		// Skips the event while a refresh is already running, so structure-change events don't
		// start a second refresh on top of it.
		if (!refreshing.get()) {
			this.refresh(false);
		}

	}

	@Override
	protected void checkDwh(boolean isIgnoreDwhCheck) {
		if (!isIgnoreDwhCheck) {
			// syncExec runs the check on the UI thread and blocks the caller until it has
			// finished.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					backEndManager.ensureDWHExists();
				}
			});

		}
	}

	@Override
	protected Schema getSchema() throws BackEndException {
		// Two failures are told apart: the DWH is not configured, or it is configured but the
		// schema lookup returned null.
		if (backEnd.getDatasourceService().isDWHConfigured()) {
			Schema dwhSchema = getSchemaService().getDwhSchema();
			if (dwhSchema == null) {
				throw new BackEndException(
						"Analytical Storage is configured, but is not reachable at the moment");
			} else {
				return dwhSchema;
			}
		} else {
			throw new BackEndException("Analytical Storage is not configured");
		}
	}

	@Override
	protected void setToolTip() {
		Schema currentSchema = null;
		// A back-end failure leaves currentSchema null, which selects the plain tooltip below.
		try {
			currentSchema = backEnd.getSchemaService().getDwhSchema();
		} catch (BackEndException e1) {
			// can be ignored
		}
		if (currentSchema != null) {
			// For example, a schema named X gives "Analytical Storage (X) " followed by the
			// datasource type suffix.
			part.setTooltip(new StringBuilder("Analytical Storage")
					.append(" (").append(currentSchema.getName()).append(") ")
					.append(getDatasourceTypeSuffix(currentSchema)).toString());
		} else {
			part.setTooltip("Analytical Storage");
		}
	}

	@Inject
	@Optional
	public void refreshTableUi(
			@UIEventTopic(value = "EVENTTOPIC_TABLEUI_REFRESH") boolean refresh) {
		// Only a true payload refreshes the list viewer; false is ignored.
		if (refresh) {
			getListViewer().refreshViewer();
		}
	}

	@Override
	protected boolean refreshPublishedSchema() {
		return true;
	}

}
