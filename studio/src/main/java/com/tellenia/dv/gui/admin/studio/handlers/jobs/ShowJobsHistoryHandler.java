/*
 * Opens the jobs history part in the editor stack and applies the filter parameter to the view
 * when one is given. The refresh is queued with asyncExec, while setFilter runs at once. So when
 * this runs on the UI thread, the filter is already set by the time the refresh happens.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.view.jobs.JobHistoryView;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Display;

public class ShowJobsHistoryHandler extends AbstractHandler {
	
	@Execute
	public void execute(@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs") String param, 
			MApplication application, MWindow window) {		
		MPart part = openPart(window, application, 
				"com.tellenia.dv.gui.admin.studio.editostack", "com.tellenia.dv.gui.admin.studio.part.jobsHistoryView");
		// Without the parameter, or when the part's object is not a JobHistoryView, the part is
		// only opened.
		if (param != null && part.getObject() instanceof JobHistoryView) {
			final JobHistoryView view = (JobHistoryView) part.getObject();
	        Display.getDefault().asyncExec(new Runnable(){
	            public void run(){
	            	view.refresh();
	            }
	        });
			view.setFilter(param);
		}
	}
}
