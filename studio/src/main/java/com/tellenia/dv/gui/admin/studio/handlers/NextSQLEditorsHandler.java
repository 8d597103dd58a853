/*
 * Activates the next SQL editor part after the active one by reusing the inherited search with the
 * backward flag cleared, so parts are walked in their listed order.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class NextSQLEditorsHandler extends PreviousSQLEditorsHandler {
	
	@Inject
	IEclipseContext context;

	@Override
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, final EPartService partService) {
		// If no SQL editor follows the active part, findNext returns the active part itself, and
		// activating it leaves focus where it was.
		partService.activate(findNext(partService, false));
	}

}
