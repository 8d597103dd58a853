/*
 * Sorts the virtual schema tree by the column picked through setColumn. Column 0 compares names
 * without regard to case, and column 1 compares creation times. The result is negated while the
 * direction is descending, and getDirection reports the same state as an SWT sort indicator.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.virtual;

import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class VirtualSchemaComparator extends ViewerComparator {
    /**
     * Holds 1 for descending and 0 for ascending, so setColumn can flip it with 1 - direction.
     */
    private int direction;
    private static final int DESCENDING = 1;

    private int propertyIndex;

    public VirtualSchemaComparator() {
        this.propertyIndex = 0;
        direction = DESCENDING;
    }

    public int getDirection() {
        return direction == 1 ? SWT.DOWN : SWT.UP;
    }

    /**
     * Clicking the same column twice gives descending and then ascending; clicking column 1 after
     * column 0 resets to descending.
     */
    public void setColumn(int column) {
        if (column == this.propertyIndex) {
            // Same column as last sort; toggle the direction
            direction = 1 - direction;
        } else {
            // New column; do a descending sort
            this.propertyIndex = column;
            direction = DESCENDING;
        }
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
		
		// Any other column index leaves rc at 0, so every pair compares equal.
		int rc = 0;
        if(propertyIndex==0){
    		String s1 = getTitle(e1);
    		String s2 = getTitle(e2);
            rc = s1.compareToIgnoreCase(s2);
        }
        // Schema elements have no date and give 0, so with column 1 they all tie with each other.
        if(propertyIndex==1){
            long d1 = getCreationDate(e1);
            long d2 = getCreationDate(e2);
            rc = Long.compare(d1, d2);
        }

		if (direction == DESCENDING) {
			rc = -rc;
		}

		return rc;
	}


    private long getCreationDate(Object obj) {
        if(obj instanceof VirtualSchema){
            Date creationDate = ((VirtualSchema) obj).getCreationDate();
            // A missing date counts as time 0, so it sorts as the oldest.
            return creationDate == null ? 0 : creationDate.getTime();
        }
        return 0;
    }

	private String getTitle(Object obj) {
		if (obj instanceof VirtualSchema) {
			return ((VirtualSchema) obj).getName();
		} else if (obj instanceof SchemaElement) {
			return ((SchemaElement) obj).name;
		}
		
		// An object of any other type gets an empty title, which sorts before every non-empty name
		// in ascending order.
		return "";
	}
	

}
