/*
 * Creates a statistics-gathering job for one table or a list of tables and runs it at once. A
 * single Table is wrapped in a TableList and passed to the list overload. That overload has the
 * datasource service create the job, reloads the job service, fetches the job by the returned id
 * and runs it once while removing its schedule.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class GatherTablesStatsHandler {
	@Inject
	IBackEnd backEnd;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell,
			@Named(IServiceConstants.ACTIVE_SELECTION) Table table,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherColStats") final String gatherColStats) {
		execute(parentShell, new TableList(table), gatherColStats);
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final TableList tables,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherColStats") final String gatherColStats) {
		// Column statistics are gathered only when the parameter equals "true" ignoring case;
		// absent or any other text gives false.
		final boolean gatherColumnStatistics = gatherColStats != null && gatherColStats.equalsIgnoreCase(Boolean.valueOf(true).toString());
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				Long jobId = backEnd.getDatasourceService().createGatherStatisticsJob(tables, gatherColumnStatistics);
				// The refresh sits between creating and looking up the job, so getJob searches job
				// data reloaded after the new id was issued.
				backEnd.getJobService().refresh();
				Job job = backEnd.getJobService().getJob(jobId);
				backEnd.getJobService().runOnceAndRemoveSchedule(job);
			}
		}, "Can`t gather statistics for the selected tables.", () -> ServerVersion.getServerVersion(backEnd));

	}

	/**
	 * Enabled only while the backEnd passed to this method reports it is initialized; the injected
	 * field is not consulted.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
