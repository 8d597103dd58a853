package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.RowNumberColumnLabelProvider;

import java.util.function.Consumer;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Context menu of a PageableResultListViewer's table: copies the selected rows or the query, and
 * shows the data lineage of the column under the mouse when a lineage action is set.
 */
public class PageableResultListMenuManager {

	private final TableViewer resultTableViewer;
	private final Menu menu;
	private String currentQuery;
	private Consumer<Integer> lineageAction;
	/** Table column under the mouse when the menu was asked for, -1 if none. */
	private int clickedColumn = -1;

	public PageableResultListMenuManager(TableViewer resultTableViewer, Composite panel, IEclipseContext context,
			IBackEnd backEnd) {
		this.resultTableViewer = resultTableViewer;
		Table table = resultTableViewer.getTable();
		menu = new Menu(panel.getShell(), SWT.POP_UP);
		table.setMenu(menu);
		// MenuDetect comes before the menu's Show event, so clickedColumn is current when the
		// items are built. Its coordinates are display coordinates and are converted to the
		// table's.
		table.addListener(SWT.MenuDetect, event -> clickedColumn = findColumn(table, table.toControl(event.x, event.y)));
		// The items are rebuilt on every Show so that the enabled state of Copy and the optional
		// entries follow the current selection, query and lineage action.
		menu.addListener(SWT.Show, event -> {
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
			createMenuItems();
		});
	}

	private void createMenuItems() {
		MenuItem copy = new MenuItem(menu, SWT.NONE);
		copy.setText("Copy");
		copy.setEnabled(resultTableViewer.getTable().getSelectionCount() > 0);
		copy.addListener(SWT.Selection, event -> copySelectedResultSetToClipBoard());

		if (currentQuery != null) {
			MenuItem copyQuery = new MenuItem(menu, SWT.NONE);
			copyQuery.setText("Copy SQL query to clipboard");
			copyQuery.addListener(SWT.Selection, event -> UiTools.copyToClipBoard(currentQuery));
		}

		if (lineageAction != null) {
			// Example: with a row-number column, a click on table column 3 passes result column 2.
			// With clickedColumn at -1 the item is disabled.
			final int dataColumn = clickedColumn - getFirstDataColumn();
			MenuItem lineage = new MenuItem(menu, SWT.NONE);
			lineage.setText("Show data lineage");
			lineage.setEnabled(clickedColumn >= getFirstDataColumn());
			lineage.addListener(SWT.Selection, event -> lineageAction.accept(dataColumn));
		}
	}

	/**
	 * Copies the selected rows, one line a row with the cells separated by tabs; a row-number
	 * column is left out.
	 */
	public void copySelectedResultSetToClipBoard() {
		Table table = resultTableViewer.getTable();
		TableItem[] selection = table.getSelection();
		if (selection.length == 0) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (TableItem item : selection) {
			if (text.length() > 0) {
				text.append(System.lineSeparator());
			}
			// The loop starts past any row-number column, and tabs go only between cells, never
			// before the first.
			for (int i = getFirstDataColumn(); i < table.getColumnCount(); i++) {
				if (i > getFirstDataColumn()) {
					text.append('\t');
				}
				text.append(item.getText(i));
			}
		}
		UiTools.copyToClipBoard(text.toString());
	}

	public void setCurrentQuery(String currentQuery) {
		this.currentQuery = currentQuery;
	}

	/**
	 * @param lineageAction
	 *            receives the index of the result column, not counting a row-number column
	 */
	public void setLineageAction(Consumer<Integer> lineageAction) {
		this.lineageAction = lineageAction;
	}

	private int getFirstDataColumn() {
		// Returns 1 only when column 0 is drawn by a RowNumberColumnLabelProvider. A table with no
		// columns counts as having none.
		return resultTableViewer.getTable().getColumnCount() > 0
				&& resultTableViewer.getLabelProvider(0) instanceof RowNumberColumnLabelProvider ? 1 : 0;
	}

	private static int findColumn(Table table, Point point) {
		// A point below the last row, or outside every cell's bounds, gives -1.
		TableItem item = table.getItem(point);
		if (item != null) {
			for (int i = 0; i < table.getColumnCount(); i++) {
				if (item.getBounds(i).contains(point)) {
					return i;
				}
			}
		}
		return -1;
	}
}
