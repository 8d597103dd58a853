/*
 * Runs the query of the active SQL editor part. The command is enabled only once the backend is
 * initialized. When the active part holds something other than a SQLEditorPart, execute does
 * nothing.
 */
package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class RunSQLQueryHandler {
	
	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService) {
		// The active part is looked up twice, once for the type check and once for the call.
		if (partService.getActivePart().getObject() instanceof SQLEditorPart) 
			((SQLEditorPart)partService.getActivePart().getObject()).runQuery();
	}
	
    @CanExecute
    public boolean canExecute(IBackEnd backEnd) {
    	return backEnd.isInitialized();
	}
}
