/*
 * Sorts the rows of ColumnsViewer by the column header that was last clicked, in descending or
 * ascending order. getColumnSelectionAdapter is attached to each header. A click installs this
 * comparator on the viewer, updates the key and direction through setColumn, shows the sort arrow
 * and refreshes, and the refresh then calls compare on pairs of rows. compare picks the property
 * by logical column index, flips the result when descending and falls back to the name for ties.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.columns;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

public class ColumnsViewerComparator extends ViewerComparator {
    /**
     * direction is 1 for descending and 0 for ascending, and setColumn flips it with 1 -
     * direction.
     */
    private static final int DESCENDING = 1;
    private int direction = DESCENDING;
    /**
     * -1 matches no case in compare, so until a header is clicked every pair compares by name
     * only.
     */
    private int propertyIndex = -1;

    public ColumnsViewerComparator() {
        direction = DESCENDING;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        final Column col1 = (Column) e1;
        final Column col2 = (Column) e2;
        int rc = 0;
        switch (propertyIndex) {
            case ColumnsViewer.COL_NAME_INDEX:
                rc = compareStrings(col1.getName(), col2.getName());
                break;
            case ColumnsViewer.COL_TYPE_INDEX:
                rc = compareStrings(col1.getType(), col2.getType());
                break;
            case ColumnsViewer.COL_SIZE_INDEX:
                // A null value sorts before any non-null value in these branches, as in
                // compareStrings.
                if (col1.getColumnSize() != null) {
                    rc = col2.getColumnSize() == null ? 1 : col1.getColumnSize().compareTo(col2.getColumnSize());
                } else if (col2.getColumnSize() != null) {
                    rc = -1;
                }
                break;
            case ColumnsViewer.COL_SCALE_INDEX:
                rc = compareStrings(col1.getNumericScale(), col2.getNumericScale());
                break;
            case ColumnsViewer.COL_PRECISION_INDEX:
                if (col1.getPrecision() != null) {
                    rc = col2.getPrecision() == null ? 1 : col1.getPrecision().compareTo(col2.getPrecision());
                } else if (col2.getPrecision() != null) {
                    rc = -1;
                }
                break;
            case ColumnsViewer.COL_NULLABLE_INDEX:
                rc = compareStrings(col1.getNullable(), col2.getNullable());
                break;
            case ColumnsViewer.COL_DEFAULT_VAL_INDEX:
                rc = compareStrings(col1.getDefaultValue(), col2.getDefaultValue());
                break;
            case ColumnsViewer.COL_DESCRIPTION_INDEX:
                // Descriptions compare with String.compareTo only, never numerically, so "10"
                // sorts before "9" here, unlike in compareStrings.
                if (col1.getDescription() != null) {
                    rc = col2.getDescription() == null ? 1 : col1.getDescription().compareTo(col2.getDescription());
                } else if (col2.getDescription() != null) {
                    rc = -1;
                }
                break;
            case ColumnsViewer.COL_ORIGINAL_DESCRIPTION_INDEX:
                if (col1.getOriginalDescription() != null) {
                    rc = col2.getOriginalDescription() == null ? 1 : col1.getOriginalDescription().compareTo(col2.getOriginalDescription());
                } else if (col2.getOriginalDescription() != null) {
                    rc = -1;
                }
                break;
            case ColumnsViewer.COL_RADIX_INDEX:
                rc = compareStrings(col1.getNumericPrecisionRadix(), col2.getNumericPrecisionRadix());
                break;
            case ColumnsViewer.COL_CHAR_OCT_INDEX:
                rc = compareStrings(col1.getCharacterOctetLength(), col2.getCharacterOctetLength());
                break;
            case ColumnsViewer.COL_ORDINAL_POS_INDEX:
                rc = compareStrings(col1.getOrdinalPosition(), col2.getOrdinalPosition());
                break;
            case ColumnsViewer.COL_MIN_RANGE_INDEX:
                rc = compareStrings(col1.getMinRange(), col2.getMinRange());
                break;
            case ColumnsViewer.COL_MAX_RANGE_INDEX:
                rc = compareStrings(col1.getMaxRange(), col2.getMaxRange());
                break;
            case ColumnsViewer.COL_DIST_COUNT_INDEX:
                // Counts compare as numbers, so negative counts, which the viewer shows without a
                // value, sort below 0 in ascending order.
                rc = Long.valueOf(col1.getDistinctCount()).compareTo(Long.valueOf(col2.getDistinctCount()));
                break;
            case ColumnsViewer.COL_NULL_COUNT_INDEX:
                rc = Long.valueOf(col1.getNullCount()).compareTo(Long.valueOf(col2.getNullCount()));
                break;
            case ColumnsViewer.COL_OWNER_INDEX:
                rc = compareStrings(col1.getAttribute("owner"), col2.getAttribute("owner"));
                break;
            default:
                rc = 0;
        }
        // Negation also moves nulls, which compare lowest, to the end when descending.
        if (direction == DESCENDING) {
            rc = -rc;
        }
        // The name tie-break is applied after the flip, so rows with equal keys stay in ascending
        // name order in both directions.
        if (rc == 0) {
            rc = compareStrings(col1.getName(), col2.getName());
        }
        return rc;
    }

    // compares numerically when both values parse as longs, otherwise lexically; nulls sort first
    private int compareStrings(String s1, String s2) {
        // For example, "10" and "9" both parse, giving a positive result, while with "10" and "x"
        // the parse fails and the strings compare lexically.
        if (s1 != null) {
            if (s2 != null) {
                try {
                    final Long l1 = Long.valueOf(s1);
                    final Long l2 = Long.valueOf(s2);

                    return l1.compareTo(l2);
                } catch (final NumberFormatException e) {
                    return s1.compareTo(s2);
                }
            } else {
                return 1;
            }
        } else {
            return s2 == null ? 0 : -1;
        }
    }

    /**
     * Returns a listener for one header; index is the logical column constant, not the header's
     * position in the table.
     */
    public SelectionAdapter getColumnSelectionAdapter(final TableViewer columnViewer, final TableColumn column, final int index) {
        final SelectionAdapter selectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                columnViewer.setComparator(ColumnsViewerComparator.this);
                setColumn(index);
                // getDirection turns the stored flag into SWT.DOWN or SWT.UP, which the table
                // shows as the arrow on the sort column.
                final int dir = getDirection();
                columnViewer.getTable().setSortDirection(dir);
                columnViewer.getTable().setSortColumn(column);
                columnViewer.refresh();
            }
        };
        return selectionAdapter;
    }

    public int getDirection() {
        return direction == ColumnsViewerComparator.DESCENDING ? SWT.DOWN : SWT.UP;
    }

    /**
     * Clicking the same column again toggles the direction, and any other column becomes the key
     * and starts descending. For example, clicking Size twice goes from descending (1) to
     * ascending (0), and clicking Name next sets the key to 0 and the direction back to 1.
     */
    public void setColumn(int column) {
        if (column == propertyIndex) {
            direction = 1 - direction;
        } else {
            propertyIndex = column;
            direction = ColumnsViewerComparator.DESCENDING;
        }
    }    
}
