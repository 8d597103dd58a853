/*
 * Opens the jobs monitoring part in the editor stack and passes the filter parameter to the view
 * when one is given. The refresh is queued through asyncExec, but setFilter is called directly. So
 * a call on the UI thread sets the filter before the queued refresh runs.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.view.JobsMonitoringView;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Display;

public class ShowJobsViewHandler extends  AbstractHandler {
	
	@Execute
	public void execute(@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs") String param, 
			MApplication application, MWindow window) {		
		MPart part = openPart(window, application, 
				"com.tellenia.dv.gui.admin.studio.editostack", "com.tellenia.dv.gui.admin.studio.part.jobsMonitoring");
		// An absent parameter, or a part object that is not a JobsMonitoringView, leaves the view
		// as it is.
		if (param != null && part.getObject() instanceof JobsMonitoringView) {
			final JobsMonitoringView view = (JobsMonitoringView) part.getObject();
	        Display.getDefault().asyncExec(new Runnable(){
	            public void run(){
	            	view.refresh();
	            }
	        });
			view.setFilter(param);
		}
	}
}
