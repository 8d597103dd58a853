/*
 * Builds the editing support for an index table's column cell, so that a new index's column or
 * columns can be picked in place. Single-column indexes get a combo box of the table's columns.
 * Multi-column indexes get a dialog cell editor that opens MultiIndexColumnDialog with the current
 * comma-separated value. Only indexes not yet persisted can be edited, and the value read and
 * written is the index's column name string. Both editors are created once for each call and
 * shared by every row of the viewer.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.AutoDropComboBoxViewerCellEditor;
import com.tellenia.dv.gui.admin.studio.ui.view.indexes.MultiIndexColumnDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class IndexEditingSupport {

	/**
	 * Dialog-backed cell editor whose value is the comma-separated list of full column names that
	 * the index covers.
	 */
	static class MultiColumnCellEditor extends DialogCellEditor {
		private List<String> tableColumns;
		private IHelpService helpService;

		private MultiColumnCellEditor(Composite parent, List<String> columns, IHelpService helpService) {
			super(parent);
			tableColumns = columns;
			this.helpService = helpService;
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			MultiIndexColumnDialog dialog = new MultiIndexColumnDialog(
					cellEditorWindow.getShell(), tableColumns,
					(String) getValue(), helpService);
			// Returning null on Cancel leaves the cell value unchanged, because DialogCellEditor
			// applies only a non-null result.
			if (dialog.open() == IDialogConstants.OK_ID) {
				return dialog.getSelectedColumnsString();
			}
			return null;
		}

		@Override
		protected void updateContents(Object value) {
			// Only the label is shortened to simple names. The stored value keeps the full names,
			// so getValue still hands the dialog the full string.
			if (value != null) {
				value = JDBCUtils.getSimpleColumnnames((String) value);
			}
			super.updateContents(value);
		}
	}

	public static EditingSupport createExpressionEditor(TableViewer viewer,
			List<String> columns, IHelpService helpService) {
		// The combo box holds the full column names but shows each one through toSimpleColumnName.
		// The element chosen, a full name, becomes the value passed to setValue.
		AutoDropComboBoxViewerCellEditor singleIndexCellEditor = new AutoDropComboBoxViewerCellEditor(
				viewer.getTable());
		singleIndexCellEditor.setContentProvider(new ArrayContentProvider());
		singleIndexCellEditor.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String columnName = super.getText(element);
				columnName = JDBCUtils.toSimpleColumnName(columnName);
				return columnName;
			}
		});
		singleIndexCellEditor.setInput(columns);

		final MultiColumnCellEditor multiCellEditor = new MultiColumnCellEditor(
				viewer.getTable(), columns, helpService);

		return new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Index) {
					Index idx = (Index) element;
					// A persisted index is read-only here, so its column cannot be changed after
					// it exists.
					return !idx.isPersisted();
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				if (element instanceof Index) {
					Index idx = (Index) element;
					switch (idx.getKind()) {
					case SINGLE:
						return singleIndexCellEditor;
					case MULTIPLE:
						return multiCellEditor;
					// For any other kind the editor is null, so no cell editor is opened for that
					// row.
					default:
						break;
					}// switch
				}
				return null;
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof Index) {
					Index idx = (Index) element;
					return idx.getColumnName();
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (element instanceof Index) {
					Index idx = (Index) element;
					// The value comes either from the combo box element or from the dialog's
					// joined string. Both are Strings.
					idx.setColumnName((String) value);
				}
			}
		};
	}

}
