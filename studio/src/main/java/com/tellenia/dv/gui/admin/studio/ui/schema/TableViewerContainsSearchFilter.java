/*
 * Keeps rows whose table name, column name or string value contains the search text, ignoring
 * case. Elements of any other type always pass. Both the text and each name are lowercased before
 * comparing, and an empty search text matches every name.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import org.eclipse.jface.viewers.Viewer;

public class TableViewerContainsSearchFilter extends SearchFilter {

    private String searchString = ""; //$NON-NLS-1$

    @Override
    public void setSearchText(String s) {
        // A null argument fails here. The combined filter replaces null with an empty string
        // before calling.
        this.searchString = s.toLowerCase();
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof Table) {
            return (((Table) element).getName().toLowerCase().contains(searchString));
        } else if (element instanceof String) {
            return ((String) element).toLowerCase().contains(searchString);
        } else if (element instanceof Column) {
            String name = ((Column) element).getName();
            return name.toLowerCase().contains(searchString);
        }
        return true;
    }

    public boolean isFilteringEnabled() {
        return !searchString.isEmpty();
    }
}
