/*
 * Sorts table rows by the header column picked by the user. Index 0 sorts by name, 1 by
 * description, 2 by cardinality and 3 by the owner attribute; -1, the initial value, gives no
 * primary key. Each header's selection adapter calls setColumn, then sets the header arrow and
 * sort column from the stored state and refreshes the viewer, which re-sorts through compare.
 * Repeated clicks on one header toggle the direction, while a new header starts descending.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class TableViewerComparator extends ViewerComparator {

    private int propertyIndex;
    private static final int DESCENDING = 1;
    /**
     * DESCENDING is 1 and ascending is 0, which is why 1 - direction toggles between the two.
     */
    private int direction = DESCENDING;

    public TableViewerComparator() {
        this.propertyIndex = -1;
        direction = DESCENDING;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {

    Table t1 = (Table) e1;
        Table t2 = (Table) e2;
        int rc = 0;
        // The default branch also covers -1 before any header is clicked, so rows then fall
        // through to the name tie-break.
        switch (propertyIndex) {
        case 0:
            rc = t1.getName().compareToIgnoreCase(t2.getName());
            break;
        case 1:
            rc = t1.getDescription().compareToIgnoreCase(t2.getDescription());
            break;
        case 2:
            rc = Long.valueOf(t1.getCardinality()).compareTo(Long.valueOf(t2.getCardinality()));
            break;
        case 3:
            rc = t1.getAttribute("owner").compareToIgnoreCase(t2.getAttribute("owner")); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        default:
            rc = 0;
        }
        // If descending order, flip the direction
        if (direction == DESCENDING) {
            // The flip applies only to the primary key. For example, descending by cardinality
            // with 10 versus 5 gives a positive compareTo, which is negated so the 10 row comes
            // first. The tie-breaks below are not flipped.
            rc = -rc;
        }

        // secondary sort
        if (rc == 0) {
            // The tie-break is case-sensitive and always ascending, whatever the chosen direction.
            rc = t1.getName().compareTo(t2.getName());
        }

        // finally, all else equal, keep the incoming order
        if (rc == 0) {
            rc = super.compare(viewer, e1, e2);
        }

        return rc;
    }

    public int getDirection() {
        // Converts the stored direction into the SWT header arrow: DOWN for descending, UP for
        // ascending.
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

    /**
     * Each header gets its own adapter, bound to that header's index and column. It must be
     * registered on the column by the caller.
     */
    SelectionAdapter getColumnSelectionAdapter(final TableViewer tableViewer, final TableColumn column, final int index) {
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
