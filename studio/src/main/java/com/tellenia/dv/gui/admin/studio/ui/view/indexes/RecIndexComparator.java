/*
 * Orders TransientIndex rows in a table by the column whose header was last clicked: kind rank,
 * column name, type, status, frequency or parent option id. Frequency is used until a column is
 * chosen. Clicking the same header again flips the direction, while a new column starts
 * descending. Ties are broken by column name and then by ViewerComparator's label comparison.
 * getColumnSelectionAdapter connects a header click to setColumn, the header's sort arrow and a
 * viewer refresh.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Viewer comparator for recommended indexes viewer
 */
public class RecIndexComparator extends ViewerComparator {
    /**
     * Index of the table column to sort by. -1 means no column has been clicked yet, which falls
     * to the frequency default.
     */
    private int propertyIndex;
    private static final int DESCENDING = 1;
    /**
     * DESCENDING is 1, and any other value (0 after a toggle) means ascending.
     */
    private int direction = DESCENDING;

    public RecIndexComparator() {
        this.propertyIndex = -1;
        direction = DESCENDING;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        TransientIndex idx1 = (TransientIndex) e1;
        TransientIndex idx2 = (TransientIndex) e2;

        int rc = 0;
        switch (propertyIndex) {
            case 0:
                // Kinds are ranked by getKindValue, so in descending order DISTKEY (4) comes
                // first, then EXPRESSION (3) and MULTIPLE (2), then persisted (0) and
                // non-persisted (-1) indexes of other kinds.
                rc = getKindValue(idx1) - getKindValue(idx2);
                break;
            case 1:
                if (idx1.getColumnName() != null){
                    rc = idx1.getColumnName().compareTo(idx2.getColumnName());
                }
                break;
            case 2:
                if (idx1.getType() != null) {
                    rc = idx1.getType().compareTo(idx2.getType());
                }
                break;
            case 3:
                rc = idx1.getStatus().compareTo(idx2.getStatus());
                break;
            case 4:
                // Only the sign of the frequency difference matters to the sort.
                rc = (int) (idx1.getFreq() - idx2.getFreq());
                break;
            case 5:
                rc = (int) (idx1.getParentRecOptID() - idx2.getParentRecOptID());
                break;
            default:
            	rc = (int) (idx1.getFreq() - idx2.getFreq());
        }
        if (direction == DESCENDING) {
            // Only the primary key is reversed. The column-name tie-break below always runs
            // ascending.
            rc = -rc;
        }

        // secondary compare by column name
        if (rc == 0 && idx1.getColumnName() != null) {
            rc = idx1.getColumnName().compareTo(idx2.getColumnName());
        }
        // fall back to the default label comparison
        if (rc == 0) {
            rc = super.compare(viewer, e1, e2);
        }
        return rc;
    }

    private Integer getKindValue(TransientIndex idx) {
        switch(idx.getKind()) {
        case MULTIPLE:
            return new Integer(2);
        case EXPRESSION:
            return new Integer(3);
        case DISTKEY:
            return new Integer(4);
        default:
            return idx.isPersisted() ? new Integer(0) : new Integer(-1);
        }
    }
    
    public int getDirection() {
        return direction == DESCENDING ? SWT.DOWN : SWT.UP;
    }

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

    SelectionAdapter getColumnSelectionAdapter(final TableViewer indexViewer, final TableColumn column, final int index) {
        SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
                setColumn(index);
                int dir = getDirection();
                // The sort arrow and sort column are set before refresh, so the header matches the
                // new order as soon as the rows are re-sorted.
                indexViewer.getTable().setSortDirection(dir);
                indexViewer.getTable().setSortColumn(column);
                indexViewer.refresh();
            }
        };
        return selectionAdapter;
    }
}
