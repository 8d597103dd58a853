/*
 * Refreshes the metadata of all data sources after the user confirms. A declined confirmation
 * returns before any backend call. Otherwise the refresh runs through runLongRunningTask with a
 * "Refreshing..." label, and failures are reported with the given message and a lazily supplied
 * server version.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class RefreshAllDatasourcesHandler {

    /**
     * Used by execute; canExecute receives its backend as a parameter instead of this field.
     */
    @Inject
    IBackEnd backend;   
    
    @Inject
    private NotificationService notificationService;
    
    @Execute
    public void execute(final IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        boolean confirm = notificationService.confirm(Notification.Confirm.REFRESH_ALL_METADATA);
        if (!confirm) {
            return;
        }        
        UiTools.runLongRunningTask(shell,
                new ExceptionExecutable() {

                    @Override
                    public void run() throws Exception {
                        backend.getDatasourceService().refreshAllMetadata();
                    }

                }, "Can`t refresh data source metadata.", "Refreshing...",
                () -> ServerVersion.getServerVersion(backend));
    }
    
    /**
     * Enabled only when the backend reports it is initialized.
     */
    @CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
