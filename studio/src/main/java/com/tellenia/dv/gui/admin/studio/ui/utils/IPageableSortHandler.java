package com.tellenia.dv.gui.admin.studio.ui.utils;

/**
 * Sorts a paged result when a column header of a PageableResultListViewer is clicked.
 */
public interface IPageableSortHandler {

	/**
	 * @param sortDirection
	 *            the table's sort direction before the click (SWT.UP, SWT.DOWN or SWT.NONE)
	 * @param columnIndex
	 *            index of the clicked column
	 * @return the doit flag of the header's selection event
	 */
	boolean handleSortEvent(int sortDirection, int columnIndex);
}
