/*
 * Sorts IndexViewer rows by the column whose header was last clicked, and toggles the direction on
 * repeated clicks. Its state is propertyIndex, the chosen column constant, and direction, 1 for
 * descending and 0 for ascending. getColumnSelectionAdapter updates both, sets the table's sort
 * indicator and refreshes the viewer, which then calls compare. Ties fall back to index name, then
 * column name, then ViewerComparator's own comparison.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.indexes;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class IndexViewerComaparator extends ViewerComparator
{
	private int propertyIndex;
	/**
	 * The direction only ever takes the values 1 (descending) and 0 (ascending).
	 */
	private static final int DESCENDING = 1;
	private int direction = DESCENDING;

	public IndexViewerComaparator() {
		// -1 matches no column, so until a header is clicked compare uses only the tie-breakers.
		this.propertyIndex = -1;
		direction = DESCENDING;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		Index idx1 = (Index) e1;
		Index idx2 = (Index) e2;
		int rc = 0;
		switch (propertyIndex) {
		case IndexViewer.INDEX_NAME_INDEX:
			// Null values sort before non-null values.
			rc = compareNullable(idx1.getIndexName(),
					idx2.getIndexName());
			break;
		case IndexViewer.COLUMN_NAME_INDEX:
			rc = compareNullable(idx1.getColumnName(),
					idx2.getColumnName());
			break;
		case IndexViewer.TYPE_INDEX:
			// Null types sort before non-null types.
			rc = compareNullable(idx1.getType(),
					idx2.getType());
			break;
		default:
			rc = 0;
		}
		// If descending order, flip it.
		if (direction == DESCENDING) {
			// Negating the result also moves nulls to the end in descending order.
			rc = -rc;
		}

		// Tie-breakers are applied after the flip, so they always sort ascending.
		if (rc == 0) {
			rc = compareNullable(idx1.getIndexName(),
					idx2.getIndexName());
			if (rc == 0) rc = compareNullable(idx1.getColumnName(),
					idx2.getColumnName());
		}
		
		// Last resort: ViewerComparator compares the elements' labels.
		if (rc==0) rc=super.compare(viewer, e1, e2);
		return rc;
	}

	private static <T extends Comparable<? super T>> int compareNullable(T a, T b) {
		// Two nulls are equal, and a null is less than any value.
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	/**
	 * Returns the SWT sort direction matching the current sort order.
	 */
	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}

	/**
	 * Sets the sort column to the given column.
	 */
	public void setColumn(int column)
	{
		if (column == this.propertyIndex) {
			// Same column as last sort; toggle the direction
			direction = 1 - direction;
		} else {
			// New column; do a descending sort
			this.propertyIndex = column;
			direction = DESCENDING;
		}
	}
	
	SelectionAdapter getColumnSelectionAdapter( final TableViewer indexViewer, final TableColumn column, final int index) {
		 SelectionAdapter selectionAdapter = new SelectionAdapter() {
	            @Override
		public void widgetSelected(SelectionEvent e) {
	            	// setColumn must run before getDirection so the header arrow shows the updated
	            	// direction.
	            	IndexViewerComaparator.this.setColumn(index);
	                int dir = IndexViewerComaparator.this.getDirection();
	                indexViewer.getTable().setSortDirection(dir);
	                indexViewer.getTable().setSortColumn(column);
	                indexViewer.refresh();
	            }
		};
	    return selectionAdapter;
}

}
