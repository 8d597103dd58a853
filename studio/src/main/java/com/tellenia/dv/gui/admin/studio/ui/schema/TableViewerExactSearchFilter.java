/*
 * Keeps rows whose table name, column name or string value equals the search text, ignoring case
 * by uppercasing both sides. Elements of any other type always pass. For example, "orders" matches
 * table "Orders" but not "ORDERS_2".
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import org.eclipse.jface.viewers.Viewer;

public class TableViewerExactSearchFilter extends SearchFilter {
    private String searchString = ""; //$NON-NLS-1$

    @Override
    public void setSearchText(String s) {
        // A null argument fails here. An empty text, the default, matches only empty names.
        this.searchString = s.toUpperCase();
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof Table) {
            return (((Table) element).getName().toUpperCase().equals(searchString));
        } else if (element instanceof String) {
            return ((String) element).toUpperCase().equals(searchString);
        } else if (element instanceof Column) {
            String name = ((Column) element).getName();
            return name.toUpperCase().equals(searchString);
        }
        return true;
    }

    public boolean isFilteringEnabled() {
        return !searchString.isEmpty();
    }
}
