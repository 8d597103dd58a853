/*
 * Lets the user clear job logs, finished-job logs and query logs older than a chosen date. The
 * dialog is created from the injected context. After it returns OK, each selected kind of log is
 * cleared by its own back-end call inside UiTools.safeExecute. The command is available only once
 * the back end is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ClearLogsDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ClearLogsModel;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ClearLogsHander {
	@Inject
	private IEclipseContext context;
	@Inject
	private IBackEnd backEnd;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		final ClearLogsDialog clearLogsDialog = ContextInjectionFactory.make(ClearLogsDialog.class, context);
		if (clearLogsDialog.open() == Window.OK) {

			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					final ClearLogsModel dialogResult = clearLogsDialog.getClearLogsDialogResult();
					// All three clears share this cutoff date, read from the same dialog result as
					// the flags.
					final Date pastDate = clearLogsDialog.getClearLogsDialogResult().getPastDate();

					// The three flags are independent, so any mix of them, or none, may run. Query
					// logs go to the query service and both job log kinds go to the job service.
					if (dialogResult.isClearJobLogs()) {
						backEnd.getJobService().clearJobLogs(pastDate);
					}
					if (dialogResult.isClearFinishedJobLogs()) {
						backEnd.getJobService().clearFinishedJobLogs(pastDate);
					}
					if (dialogResult.isClearQueryLogs()) {
						backEnd.getQueryService().clearQueryLogs(pastDate);
					}
				}
			}, "Unable to clean selected logs.", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	@CanExecute
	public boolean canExecute() {
		return backEnd.isInitialized();
	}
}
