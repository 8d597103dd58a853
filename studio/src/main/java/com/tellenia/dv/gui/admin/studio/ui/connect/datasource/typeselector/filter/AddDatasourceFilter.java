/*
 * Filters the data source type tree by a search text, case-insensitively. A data source is kept
 * when its name contains the text, and MORE is always kept. A category is kept while at least one
 * of its data sources matches. Until setSearchText supplies a non-empty text, every element
 * passes.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.filter;

import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceCategory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AddDatasourceFilter extends ViewerFilter {

    private String searchString;

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // A null or empty search string turns filtering off.
        if (searchString == null || searchString.length() == 0) {
            return true;
        }
        //if element is category check each data source and decide if category should be shown
        if (element instanceof DatasourceCategory) {
            DatasourceCategory category = (DatasourceCategory)element;
            // For example, a search for "sql" keeps a category if any one of its data sources has
            // "sql" in its name.
            for (Datasource ds : category.getDatasources()) {
                if (datasourceFound(ds)) {
                    return true;
                }
            }
            return false;
        } else if (element instanceof Datasource) {
            Datasource ds = (Datasource)element;
            return datasourceFound(ds);
        }
        // While a search is active, elements of any other type are hidden.
        return false;
    }
    
    public void setSearchText(String s) {
        // A null argument throws NullPointerException; the text is lower-cased once here.
        this.searchString = s.toLowerCase();
    }
    
    private boolean datasourceFound(Datasource ds) {
        String dsNameLowerCased = ds.getName().toLowerCase();
        String searchStringLowerCased = searchString.toLowerCase();
        // MORE matches any search, so it stays visible while filtering.
        if (ds != Datasource.MORE && !dsNameLowerCased.contains(searchStringLowerCased)) {
            return false;
        }
        return true;
    }


}
