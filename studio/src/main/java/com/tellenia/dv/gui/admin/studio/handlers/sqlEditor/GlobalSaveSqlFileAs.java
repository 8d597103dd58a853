/*
 * Delegates to the SQLEditorPart of the active part. canExecute enables the command only when the
 * active part's object is a SQLEditorPart, and execute repeats that check before calling
 * saveToFileAs.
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
 * Saves the content of the active SQL editor part to a newly chosen file
 */
public class GlobalSaveSqlFileAs extends AbstractSqlEditorHandler {
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// If the active part's object is any other type, the call is skipped without a message.
		if (part.getObject() instanceof SQLEditorPart) 
			((SQLEditorPart)part.getObject()).saveToFileAs();
	}
	
    @CanExecute
    public boolean canExecute(IBackEnd backEnd, @Named(IServiceConstants.ACTIVE_PART) MPart part) {
    	return part.getObject() instanceof SQLEditorPart;
	}
}
