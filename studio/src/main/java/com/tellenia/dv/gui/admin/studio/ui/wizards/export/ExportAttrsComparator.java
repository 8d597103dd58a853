/*
 * Orders Attr rows by the resource name, attribute name or value that column selects, using
 * case-sensitive String.compareTo, and reverses the result when the direction is SWT.DOWN.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.export.attr.Attr;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class ExportAttrsComparator extends ViewerComparator {

	private ExportAttrsColumn column;
	private int sortDirection;

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Rows must be Attr instances, and setColumn must have been called; ExportAttrsTab sets
		// RESOURCE when it builds the table.
		Attr attr1 = (Attr) e1;
		Attr attr2 = (Attr) e2;
		
		int res;
		switch(column){
		case ATTRIBUTE:
			res = attr1.getAttr().compareTo(attr2.getAttr());
			break;
		case RESOURCE:
			res = attr1.getResourceName().compareTo(attr2.getResourceName());
			break;
		case VALUE:
			res = attr1.getAttrVal().compareTo(attr2.getAttrVal());
			break;
		default:
			res = attr1.getResourceName().compareTo(attr2.getResourceName());
			break;
		}
        return sortDirection == SWT.DOWN ? -res : res;
	}
	
	public void setColumn(ExportAttrsColumn column) {
		this.column = column;
	}
	
	public void setSortDirection(int direction) {
		this.sortDirection = direction;
	}

	public int getSortDirection() {
		return sortDirection;
	}
}
