/*
 * Reloads the backend's schema model as a long-running task on the active shell, showing
 * "Refreshing ..." while it runs and reporting failures under "Unable to refresh" with the server
 * version. The command is enabled only once the injected backend reports it is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class RefreshSchemasHandler {

    @Inject
    private IBackEnd backEnd;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        UiTools.runLongRunningTask(shell, new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                backEnd.getSchemaService().refreshModel();
            }
        }, "Unable to refresh", "Refreshing ...", () -> ServerVersion.getServerVersion(backEnd));

    }

    @CanExecute
    public boolean canExecute() {
        return backEnd.isInitialized();
    }

}
