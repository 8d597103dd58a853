/*
 * Contract for viewers that show a list of model objects: their input, the SWT control, JFace
 * selection and double-click listeners, a selection-aware context menu, a refresh callback and a
 * text filter, with a flag reporting whether filtering is available.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;

import java.util.List;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;

/**
 * Basic interface for the model based viewers
 *
 */
public interface DomainViewer<T> {
	/**
	 * Sets real object, depicted by the viewer
	 */
	public void setInput(List<T> input);

	Control getControl();

	void addSelectionChangedListener(ISelectionChangedListener selectionChangedListener);

	void setMenuManager(SelectionAwareMenuManager  menuManager);

	/**
	 * The refresh callback is an ExceptionExecutable, so its run method may throw checked
	 * exceptions.
	 */
	void setRefreshDelegate(final ExceptionExecutable refresh);

	void setFilter(String filter);

	void addDoubleClickListener(IDoubleClickListener doubleClickListener);

	boolean isFilteringEnabled();

}
