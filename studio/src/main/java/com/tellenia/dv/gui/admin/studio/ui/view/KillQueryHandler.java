/*
 * Command handler that kills the running queries selected in the active QueryMonitoringView.
 * canExecute allows the command only when every selected query reports the state "running",
 * ignoring case. An empty selection also passes, because allMatch is true on an empty stream, but
 * execute then returns without doing anything. Each kill is wrapped in its own safeExecute, so
 * each failure is reported separately.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class KillQueryHandler {

	@Execute
	public void execute(@Named("e4ActivePart") MPart activePart, IBackEnd backEnd) {
		// The active part is cast directly, so this handler expects the query monitoring view to
		// be the active part.
		final QueryMonitoringView queryView = (QueryMonitoringView) activePart.getObject();
		List<RunningQuery> selectedQueries = queryView.getSelectedQueries();	
		if(selectedQueries.size() == 0){
			return;
		}
		selectedQueries.forEach(query -> 
			UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				backEnd.getQueryService().killQuery(query.getId());
			}}, "Can`t kill query.", ()-> ServerVersion.getServerVersion(backEnd)));

	}

	@CanExecute
	boolean canExecute(@Named("e4ActivePart") MPart activePart) {
		final QueryMonitoringView queryView = (QueryMonitoringView) activePart.getObject();
		List<RunningQuery> selectedQueries = queryView.getSelectedQueries();

		return selectedQueries.stream().allMatch(query -> "running".equalsIgnoreCase(query.getState()));

	}
}
