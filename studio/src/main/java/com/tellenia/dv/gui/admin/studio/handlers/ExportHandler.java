package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.wizards.ClearSelectionExportWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.export.ExportWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the export wizard dialog. The wizard is created by injection and stored in the context as
 * IWizard before the dialog is made, so the dialog is injected with that wizard. An
 * IllegalStateException thrown while opening closes the dialog instead of propagating. The handler
 * is enabled only while the back end is initialized.
 */
public class ExportHandler {

    @Inject
    IEclipseContext context;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IBackEnd backEnd) {
        ExportWizard wizard = ContextInjectionFactory.make(ExportWizard.class, context);
        // Must happen before the dialog is created, because the dialog takes its wizard from this
        // context.
        context.set(IWizard.class, wizard);
        ClearSelectionExportWizardDialog wizardDialog = ContextInjectionFactory.make(ClearSelectionExportWizardDialog.class, context);
        // Sets the dialog's page size from the shared generic wizard page size before it opens.
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
        try {
            wizardDialog.open();
        } catch (IllegalStateException e) {
            // close the dialog when the wizard fails while opening
            wizardDialog.close();
        }
    }

    @CanExecute
    public boolean canExecute(IBackEnd backEnd) {
        return backEnd.isInitialized();
    }
}
