/*
 * Edits the data warehouse data source, after the user confirms the EDIT_DWH prompt through the
 * notification service. It reads the current warehouse schema and falls back to a stub from the
 * schema service when none exists, so the wizard always receives a schema. It then builds
 * EditDwhWizard and opens it in a help-aware dialog. Unsupported types get an information dialog
 * naming the template. Back-end errors get a generic message.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.EditDwhWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.UnsupportedDatasourceException;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

/**
 * No CanExecute method is declared here, so this class does not gate the command's availability.
 */
public class EditDwhHandler {

	@Inject
	IBackEnd backend;

	@Inject
	IHelpService helpService;

	@Inject
	IEclipseContext context;

	@Inject
	NotificationService notificationService;

	@Execute
	public void execute(IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		// Nothing is read or opened when the user declines the confirmation.
		if (notificationService.confirm(Notification.Confirm.EDIT_DWH)) {
			try {
				Schema dwhSchema = backend.getSchemaService().readDwhSchema();
				// A null result means no warehouse schema is stored. The stub lets the wizard
				// start from an empty configuration.
				if (dwhSchema == null) {
					dwhSchema = backend.getSchemaService().getDwhSchemaStub();
				}

				EditDwhWizard wizard = new EditDwhWizard(backend, dwhSchema, helpService, notificationService, context);
				context.set(IWizard.class, wizard);

				HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
				wizardDialog.setPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
				wizardDialog.setMinimumPageSize(IAppConstants.Sizes.getDatasourceWizardPage());
				wizardDialog.open();
			} catch (UnsupportedDatasourceException e) {
				String type = e.getDatasource().getTemplateName();
				String message = String.format("Edit operation for the data source of '%s' type is not supported.", type);
				MessageDialog.openInformation(shell, "Data source type not supported", message);
			} catch (BackEndException e) {
				// Both the title and the body show the same generic text. The BackEndException
				// details are not displayed.
				MessageDialog.openInformation(shell, "Unable to complete operation", "Unable to complete operation");
			}
		}

	}
}
