/*
 * Opens the wizard for adding the data warehouse data source. The command is enabled only while
 * the back end is initialized and no warehouse is configured yet. The wizard is created by
 * injection and placed in the context under IWizard, and only then is the dialog built from that
 * context. Opening the dialog goes through UiTools.safeExecute with an error message and a
 * supplier of the server version.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.AddDWHDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class AddDwhDatasourceHandler {

	@Inject
	IBackEnd backEnd;

	@Execute
	public void execute(IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		AddDWHDatasourceWizard wizard = ContextInjectionFactory.make(AddDWHDatasourceWizard.class, context);
		context.set(IWizard.class, wizard);
		HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
		wizardDialog.setPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
		wizardDialog.setMinimumPageSize(IAppConstants.Sizes.getDatasourceWizardPage());

		// Failures while the wizard runs are handed to safeExecute, together with the message and
		// a lazily evaluated server version lookup.
		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				wizardDialog.open();
			}
		}, "Can`t start wizard", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	public boolean canExecute() {
		if (backEnd.isInitialized()) {
			try {
				return !backEnd.getDatasourceService().isDWHConfigured();
			} catch (BackEndException e) {
				return false;
			}
		}
		return false;

	}

}
