/*
 * Specializes the virtual-view details pane for procedures. The column tab lists the procedures'
 * parameters from the schema service, under the caption "Parameters".
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;

import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public class VirtualProcedureDetailsViewer extends VirtualViewDetailsViewer {
	public VirtualProcedureDetailsViewer(Composite parent, IBackEnd backEnd, ESelectionService selectionService,
                                         SelectionAwareMenuManager menuManager, SchemaViewerSettings settings) {
		super(parent, backEnd, selectionService, menuManager, settings);
	}

	@Override
	protected List<Column> getColumns(Table table) throws BackEndException {
		// Unlike the function variant, this class keeps the base null-definition placeholder, so a
		// procedure without SQL text shows the generic "not found" line.
		return backEnd.getSchemaService().getProcedureParameters(table);
	}

    @Override
    protected String getCaption() {
        return  "Parameters";
    }
}
