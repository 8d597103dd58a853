/*
 * Cell editor that lets the user pick one of the view model's sources in a read-only combo; its
 * value is the selected source object, and setting null clears the selection.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SelectTableCellEditor extends CellEditor {

	private ComboViewer tableCombo;
	private ViewModel model;

	/**
	 * Uses CellEditor's no-argument constructor and calls create afterwards, because createControl
	 * reads this.model, which must be assigned first.
	 */
	public SelectTableCellEditor(Composite parent, ViewModel model) {
		this.model = model;
		create(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
		tableCombo =  new ComboViewer(parent, SWT.READ_ONLY);
		tableCombo.setContentProvider(new ObservableListContentProvider());
		tableCombo.setInput(this.model.getSources());
		return tableCombo.getControl();
	}

	@Override
	protected Object doGetValue() {
		// Returns null when the combo has no selection.
		return ((IStructuredSelection)tableCombo.getSelection()).getFirstElement();
	}

	@Override
	protected void doSetFocus() {
		tableCombo.getCombo().setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		if(value != null) tableCombo.setSelection(new StructuredSelection(value));
		else tableCombo.setSelection(StructuredSelection.EMPTY);
	}

}
