/*
 * Reuses the table details viewer for procedures, showing their parameters in place of columns and
 * with no index tab. Because false is passed for the index flag, the base class's background read
 * calls only getColumns, which is redirected here to the procedure-parameter lookup. The caption
 * "Parameters" replaces "Columns" in both the tab and the count header.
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

public class ProcedureDetailsViewer extends TableDetailsViewer {

    public ProcedureDetailsViewer(Composite parent, IBackEnd backEnd, ESelectionService selectionService, SelectionAwareMenuManager menuManager, SchemaViewerSettings settings) {
        super(parent, false, backEnd, selectionService, menuManager, settings);
    }

    @Override
    protected List<Column> getColumns(Table table) throws BackEndException {
        return backEnd.getSchemaService().getProcedureParameters(table);
    }

    @Override
    protected String getCaption() {
        return "Parameters"; //$NON-NLS-1$
    }
}
