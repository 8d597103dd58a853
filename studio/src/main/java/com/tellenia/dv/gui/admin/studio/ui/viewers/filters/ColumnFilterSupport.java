/*
 * Wires column filtering onto a JFace ColumnViewer by creating a FilterManager from the given
 * providers and updater. A ColumnHeaderMenuListener is then attached to the viewer's control, so a
 * context-menu request on a column header opens that column's filter popup.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.IColumnValuesProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.JFaceFilterUpdater;

import org.eclipse.jface.viewers.ColumnViewer;

public class ColumnFilterSupport {

	public static void enableFor(ColumnViewer viewer,
			IColumnFiltersProvider<ColumnFilter> distinctValuesProvider,
			IColumnValuesProvider columnValuesProvider) {
		// This overload fixes the element type to ColumnFilter and builds a JFaceFilterUpdater
		// from the column values provider. Note the argument order differs from the generic
		// overload below.
		FilterManager<ColumnFilter> filterManager = new FilterManager<ColumnFilter>(
				viewer, distinctValuesProvider, new JFaceFilterUpdater(viewer,
						columnValuesProvider, true));
		viewer.getControl().addMenuDetectListener(new ColumnHeaderMenuListener(filterManager));
	}
	
	public static <T> void enableFor(ColumnViewer viewer,
			IFilterUpdater<T> filterUpdater,
			IColumnFiltersProvider<T> distinctValuesProvider) {
		FilterManager<T> filterManager = new FilterManager<T>(
				viewer, distinctValuesProvider, filterUpdater);
		viewer.getControl().addMenuDetectListener(new ColumnHeaderMenuListener(filterManager));

	}
	
}
