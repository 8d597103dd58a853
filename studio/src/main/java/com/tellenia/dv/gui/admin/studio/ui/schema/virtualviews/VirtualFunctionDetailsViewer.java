/*
 * Specializes the virtual-view details pane for functions. The column tab is filled from the
 * schema service's function parameters rather than table columns, under the caption "Parameters".
 * When a function has no SQL definition, the pane shows a placeholder saying that predefined
 * functions have none.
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
public class VirtualFunctionDetailsViewer extends VirtualViewDetailsViewer {
	public VirtualFunctionDetailsViewer(Composite parent, IBackEnd backEnd, ESelectionService selectionService,
                                        SelectionAwareMenuManager menuManager, SchemaViewerSettings settings) {
		super(parent, backEnd, selectionService, menuManager, settings);
	}

	@Override
	protected List<Column> getColumns(Table table) throws BackEndException {
		// The selected function is passed as a Table and its parameters stand in for the columns
		// the inherited details tab would list.
		return backEnd.getSchemaService().getFunctionParameters(table);
	}

    @Override
    protected String getCaption() {
        return "Parameters";
    }

    /**
     * Replaces the base placeholder that setInput shows when the definition or its SQL text is
     * null.
     */
    @Override
    protected String getNullDefinitionText() {
        return "-- <Definition is not available for predefined function>";
    }
}
