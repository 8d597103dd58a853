package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.wizards.DvSyncToolWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool.DvSyncToolWizard;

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
 * Opens the sync tool wizard only when a virtual schema named "sync_dv" exists. A lookup error is
 * handled by ExceptionUtils and leaves the schema null. A null schema shows an info notification
 * and stops instead of opening the wizard. The wizard is created by injection and stored in the
 * context as IWizard before the dialog is made, so the dialog's own injection receives that
 * wizard.
 */
public class DvSyncToolHandler {

    @Inject
    IEclipseContext context;

    @Inject
    NotificationService notificationService;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IBackEnd backEnd) throws Exception {
        Schema schema = null;
        try {
            schema = backEnd.getSchemaService().getVirtualSchema("sync_dv");
        } catch (BackEndException e) {
            // After the error is reported, execution continues with a null schema and ends at the
            // info notification below.
            ExceptionUtils.handleException(e, "Error while retriving the sync_dv schema",
                    () -> ServerVersion.getServerVersion(backEnd));
        }
        if (schema == null) {
            notificationService.info(Notification.Info.DV_SYNC_SCHEMA_NOT_CONFIGURED);
            return;
        }
        DvSyncToolWizard wizard = ContextInjectionFactory.make(DvSyncToolWizard.class, context);
        // Must precede creating the dialog, since the dialog is injected from this same context.
        context.set(IWizard.class, wizard);
        DvSyncToolWizardDialog wizardDialog = ContextInjectionFactory.make(DvSyncToolWizardDialog.class, context);
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
        wizardDialog.open();
    }

    @CanExecute
    public boolean canExecute(IBackEnd backEnd) {
        // Enabled only while the back end is initialized, since the schema lookup needs it.
        return backEnd.isInitialized();
    }

}
