/*
 * Opens the optimizations part in the editor stack. When a filter parameter is given and the
 * part's object is an OptimizationsView, it applies that filter and queues a view refresh on the
 * UI thread.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.view.OptimizationsView;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Display;

public class ShowOptimizationsViewHandler extends AbstractHandler {

	@Execute
	public void execute(@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.filterOptimizations") String param,
			MApplication application, MWindow window) {

		MPart part = openPart(window, application, "com.tellenia.dv.gui.admin.studio.editostack",
				"com.tellenia.dv.gui.admin.studio.part.optimizations");

		// The filter parameter is optional; without it, the part is only opened.
		if (param != null && part.getObject() instanceof OptimizationsView) {
			final OptimizationsView view = (OptimizationsView) part.getObject();
			
			// asyncExec only queues the refresh, so when execute runs on the UI thread, setFilter
			// below is called before the refresh runs.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					view.refresh();
				}
			});
			
			view.setFilter(param);
			
		}
	}
}
