/*
 * Edits job e-mail notifications, either the global setting or the setting for given job ids. When
 * a single target is known, the stored notification is loaded from the job service and copied into
 * the dialog's model before the dialog opens. After OK, notification is enabled or disabled for
 * the target inside UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.JobEmailNotification;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobEmailNotificationsDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobEmailNotificationsModel;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class OpenJobEmailNotificationHandler {
	@Inject
	private IEclipseContext context;
	@Inject
	ESelectionService selectionService;
	@Inject
	private IBackEnd backEnd;
	/**
	 * The target of the save step. execute sets it before the dialog opens and the anonymous
	 * runnable reads it later; because it is a field, each execution overwrites the last value.
	 */
	private String jobIdsToNotify;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.jobIds") String jobIds)
			throws BackEndException {
		final JobEmailNotificationsDialog clearHistoryDialog = ContextInjectionFactory
				.make(JobEmailNotificationsDialog.class, context);

		JobEmailNotification jobEmailNotification = null;
		// Without jobIds, the global setting is loaded with id 0 and true, and the target becomes
		// "*". A single id such as "12" is parsed by Long.valueOf and loaded with false. A list
		// such as "12,15" loads nothing but still becomes the target. A non-numeric single id
		// makes Long.valueOf throw outside safeExecute.
		if (jobIds == null) {
			jobEmailNotification = backEnd.getJobService().getJobEmailNotification(0l, true);
			jobIdsToNotify = "*";
		} else {
			if (jobIds.indexOf(",") == -1) {
				jobEmailNotification = backEnd.getJobService().getJobEmailNotification(Long.valueOf(jobIds), false);
			}
			jobIdsToNotify = jobIds;
		}

		// The model is prefilled only when a notification was loaded and its job statuses are not
		// null; instanceof is false for null.
		if (jobEmailNotification instanceof JobEmailNotification
				&& jobEmailNotification.getJobStatuses() instanceof String) {
			clearHistoryDialog.getDialogResult().setEnabled(jobEmailNotification.isEnabled());
			clearHistoryDialog.getDialogResult().setJobStatuses(jobEmailNotification.getJobStatuses());
			clearHistoryDialog.getDialogResult().setRecipients(jobEmailNotification.getRecipients());
			clearHistoryDialog.getDialogResult().setSubjectTemplate(jobEmailNotification.getSubjectTemplate());
			clearHistoryDialog.getDialogResult().setMessageTemplate(jobEmailNotification.getMessageTemplate());
		}

		if (clearHistoryDialog.open() == Window.OK) {
			UiTools.safeExecute(new ExceptionExecutable() {

				@Override
				public void run() throws Exception {
					final JobEmailNotificationsModel dialogResult = clearHistoryDialog.getDialogResult();

					// Enabling sends the recipients, statuses and both templates for the target.
					// Otherwise notification is disabled for the same target, "*" or the id list.
					if (dialogResult.isEnabled()) {
						backEnd.getJobService().enableJobEmailNotification(jobIdsToNotify, dialogResult.getRecipients(),
								dialogResult.getJobStatuses(), dialogResult.getSubjectTemplate(),
								dialogResult.getMessageTemplate());
					} else {
						backEnd.getJobService().disableJobEmailNotification(jobIdsToNotify);
					}
				}
			}, "Unable to set job email notification.", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	@CanExecute
	public boolean canExecute() {
		return backEnd.isInitialized();
	}
}
