package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Opens a SQL file in a new SQL editor part; the part is hidden again if no file was opened
 */
public class GlobalOpenSqlFile extends AbstractSqlEditorHandler {
	
	/**
	 * The "removeOnHide" tag is dropped at once, so hiding the part after a cancelled open leaves
	 * it in the model rather than removing it.
	 */
	@Execute
	public void execute(MWindow window) {
		MPart part = createNewEditorPart(window,null);
		part.getTags().remove("removeOnHide");
		// When openFile returns false, the new part is hidden again; otherwise it is raised and
		// activated.
		if (!((SQLEditorPart)part.getObject()).openFile()) {
			partService.hidePart(part, true);
		} else {
			partService.bringToTop(part);
			partService.showPart(part, EPartService.PartState.ACTIVATE);
		}
	}
	
	/**
	 * Opening is enabled only once the back end is initialized.
	 */
	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
	
}
