/*
 * Opens the dependency graph part in the editor stack through the inherited openPart. When the
 * part's object is a DepenedencyPart, it shows a tab message telling the user to start an analysis
 * from the data explorer's context menu.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.dependency.DepenedencyPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class OpenDependendencyGraphHandler extends AbstractHandler {
	@Execute
	public void execute(final MApplication application, final MWindow window) {
		MPart part = openPart(window, application, "com.tellenia.dv.gui.admin.studio.editostack",
				"com.tellenia.dv.gui.admin.studio.part.dependencyGraph");
		// The message is skipped when the part has no object yet, because instanceof is false for
		// null.
		if (part.getObject() instanceof DepenedencyPart) {
			((DepenedencyPart) part.getObject()).showTabMessage(true,
					"Please use context menu of the objects in the data explorer to select the object for dependency/impact analysis.");
		}
	}

	/**
	 * Here the back end arrives as a method parameter rather than an injected field; the command
	 * is enabled only once it is initialized.
	 */
	@CanExecute
	public boolean canExecute(final IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
