/*
 * Delegates to the SQLEditorPart held by the active part. canExecute enables the command only when
 * the active part's object is a SQLEditorPart, and execute checks the same condition again before
 * calling saveToFile.
 */
package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Saves the content of the active SQL editor part to its file
 */
public class GlobalSaveSqlFile extends AbstractSqlEditorHandler {
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// When the active part holds anything else, nothing happens and no message is shown.
		if (part.getObject() instanceof SQLEditorPart) 
			((SQLEditorPart)part.getObject()).saveToFile();
	}
	
    @CanExecute
    public boolean canExecute(IBackEnd backEnd, @Named(IServiceConstants.ACTIVE_PART) MPart part) {
    	return part.getObject() instanceof SQLEditorPart;
	}
}
