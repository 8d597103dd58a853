/*
 * Sorts index rows for the viewer by the header column clicked last and flips the direction on
 * repeated clicks. Property 0 orders by kind; any other value, including the initial -1, orders by
 * column expression. Ties fall back to ascending column expression and then to the default
 * ViewerComparator ordering. getColumnSelectionAdapter links a header click to setColumn, the
 * header sort arrow and a viewer refresh.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class IndexComparator extends ViewerComparator {


    private int propertyIndex;
	private static final int DESCENDING = 1;
	/**
	 * 1 means descending and 0 ascending; setColumn switches between them with 1 - direction.
	 */
	private int direction = DESCENDING;


	public IndexComparator() {
		// -1 matches neither table column, so the first click on any header counts as a new
		// column. Until then, rows sort descending by column expression.
		this.propertyIndex = -1;
		direction = DESCENDING;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
	    
	    Index idx1 = (Index) e1;
	    Index idx2 = (Index) e2;

		int rc = 0;
		switch (propertyIndex) {
        case 0:
            rc = idx1.getKind().compareTo(idx2.getKind());
            break;
        default:
            // A null column name on either side leaves rc at 0, so such rows fall through to the
            // tie-breakers.
            if (idx1.getColumnName() != null && idx2.getColumnName() != null) {
                rc = idx1.getColumnName().compareTo(idx2.getColumnName());
            }
            break;
        }
		// Negation applies only to the primary key; the tie-breaks below stay ascending.
		if (direction == DESCENDING) {
			rc = -rc;
		}

		// For the kind column, indexes of the same kind are ordered by ascending column
		// expression. For example, SINGLE 'b' and SINGLE 'a' sort with 'a' first in either
		// direction.
		if (rc == 0) {
            if (idx1.getColumnName() != null && idx2.getColumnName() != null) {
                rc = idx1.getColumnName().compareTo(idx2.getColumnName());
            }
		}
		
		if (rc == 0) {
			rc = super.compare(viewer, e1, e2);
		}

		return rc;
	}

	public int getDirection() {
		// Maps the direction to the SWT header arrow. A first click on a column gives direction 1
		// and SWT.DOWN; a second click on it gives 0 and SWT.UP.
		return direction == 1 ? SWT.DOWN : SWT.UP;
	}

	public void setColumn(int column) {
		if (column == this.propertyIndex) {
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else {
			// New column; start with a descending sort
			this.propertyIndex = column;
			direction = DESCENDING;
		}
	}
	
	SelectionAdapter getColumnSelectionAdapter(final TableViewer indexViewer, final TableColumn column, final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setColumn(index);
				int dir = getDirection();
				indexViewer.getTable().setSortDirection(dir);
				indexViewer.getTable().setSortColumn(column);
				// The refresh re-sorts the rows with the updated comparator state.
				indexViewer.refresh();
			}
		};
		return selectionAdapter;
	}
}
