/*
 * Opens the add-data-source wizard in a help-aware dialog, and enables the command only once the
 * back end is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.AddDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class AddDatasourceHandler {

	@Execute
	public void execute(IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		AddDatasourceWizard wizard = ContextInjectionFactory.make(AddDatasourceWizard.class, context);
		// The wizard must be in the context under IWizard before the dialog is made, so that the
		// dialog's injection can receive it.
		context.set(IWizard.class, wizard);
		HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
		// Page size and minimum page size use the same constant, so the dialog opens at its
		// smallest allowed page size.
		wizardDialog.setPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
		wizardDialog.setMinimumPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
		wizardDialog.open();
	}

	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
