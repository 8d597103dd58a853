/*
 * Opens the edit wizard for the selected data source. Before building the wizard, it rereads the
 * schema from the back end by name. The wizard is constructed directly with the back end, schema,
 * help service, notification service and context, then stored under IWizard so the injected dialog
 * receives it. Types that the wizard does not support end in an information dialog.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.EditDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.UnsupportedDatasourceException;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class EditDatasourceHandler {

	@Inject
	IBackEnd backend;

	@Inject
	IHelpService helpService;

	@Inject
	NotificationService notificationService;

	@Inject
	IEclipseContext context;

	@Execute
	public void execute(IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named("org.eclipse.ui.output.selection") Schema schema) {

		try {
			// Replaces the selection with the schema as currently stored, looked up by name. If
			// the read throws, the assignment does not happen and the original selected schema is
			// used.
			schema = backend.getSchemaService().readSchema(schema.getName());
		} catch (BackEndException exception) {
			new BackEndException("Failed to read data source.", exception);
		}
		try {
			EditDatasourceWizard wizard = new EditDatasourceWizard(backend, schema, helpService, notificationService, context);

			context.set(IWizard.class, wizard);
			HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
			wizardDialog.setPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
			wizardDialog.setMinimumPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
			wizardDialog.open();
		} catch (UnsupportedDatasourceException e) {
			String type = e.getDatasource().getTemplateName();
			String message = String.format("Edit operation for the data source of '%s' type is not supported.", type);
			MessageDialog.openInformation(shell, "Data source type not supported", message);
		}
	}

	@CanExecute
	public boolean canExecute(IBackEnd backEnd, @Named("org.eclipse.ui.output.selection") Schema schema) {
		if (backEnd.isInitialized() && schema.getTemplateName() != null)
			return true;
		return false;
	}

}
