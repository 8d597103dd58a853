/*
 * Sorts table rows by their toString text with case ignored through upper-casing, reversed when
 * the direction is SWT.DOWN.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class AbstractStringTableComparator extends ViewerComparator {

	/**
	 * Any value other than SWT.DOWN, including the default 0, sorts ascending.
	 */
	private int sortDirection;

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Null rows compare as empty text; e.g. "apple" vs "Banana" becomes "APPLE" < "BANANA",
		// negative, flipped to positive under SWT.DOWN.
		String s1 = e1 == null ? "" : e1.toString().toUpperCase();
		String s2 = e2 == null ? "" : e2.toString().toUpperCase();
        int res = s1.compareTo(s2);
        return sortDirection == SWT.DOWN ? -res : res;
	}

	public int getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}

}
