/*
 * Runs the jobs in the current selection, read from the injected selection service instead of an
 * injected parameter. Either a single Job or the Job elements of a List are collected. If none are
 * collected, nothing else happens. Otherwise the backend manager ensures the DWH exists, and each
 * job is then started through the job service.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Shell;

public class RunJobHandler {

	@Inject
	ESelectionService selectionService;
	
	@Inject
	BackEndManager bkMgr;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, 
			final IBackEnd backEnd) {
		List<Job> jobs = new ArrayList<Job>();
		Object selection = selectionService.getSelection();
		if (selection instanceof Job) {
			Job job = (Job) selection;
			jobs.add(job);
		}else if (selection instanceof List) {
			for(Object obj : (List<?>)selection) {
				if (obj instanceof Job) {
					jobs.add((Job) obj);
				}
			}
		}
		if (!jobs.isEmpty()) {
			runJobs(jobs, backEnd);
		}
	}
	
	private void runJobs(final List<Job> jobs, final IBackEnd backEnd) {
		// Called before and outside safeExecute, so an exception here does not reach safeExecute
		// and no job starts.
		bkMgr.ensureDWHExists();
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// Jobs start in selection order; an exception from one stops the remaining ones.
				for(Object obj : jobs) {
					if (obj instanceof Job) {
						backEnd.getJobService().runJob((Job)obj);
					}
				}
			}
		}, "Can`t run job(s).", () -> ServerVersion.getServerVersion(backEnd));
	}
}
