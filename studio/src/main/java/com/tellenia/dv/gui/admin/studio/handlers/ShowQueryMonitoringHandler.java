/*
 * Opens the query monitoring part in the editor stack. When the command carries the optional
 * filter parameter, that filter is applied to the view.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.ui.view.QueryMonitoringView;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Display;

public class ShowQueryMonitoringHandler extends AbstractHandler {

	@Execute
	public void execute(@Optional@Named("com.tellenia.dv.gui.admin.studio.commandparameter.filterQueries") final String param,
			final MApplication application, final MWindow window){
		MPart part = openPart(window, application, "com.tellenia.dv.gui.admin.studio.editostack", "com.tellenia.dv.gui.admin.studio.part.queries");
		// The instanceof check drops the filter when the part's object is not yet created or is of
		// another type.
		if (param != null && part.getObject() instanceof QueryMonitoringView) {
			final QueryMonitoringView view = (QueryMonitoringView)part.getObject();
			// asyncExec queues the refresh on the display's event loop, so it runs after this
			// handler returns and therefore after setFilter below.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					view.refresh();
				}
			});
			view.setFilter(param, false);
		}
	}

}
