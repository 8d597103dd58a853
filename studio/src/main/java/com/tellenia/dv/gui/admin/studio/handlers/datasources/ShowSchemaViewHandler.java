/*
 * Opens the schema viewer for a selected schema, a selected schema child, or a schema and object
 * given by name. The injector calls the execute overload whose named arguments it can resolve, and
 * all three delegate to ViewUtils.openView. The name-based overload also sets the view's filter
 * and shows the definition for virtual procedures and views.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractViewerPart;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualProcedureViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualViewsViewer;
import com.tellenia.dv.gui.admin.studio.ui.view.SchemaChild;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ShowSchemaViewHandler {

	@Inject
	IBackEnd backEnd;

	@Inject
	MApplication application;

	@Inject
	EModelService modelService;

	@Inject
	EPartService partService;

	@Execute
	public void execute(
			final @Named("org.eclipse.ui.output.selection") Schema schema) {
		// A plain schema selection opens its tables.
		ViewUtils.openView(schema, SchemaChild.SchemaChildType.TABLE, application, modelService, partService);
	}

	@Execute
	public void execute(
			final @Named("org.eclipse.ui.output.selection") SchemaChild child) {
		ViewUtils.openView(child.getSchema(), child.getType(), application, modelService, partService);
	}

	@Execute
	public void execute(
			@Named("dv.gui.schmeaName") final String schemaName,
			@Named("dv.gui.objectName") final String tableOrProcName) {
		try {
			// Virtual schemas are searched first; the regular schema is fetched only when no
			// virtual schema has this name.
			Schema schema = backEnd.getSchemaService().getVirtualSchema(
					schemaName);

			if (schema == null) {
				schema = backEnd.getSchemaService().getSchema(schemaName);
			}

			SchemaChild.SchemaChildType type = SchemaChild.SchemaChildType
					.getSchemaChildType(schema, tableOrProcName);

			MPart part = ViewUtils.openView(schema, type, application, modelService, partService);
			AbstractViewerPart view = (AbstractViewerPart) part.getObject();

			// Example: an object name of ORDERS sets the filter to =ORDERS, while a null object
			// name resets the filter to an empty string.
			if (tableOrProcName != null) {
				view.setFilter("=" + tableOrProcName);
			} else {
				// clean filter
				view.setFilter("");
			}

			// show definition

			if (view instanceof VirtualProcedureViewer) {
				((VirtualProcedureViewer) view).showDefinition();
			}

			if (view instanceof VirtualViewsViewer) {
				((VirtualViewsViewer) view).showDefinition();
			}

		} catch (BackEndException e) {
		}
	}

	/**
	 * The command stays disabled until the backend reports that it is initialized.
	 */
	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
