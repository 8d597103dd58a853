/*
 * Opens the DWH schema view in the editor stack and, when a filterTables command parameter is
 * given, applies it as the view's filter.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.schema.dwh.DWHSchemaViewer;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Display;

public class ShowDWHTablesHandler extends AbstractHandler {

	@Execute
	public void execute(
			final @Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.filterTables") String param,
			final MApplication application, final MWindow window) {
		final MPart part = openPart(window, application, "com.tellenia.dv.gui.admin.studio.editostack",
				"com.tellenia.dv.gui.admin.studio.part.DWHSchemaView");

		// Without a parameter, or when the part's object is not a DWHSchemaViewer, the view is
		// only opened and its filter is left alone.
		if (param != null && part.getObject() instanceof DWHSchemaViewer) {

			DWHSchemaViewer view = (DWHSchemaViewer) part.getObject();

			// asyncExec only queues the refresh on the UI thread, so it runs after setFilter below
			// has stored the new filter.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					view.refreshCurrentView();
				}
			});

			view.setFilter(param);
		}
	}
}
