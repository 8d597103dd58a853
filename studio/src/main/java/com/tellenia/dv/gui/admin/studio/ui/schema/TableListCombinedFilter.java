/*
 * Chooses between exact and substring matching from the search text. Text starting with "=" sends
 * the rest to the exact filter; any other text goes to the substring filter. select always
 * delegates to whichever filter was chosen last.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import org.eclipse.jface.viewers.Viewer;

public class TableListCombinedFilter extends SearchFilter {

    private final TableViewerContainsSearchFilter containsFilter = new TableViewerContainsSearchFilter();
    private final TableViewerExactSearchFilter exactFilter = new TableViewerExactSearchFilter();

    private SearchFilter current = containsFilter;
    private boolean enabled = false;

    @Override
    public void setSearchText(String s) {
        // Null counts as empty. After trimming, empty text turns filtering off but still goes to
        // the substring filter, which then matches every name. For example, "  =orders " trims to
        // "=orders" and selects an exact match on "orders". A lone "=" enables filtering with an
        // empty exact term.
        if (s == null) {
            s = ""; //$NON-NLS-1$
        }
        s = s.trim();
        enabled = !s.isEmpty();
        if (s.startsWith("=")) { //$NON-NLS-1$
            exactFilter.setSearchText(s.substring(1));
            current = exactFilter;
        } else {
            containsFilter.setSearchText(s);
            current = containsFilter;
        }
    }

    public boolean isExactMatch() {
        if (current == exactFilter) {
            return true;
        }
        return false;
    }

    public boolean isFilteringEnabled() {
        return this.enabled;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        return current.select(viewer, parentElement, element);
    }
}
