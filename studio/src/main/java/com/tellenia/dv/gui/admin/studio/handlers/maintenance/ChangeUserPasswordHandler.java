/*
 * Opens the change-password form on the active shell when the command runs. It passes the injected
 * help service, the backEnd field inherited from AbstractHandler, and null as the last argument;
 * opening the dialog is all this handler does.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.users.ChangeUserPasswordForm;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class ChangeUserPasswordHandler extends AbstractHandler {
	@Inject
	private IHelpService helpService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		ChangeUserPasswordForm dialog = new ChangeUserPasswordForm(shell, helpService, backEnd, null);
		dialog.open();
	}

}
