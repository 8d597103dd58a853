/*
 * Shows a function's parameters where a table details viewer would show columns. It reuses
 * TableDetailsViewer and changes only the data source and the caption: rows come from the schema
 * service's getFunctionParameters, and the header reads "Parameters". The constructor passes false
 * as the second TableDetailsViewer argument, where AbstractViewerPart passes true.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;

import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Composite;

public class FunctionDetailsViewer extends TableDetailsViewer {

	public FunctionDetailsViewer(Composite parent, IBackEnd backEnd, ESelectionService selectionService,
			SelectionAwareMenuManager menuManager, SchemaViewerSettings settings) {
		super(parent, false, backEnd, selectionService, menuManager, settings);
	}

	@Override
	protected List<Column> getColumns(Table table) throws BackEndException {
		return backEnd.getSchemaService().getFunctionParameters(table);
	}

	@Override
	protected String getCaption() {
		return "Parameters";
	}
}
