/*
 * Builds the JFace editing support for the expression cell of an index table, picking one of three
 * cell editors from the row's index kind. Only TransientIndex rows that are not yet persisted can
 * be edited. The value is read from and written back to the index's column name, and each write
 * fires the index's property change event.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.AutoDropComboBoxViewerCellEditor;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RecommendedIndexEditingSupport {
	
	/**
	 * Dialog-based editor for multi-column indexes. It opens MultiIndexColumnDialog seeded with
	 * the current comma-separated value and returns the dialog's selected columns string. A
	 * cancelled dialog returns null, and DialogCellEditor then leaves the cell value unchanged.
	 */
	static class MultiColumnCellEditor extends DialogCellEditor {

		private List<String> tableColumns;
        private IHelpService helpService;
		
		private MultiColumnCellEditor(Composite parent, List<String> columns, IHelpService helpService) {
			super(parent);
			this.tableColumns = columns;
            this.helpService = helpService;
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			MultiIndexColumnDialog dialog = new MultiIndexColumnDialog(
					cellEditorWindow.getShell(), tableColumns,
					(String) getValue(), helpService);
            if (dialog.open() == MultiIndexColumnDialog.OK) {
                return dialog.getSelectedColumnsString();
            } else {
                return null;
			}
		}

		/**
		 * Only the label text is shortened to simple column names. The editor value keeps the full
		 * names that are written back to the index.
		 */
		@Override
		protected void updateContents(Object value) {
			// strip the schema name for diplay only
			if (value != null) {
				value = JDBCUtils.getSimpleColumnnames((String) value);
			}
			super.updateContents(value);
		}
	}
	

	public static EditingSupport createExpressionEditor(
			final TableViewer viewer, final List<String> columns, final IHelpService helpService) {

		// The editors are built once here and shared by every row. The combo's elements are the
		// full column names from the list, while its labels show only the simple name.
		final AutoDropComboBoxViewerCellEditor singleIndexCellEditor = new AutoDropComboBoxViewerCellEditor(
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

		final TextCellEditor expressionIndexCellEditor = new TextCellEditor(
				viewer.getTable());

		final MultiColumnCellEditor multiCellEditor = new MultiColumnCellEditor(
				viewer.getTable(), columns, helpService);

		return new EditingSupport(viewer) {

			// Persisted indexes and any element that is not a TransientIndex are read-only.
			protected boolean canEdit(Object element) {
				if (element instanceof TransientIndex) {
					TransientIndex idx = (TransientIndex) element;
					return !idx.isPersisted();
				} else {
					return false;
				}
			}

			protected CellEditor getCellEditor(Object element) {
				if (element instanceof TransientIndex) {
					TransientIndex idx = (TransientIndex) element;
					// SINGLE and DISTKEY share the column combo, and MULTIPLE uses the dialog
					// editor. EXPRESSION and any other kind fall through to free text.
					switch (idx.getKind()) {
					case SINGLE:
					case DISTKEY:
						return singleIndexCellEditor;
					case MULTIPLE:
						return multiCellEditor;
					case EXPRESSION:
					default:
						return expressionIndexCellEditor;
					}
				} else {
					return null;
				}
			}

			protected Object getValue(Object element) {
				if (element instanceof TransientIndex) {
					TransientIndex idx = (TransientIndex) element;
					return idx.getColumnName();
				} else {
					return null;
				}
			}

			protected void setValue(Object element, Object value) {
				if (element instanceof TransientIndex) {
					TransientIndex idx = (TransientIndex) element;
					// A null value is passed on unchanged, and setColumnName turns it into an
					// empty string.
					idx.setColumnName((String) value);
				}
			}

		};
	}



}
