/*
 * Asks for a schema name in NewVirtualSchemaDialog and creates a virtual schema of that name
 * through the schema service, but only when the dialog closes with OK. By then the dialog's
 * validation has already enforced the name rules, since OK stays disabled until they pass.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class CreateVirtualSchemaHandler {

	@Inject
	private IBackEnd backEnd;
	
	@Inject
	private IHelpService helpService;
	
	@CanExecute
	public boolean canExecute() {
		return backEnd.isInitialized();
	}

	@Execute
	public void execute(
			@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {	
		try {
			NewVirtualSchemaDialog dialog = new NewVirtualSchemaDialog(shell, helpService);
			if (dialog.open() == Window.OK) {
				String schemaName = dialog.getSchemaName();
				backEnd.getSchemaService().createVirtualSchema(schemaName);
			}
		} catch (BackEndException e) {
			ExceptionUtils.handleException(e, "Unable to create new virtual schema", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

}
