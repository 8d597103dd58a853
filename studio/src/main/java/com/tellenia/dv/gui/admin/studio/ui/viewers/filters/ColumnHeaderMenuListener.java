/*
 * Turns a context-menu request on a Table or Tree into opening a column filter popup. The event's
 * display coordinates are mapped into the widget. Summing column widths finds the column under the
 * pointer, and the header band is tested. Only for header clicks is the normal menu cancelled and
 * the FilterManager asked to open its popup at that column's left edge.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ColumnHeaderMenuListener implements MenuDetectListener {
	private FilterManager<?> filterManager;

	public ColumnHeaderMenuListener(FilterManager<?> filterManager) {
		this.filterManager = filterManager;
	}

	@Override
	public void menuDetected(MenuDetectEvent event) {
		// Any other widget type throws, so this listener may only be added to a Table or Tree
		// control.
		if (event.getSource() instanceof Table) { // Table view
			processTableMenuDetect((Table) event.getSource(), event);
		} else if (event.getSource() instanceof Tree) { // Tree view
			processTreeMenuDetect((Tree) event.getSource(), event);
		} else {
			throw new UnsupportedOperationException(
					"ColumnHeaderMenuListener doesn`t handle events on widgets different from Tree or Table.");
		}
	}

	private void processTableMenuDetect(Table table, MenuDetectEvent event) {
		Point pt = Display.getCurrent().map(null, table, new Point(event.x, event.y));
		Rectangle clientArea = table.getClientArea();
		int headerHeight = table.getHeaderHeight();
		// Header band test, e.g. client area y 0 and header height 20: pointer y 19 is in the
		// header, y 20 is not.
		boolean header = (clientArea.y <= pt.y && pt.y < (clientArea.y + headerHeight));
		TableColumn[] columns = table.getColumns();
		int widthSum = 0;
		int columnIndex;
		// Walks the columns in array order, adding widths, e.g. widths 100 and 80 with x 150:
		// column 0 fails (150 not below 100), widthSum becomes 100, and column 1 matches (150
		// below 180), giving index 1 and left edge 100. A pointer right of every column leaves the
		// index equal to columns.length.
		for (columnIndex = 0; columnIndex < columns.length; columnIndex++) {
			TableColumn tableColumn = columns[columnIndex];
			if (pt.x < widthSum + tableColumn.getWidth()) {
				break;
			}
			widthSum += tableColumn.getWidth();
		}
		menuDetect(table, header, columnIndex, widthSum, headerHeight, event);
	}

	private void processTreeMenuDetect(Tree tree, MenuDetectEvent event) {
		Point pt = Display.getCurrent().map(null, tree, new Point(event.x, event.y));
		Rectangle clientArea = tree.getClientArea();
		int headerHeight = tree.getHeaderHeight();
		boolean header = (clientArea.y <= pt.y && pt.y < (clientArea.y + headerHeight));
		TreeColumn[] columns = tree.getColumns();
		int widthSum = 0;
		int columnIndex;
		for (columnIndex = 0; columnIndex < columns.length; columnIndex++) {
			TreeColumn tableColumn = columns[columnIndex];
			if (pt.x < widthSum + tableColumn.getWidth()) {
				break;
			}
			widthSum += tableColumn.getWidth();
		}
		// Tree popups are anchored at y 0 of the tree, whereas table popups are placed just below
		// the header row.
		menuDetect(tree, header, columnIndex, widthSum, 0, event);
	}

	protected void menuDetect(Control control, boolean header, int columnIndex, int colX, int colY,
			MenuDetectEvent event) {
		if (header) {
			// Clearing doit cancels the platform context menu for header clicks only; clicks in
			// the body keep their normal menu.
			event.doit = false;
			Point pt = control.toDisplay(colX, colY);
			filterManager.openFilterShell(control.getShell(), columnIndex, pt.x, pt.y);
		}
	}

}
