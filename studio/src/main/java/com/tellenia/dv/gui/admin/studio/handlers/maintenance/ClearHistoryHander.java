/*
 * Asks the user which history categories to purge and up to what date, then deletes them through
 * the back end's job service. Nothing is deleted unless the dialog closes with OK. The deletion
 * calls run inside UiTools.safeExecute, together with an error message and a supplier of the
 * server version. The command is enabled only while the back end is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ClearHistoryDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ClearHistoryModel;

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

public class ClearHistoryHander {
	@Inject
	private IEclipseContext context;
	@Inject
	private IBackEnd backEnd;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		// ContextInjectionFactory.make builds the dialog and fills its dependencies from this
		// handler's injected context, rather than constructing it directly.
		final ClearHistoryDialog clearHistoryDialog = ContextInjectionFactory.make(ClearHistoryDialog.class, context);
		if (clearHistoryDialog.open() == Window.OK) {

			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					// The result is read inside run, after the dialog has closed with OK, and
					// every clearHistory call below uses this same cutoff date.
					ClearHistoryModel dialogResult = clearHistoryDialog.getClearHistoryDialogResult();
					Date pastDate = dialogResult.getPastDate();

					// Everything makes a single call with a null history name instead of one call
					// per category. Otherwise each checked box adds its own call: checking User
					// and Role gives UserHistory, then RoleHistory. If one call throws, the
					// categories after it are not reached.
					if (dialogResult.getEverything()) {
						backEnd.getJobService().clearHistory(null, pastDate);
					} else {
						if (dialogResult.getCliTemplate()) {
							backEnd.getJobService().clearHistory("CliTemplateHistory", pastDate);
						}
						if (dialogResult.getConnection()) {
							backEnd.getJobService().clearHistory("ConnectionHistory", pastDate);
						}
						if (dialogResult.getDataSource()) {
							backEnd.getJobService().clearHistory("DataSourceHistory", pastDate);
						}
						if (dialogResult.getOpt()) {
							backEnd.getJobService().clearHistory("OptHistory", pastDate);
						}
						if (dialogResult.getPermission()) {
							backEnd.getJobService().clearHistory("PermissionHistory", pastDate);
						}
						if (dialogResult.getProcDefinition()) {
							backEnd.getJobService().clearHistory("ProcDefinitionHistory", pastDate);
						}
						if (dialogResult.getRole()) {
							backEnd.getJobService().clearHistory("RoleHistory", pastDate);
						}
						if (dialogResult.getSchedule()) {
							backEnd.getJobService().clearHistory("ScheduleHistory", pastDate);
						}
						if (dialogResult.getScheduleJob()) {
							backEnd.getJobService().clearHistory("ScheduleJobHistory", pastDate);
						}
						if (dialogResult.getUser()) {
							backEnd.getJobService().clearHistory("UserHistory", pastDate);
						}
						if (dialogResult.getUserRole()) {
							backEnd.getJobService().clearHistory("UserRoleHistory", pastDate);
						}
						if (dialogResult.getViewDefinition()) {
							backEnd.getJobService().clearHistory("ViewDefinitionHistory", pastDate);
						}
						if (dialogResult.getVirtualSchema()) {
							backEnd.getJobService().clearHistory("VirtualSchemaHistory", pastDate);
						}
					}
				}
			}, "Unable to clean selected history.", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	@CanExecute
	public boolean canExecute() {
		// Keeps the command disabled until the back end is initialized, since execute goes through
		// its job service.
		return backEnd.isInitialized();
	}

}
