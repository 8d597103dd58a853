/*
 * Sorts metadata items in a JFace table by one chosen column, and lets a click on a column header
 * choose that column and flip the order. compare builds a primary result from propertyIndex and
 * negates it for descending order. It then breaks ties by description and finally by the viewer's
 * label comparison. setColumn and getDirection hold the sort state, which the header listener
 * pushes into the table before it refreshes.
 */
package com.tellenia.dv.gui.admin.studio.ui.metada;

import com.tellenia.dv.gui.admin.backend.Queries.MetadataItem;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class MetadataViewerComparator extends ViewerComparator {
	private int propertyIndex;
	private static final int DESCENDING = 1;
	private static final int ASCENDING = 0;
	private int direction = DESCENDING;

	public MetadataViewerComparator() {
		this.propertyIndex = 2;
		// Starts sorted by fqn, ascending.
		direction = ASCENDING;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		MetadataItem i1 = (MetadataItem) e1;
		MetadataItem i2 = (MetadataItem) e2;
		int rc = 0;
		switch (propertyIndex) {
		case 0:
			// The operands are reversed, so ascending order puts higher priorities first: for
			// priorities 5 and 2 the result is 2 - 5 = -3, which places the priority-5 item ahead.
			rc = i2.getType().getPriority() - i1.getType().getPriority();
			break;
		case 1:
			// Upper-casing both sides makes the order ignore letter case.
			rc = i1.getName().toUpperCase().compareTo(i2.getName().toUpperCase());
			break;
		case 2:
			rc = i1.getFqn().toUpperCase().compareTo(i2.getFqn().toUpperCase());
			break;
		case 3:
			// A null description sorts as an empty string, which comes before any text.
			String d1 = i1.getDescription() == null ? "" : i1.getDescription();
			String d2 = i2.getDescription() == null ? "" : i2.getDescription();
			rc = d1.toUpperCase().compareTo(d2.toUpperCase());
			break;
		default:
			rc = 0;
		}
		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = -rc;
		}

		// The tie-break compares exact, case-sensitive descriptions. It runs after the flip, so it
		// is always ascending whatever the direction.
		if (rc == 0) {
			String d1 = i1.getDescription() == null ? "" : i1.getDescription();
			String d2 = i2.getDescription() == null ? "" : i2.getDescription();
			rc = d1.compareTo(d2);
		}
		if (rc == 0) {
			// if descriptions are same, fall back to the default label comparison
			rc = super.compare(viewer, e1, e2);
		}
		return rc;
	}

	public int getDirection() {
		return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	}

	public void setColumn(int column) {
		if (column == this.propertyIndex) {
			// Switches between 0 and 1, so clicking the current column again reverses its order.
			direction = 1 - direction;
		} else {
			this.propertyIndex = column;
			// A newly chosen column starts descending.
			direction = DESCENDING;
		}
	}

	/**
	 * Builds the header listener for one column. Each click updates the sort state, then the
	 * table's arrow and sort column, then calls refresh so the viewer re-sorts with its
	 * comparator.
	 */
	SelectionAdapter getColumnSelectionAdapter(final TableViewer tableViewer, final TableColumn column,
			final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setColumn(index);
				int dir = getDirection();
				tableViewer.getTable().setSortDirection(dir);
				tableViewer.getTable().setSortColumn(column);
				tableViewer.refresh();
			}
		};
		return selectionAdapter;
	}

}
