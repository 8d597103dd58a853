/*
 * Table cell editor that edits a column's CsvColumnSelector in a modal dialog and reports each
 * value it is given to its own property change listeners. openDialogBox hands the current value to
 * CsvColumnSelectorDialog, which changes that same selector on OK, and then returns it. doSetValue
 * fires a value event carrying no old value.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvColumnDefinition.CsvColumnSelector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CsvColumnSelectorCellEditor extends DialogCellEditor {

	private PropertyChangeSupport support;

	public CsvColumnSelectorCellEditor(Composite parent) {
		super(parent);
		support = new PropertyChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	@Override
	protected void doSetValue(Object value) {
		super.doSetValue(value);
		// Because the old value is null, the event is not dropped as unchanged when the same
		// selector object is set again.
		firePropertyChange(new PropertyChangeEvent(this, "value", null, value));
	}

	protected void firePropertyChange(final PropertyChangeEvent event) {
		support.firePropertyChange(event);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		CsvColumnSelectorDialog dialog = new CsvColumnSelectorDialog(cellEditorWindow.getShell(),
				(CsvColumnSelector) getValue());
		dialog.open();
		// The same selector object is returned whether the dialog was confirmed or cancelled; only
		// OK changes its fields.
		return dialog.getSelector();
	}
}
