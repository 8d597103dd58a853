/*
 * Opens the license dialog over the active shell and hands it the injected back end, so the dialog
 * can show the current license state.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class LicenseHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
			IBackEnd backEnd) {
		new LicenseDialog(shell, backEnd).open();
	}

}
