/*
 * Enables every job in the current selection through the job service, inside UiTools.safeExecute
 * so failures are reported with the server version. EVENTTOPIC_JOBUI_REFRESH is sent only when at
 * least one job was processed.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

public class EnableJobHandler {

	@Inject
	private ESelectionService selectionService;

	@Inject
	private IBackEnd backEnd;

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute() {

		enableJobs();
	}

	private void enableJobs() {
		UiTools.safeExecute(() -> {
			// JobUtil.fromSelection turns the raw selection into a job list; an empty list means
			// no enable calls and no refresh event.
			List<Job> jobsSelection = JobUtil.fromSelection(selectionService.getSelection());

			for (Job job: jobsSelection) {
				backEnd.getJobService().enableJob(job);
			}

			if (jobsSelection.size() > 0) {
				eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);
			}
		}, "Can't enable jobs", () -> ServerVersion.getServerVersion(backEnd));
	}

}
