/*
 * Provides a column filter popup where only one of the column's distinct values can be chosen,
 * using a radio group in place of a list. setInput fills the group with the distinct values and
 * preselects the first value of any current filter. getFilterData later turns the chosen radio
 * into filter data holding a set of at most one value. The viewer field stays null until
 * createListViewer runs, so setInput, getExpandingControl and getFilterData depend on it having
 * run first.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.viewer.radiogroup.RadioGroupViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A FilterShell used in single select column type filtering
 */
public class RadioGroupFilterShell<T> extends FilterShell<T> {

	private RadioGroupViewer radioGroupViewer;

	
	public RadioGroupFilterShell(Shell parentShell, int x, int y, FilterManager<T> filterManager, int columnIndex) {
		super(parentShell, x, y, filterManager, columnIndex);
	}

	
	/**
	 * Builds a set of zero or one element: empty when no radio is selected, otherwise just the
	 * first element of the selection.
	 */
	@SuppressWarnings("unchecked")
	private Set<T> getSelectedValues() {
		
		Set<T> exactValues = new HashSet<T>();
		
		ISelection selection = radioGroupViewer.getSelection();
		if (!selection.isEmpty()) {
			exactValues.add((T) ((StructuredSelection)selection).getFirstElement());
		}
		
		return exactValues;
	}

	
	@Override
	protected void createListViewer(Composite parent) {
		this.radioGroupViewer = new RadioGroupViewer(parent, SWT.V_SCROLL);
		this.radioGroupViewer.setContentProvider(new ArrayContentProvider());
		// Spans three grid columns and grabs extra space both ways so the group fills its area of
		// the shell.
		this.radioGroupViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	}

	
	@Override
	protected Control getExpandingControl() {
		return this.radioGroupViewer.getControl();
	}

	
	@Override
	protected ColumnFilterData<T> getFilterData() {
		ColumnFilterData<T>  newColumnFilterData = new ColumnFilterData<T>(getSelectedValues(), null);
		return newColumnFilterData;
	}

	
	@Override
	protected void setInput(ColumnFilterData<T> currentData, Set<T> distinctValues) {
		this.radioGroupViewer.setInput(distinctValues);
		
		if (currentData != null && !currentData.getFilters().isEmpty()) {
			this.radioGroupViewer.setSelection(new StructuredSelection(currentData.getFilters().iterator().next()));
		}
		
		// Lays the group out again after new input has replaced its buttons.
		this.radioGroupViewer.getRadioGroup().layout(true);
	}

}
