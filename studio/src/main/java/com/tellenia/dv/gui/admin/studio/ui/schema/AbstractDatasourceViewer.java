/*
 * Binds a schema viewer part to one datasource schema, identified by a name that a subclass sets
 * through setSchemaName. getSchema looks that name up in the schema service, and the same name
 * serves as the preferences key. Two UI events drive the part: a structure-change event starts a
 * plain refresh, and a datasource-dropping event hides the part when the dropped schema carries
 * its name. The tooltip shows the title prefix, followed by the schema name and datasource type
 * when the schema can be loaded.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public abstract class AbstractDatasourceViewer extends AbstractViewerPart {

	public static final String PART_ID_PREFIX = "com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer";

	/**
	 * Must be set before onDropping, getSchema or getPreferencesKey run; onDropping calls equals
	 * on it directly.
	 */
	private String schemaName;
	private MPart part;
	private String titlePrefix;

	protected AbstractDatasourceViewer(boolean showOriginalDescription, boolean showCardinalities, String caption,
			MPart part, String titlePrefix) {
		super(showOriginalDescription, showCardinalities, caption);
		this.part = part;
		this.titlePrefix = titlePrefix;
	}

	@Override
	protected SelectionAwareMenuManager createMenuManager() {
		DatasourceSchemaMenuManager menuManager = ContextInjectionFactory.make(DatasourceSchemaMenuManager.class,
				context);
		return menuManager;
	}

	@Override
	protected String getPreferencesKey() {
		return schemaName;
	}

	@Override
	protected Schema getSchema() throws BackEndException {
		Schema schema = getSchemaService().getSchema(schemaName);
		// A missing schema becomes a BackEndException, so a running refresh takes its error path:
		// controls disabled and the message "Schema doesn't exist" shown in place of the viewer.
		if (schema == null) {
			throw new BackEndException("Schema doesn't exist");
		}
		return schema;
	}

	@Inject
	@Optional
	protected void schemaStructureChanged(@UIEventTopic("EVENTTOPIC_STRUCTURE_CHANGED") Boolean dwhChanged) {
		// Ignored while a refresh is in progress; the flag is cleared only when the running
		// RefreshAction finishes.
		if (!refreshing.get()) {
			refresh(false);
		}
	}

	protected void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	protected String getSchemaName() {
		return schemaName;
	}

	@Override
	protected void setToolTip() {
		Schema currentSchema = null;
		// A failed lookup is swallowed and leaves currentSchema null, so the tooltip falls back to
		// the bare prefix. With prefix "Viewer", schema "sales" and type name "T", the tooltip is
		// "Viewer (sales)  - T".
		try {
			currentSchema = getSchema();
		} catch (BackEndException e) {
		}
		if (currentSchema != null) {
			part.setTooltip(titlePrefix + " (" + currentSchema.getName() + ") "
					+ getDatasourceTypeSuffix(currentSchema));
		} else {
			part.setTooltip(titlePrefix);
		}

	}

	@Inject
	@Optional
	void onDropping(@UIEventTopic("EVENTTOPIC_DATASOURCE_DROPPING_STARTED") Schema schema) {
		// Matching is by schema name only; the part is hidden through the part service, not
		// disposed here.
		if (getSchemaName().equals(schema.getName())) {
			partService.hidePart(part);
		}
	}
}
