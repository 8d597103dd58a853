/*
 * Stops selected jobs through the job service. The single-Job overload acts only when the job is
 * running or queued and otherwise does nothing. The list overload skips non-Job elements but calls
 * stopJob on every Job without any state check.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;

public class StopRunningJobHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Job job, final IBackEnd backEnd) {

        // A job that is neither running nor queued is left alone, and no message is shown.
        if (job.isRunning() || job.isQueued()) {
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					backEnd.getJobService().stopJob(job);
				}
			}, "Can`t stop a job.", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	@Execute
	public void execute(
			@Named(IServiceConstants.ACTIVE_SELECTION) final List<?> modelObjects,
			final IBackEnd backEnd, NotificationService notificationService) {

		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// Jobs are stopped in list order; an exception from one stops the remaining ones.
				for (Object obj : modelObjects) {
					if (obj instanceof Job)
						backEnd.getJobService().stopJob((Job) obj);
				}
			}
		}, "Can`t stop jobs.", () -> ServerVersion.getServerVersion(backEnd));
	}
}
