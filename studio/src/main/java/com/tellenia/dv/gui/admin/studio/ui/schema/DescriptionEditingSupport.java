/*
 * Provides in-place text editing of the description of a Table or Column row in a JFace table
 * viewer. Failed tables are read-only. Values are read straight from the element, and writes go
 * through SetRemarkDelegate, after which the viewer is refreshed.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.handlers.datasources.SetRemarkDelegate;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class DescriptionEditingSupport extends EditingSupport {
	
	private final TableViewer viewer;
	private final CellEditor editor;
	
	SetRemarkDelegate setRemarkDelegate;

	public DescriptionEditingSupport(TableViewer viewer, SetRemarkDelegate setRemarkDelegate) {
		super(viewer);
		this.viewer = viewer;
		// One text editor is reused for every edited cell.
		this.editor = new TextCellEditor(viewer.getTable());
		this.setRemarkDelegate = setRemarkDelegate;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Only failed Table elements are blocked; columns and other elements are always editable.
		if (element instanceof Table && ((Table) element).isFailed()) {
			return false; 
		}
		return true;
		
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof Table) {
			return ((Table) element).getDescription();
		}
		// Any element that is not a Table is cast to Column, so other element types throw
		// ClassCastException.
		return ((Column) element).getDescription();
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		// Persisting the new value is left to the delegate; exceptions from the refresh that
		// follows are swallowed.
		setRemarkDelegate.setRemark(element, userInputValue);

		if (viewer != null) {
			try {
				viewer.refresh();
			} catch (Exception e) {
				// do nothing
			}
		}
	}
}
