package com.tellenia.dv.gui.admin.studio.ui.view;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.TableItem;

/**
 * Label provider of a result table whose column 0 is the row-number column: cells of that column
 * show the row's position, counted from 1; the other columns show getText.
 */
public class RowNumberColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public void update(ViewerCell cell) {
		// Runs first so every column gets its normal text; column 0 is then overwritten with the
		// row number.
		super.update(cell);
		if (cell.getColumnIndex() == 0 && cell.getItem() instanceof TableItem) {
			TableItem item = (TableItem) cell.getItem();
			// Positions are zero-based, so the first row shows "1" and the tenth shows "10".
			cell.setText(String.valueOf(item.getParent().indexOf(item) + 1));
		}
	}
}
