/*
 * Deletes jobs and optimizations after a user confirmation, then refreshes the job service once.
 * Two entry points adapt their input: one turns a structured selection into an optimization list,
 * and the other wraps a single job in a one-element list. Both pass the list on to the list
 * overload, which does the real work. There, each element is routed to the deleteJob overload that
 * matches its type, and the whole loop plus the refresh runs inside UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;

public class DeleteJobHandler {

	@Deprecated
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection,
			IBackEnd backEnd, NotificationService notificationService) {

		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		execute(optimizations, backEnd, notificationService);
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Job job, IBackEnd backEnd,
			NotificationService notificationService) {

		// A fresh list lets a single job share the same confirmation and deletion path as a
		// multi-item selection.
		ArrayList<Job> list = new ArrayList<Job>();
		list.add(job);
		execute(list, backEnd, notificationService);
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final List<?> modelObjects, final IBackEnd backEnd,
			NotificationService notificationService) {

		// The null check comes first, so a null list shows no confirmation dialog; an empty list
		// still asks, then only refreshes.
		if ((modelObjects != null) && notificationService.confirm(Notification.Confirm.DELETE_JOB))
			UiTools.safeExecute(new ExceptionExecutable() {

				@Override
				public void run() throws Exception {
					for (Object modelObject : modelObjects) {
						// Optimization is tested before Job, so an object matching both goes to
						// the Optimization overload; elements of any other type are skipped
						// silently.
						if (modelObject instanceof Optimization)
							backEnd.getJobService().deleteJob((Optimization) modelObject);
						else if (modelObject instanceof Job)
							backEnd.getJobService().deleteJob((Job) modelObject);
					}
					// Refresh runs once after all deletions rather than per item, and is skipped
					// if any deletion throws.
					backEnd.getJobService().refresh();
				}
			}, "Can`t delete job.", () -> ServerVersion.getServerVersion(backEnd));
	}
}
