/*
 * Edits job Slack notifications for all jobs or for given job ids. The stored notification is
 * loaded when a single target is known. It is placed, along with a global flag, in the injected
 * Eclipse context, and the dialog is built from that context. After OK, notification is enabled or
 * disabled for the target inside UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.JobSlackNotification;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobSlackNotificationsDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class OpenJobSlackNotificationHandler {

	@Inject
	private IEclipseContext context;
	@Inject
	private IBackEnd backEnd;
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.jobIds") String jobIds)
			throws BackEndException {

		JobSlackNotification jobSlackNotification =  null;
		String jobIdsToNotify;
		// No jobIds means the global setting: it is loaded with id -1 and true, the target is "*",
		// and the boolean stored under Boolean.TYPE is true. A single id is parsed and loaded with
		// false. A comma list loads nothing, leaving the notification null, yet it is still the
		// target.
		if (jobIds == null) {
			jobSlackNotification = backEnd.getJobService().getJobSlackNotification(-1l, true);
			jobIdsToNotify = "*";
			context.set(Boolean.TYPE, true);
		} else {
			if (!jobIds.contains(",")) {
				jobSlackNotification = backEnd.getJobService().getJobSlackNotification(Long.valueOf(jobIds), false);
			}
			jobIdsToNotify = jobIds;
			context.set(Boolean.TYPE, false);
		}
		
		// Both context values are set before ContextInjectionFactory.make below, so they are
		// present when the dialog is created; they also stay in the handler's context after
		// execute returns.
		context.set(JobSlackNotification.class, jobSlackNotification);

		final JobSlackNotificationsDialog jobSlackNotificationsDialog = 
				ContextInjectionFactory .make(JobSlackNotificationsDialog.class, context);
		if (jobSlackNotificationsDialog.open() == Window.OK) {
			UiTools.safeExecute(() -> {
					final JobSlackNotification jobSlackNotification2 = 
							jobSlackNotificationsDialog.getJobSlackNotification();

					// Enabling passes the target with the statuses, web hook URLs, message,
					// excluded jobs and formatted-message flag read from the dialog.
					if (jobSlackNotification2.isEnabled()) {
						backEnd.getJobService().enableJobSlackNotification(
								jobIdsToNotify, 
								jobSlackNotification2.getJobStatuses(), 
								jobSlackNotification2.getWebHookURLs(), 
								jobSlackNotification2.getMessage(), 
								jobSlackNotification2.getExcludedJobs(), 
								jobSlackNotification2.isFormattedSlackMessage());
					} else {
						backEnd.getJobService().disableJobSlackNotification(jobIdsToNotify);
					}
				}, 
				"Unable to set job Slack notification.", 
				() -> ServerVersion.getServerVersion(backEnd));
		}
	}

	@CanExecute
	public boolean canExecute() {
		return backEnd.isInitialized();
	}
}
