/*
 * Restricts the datasource type tree to the single DWH category, with no individual datasources.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceCategory;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTreeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tree model for the DWH Connector page
 */
public class DWHTreeModel extends DatasourceTreeModel {

    public DWHTreeModel(final IBackEnd backend) {
        super(backend);
    }

    /**
     * Builds a fresh list on each call, holding only the DWH category.
     */
    @Override
    public List<DatasourceCategory> getCategories() {
        final List<DatasourceCategory> categories = new ArrayList<>();
        categories.add(DatasourceCategory.DWH);
        return categories;
    }

    /**
     * Always empty, so no datasource entries appear under the category; the list from
     * Collections.emptyList is immutable.
     */
    @Override
    public List<Datasource> getDatasources() {
        return Collections.emptyList();
    }

}
