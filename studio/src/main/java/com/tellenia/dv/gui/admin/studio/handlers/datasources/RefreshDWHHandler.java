/*
 * Refreshes the schema model and, when a DWH is configured, its metadata, as one long-running
 * task. When none is configured, BackEndManager is asked to ensure one exists, after the task. The
 * DWH refresh has its own safeExecute, so an error there is handled inside the task with its own
 * message and server version supplier.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class RefreshDWHHandler {

    @Execute
    public void execute(final IBackEnd backEnd, final BackEndManager backEndManager,
    		@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        // A mutable holder is needed because the anonymous class can only capture effectively
        // final locals. It starts true, so if refreshModel throws before the check,
        // ensureDWHExists is not called.
        final AtomicBoolean dwhExists = new AtomicBoolean(true);
        UiTools.runLongRunningTask(shell,
                new ExceptionExecutable() {

                    @Override
                    public void run() throws Exception {
                        backEnd.getSchemaService().refreshModel();
                        if (backEnd.getDatasourceService().isDWHConfigured()) {
                            UiTools.safeExecute(
                                    new ExceptionExecutable() {
                                        
                                        @Override
                                        public void run() throws Exception {
                                            backEnd.getDatasourceService().refreshDwhMetadata();                                            
                                        }
                                    },
                                    "Can`t refresh Analytical Storage metadata.",
                                    () -> ServerVersion.getServerVersion(backEnd));                            
                        } else {
                            // Only recorded here; the follow-up happens outside the long-running
                            // task.
                            dwhExists.set(false);
                        }
                    }

                }, "Can`t refresh Analytical Storage metadata.", "Refreshing ...",
                () -> ServerVersion.getServerVersion(backEnd));
        // Read after runLongRunningTask returns.
        if (!dwhExists.get()) {
            backEndManager.ensureDWHExists();
        }
    }

    /**
     * Enabled once the backend is initialized.
     */
    @CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
