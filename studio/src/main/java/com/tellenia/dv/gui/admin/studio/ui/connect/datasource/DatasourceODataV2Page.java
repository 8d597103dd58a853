/*
 * Page for OData V2 data sources that adds no behaviour of its own: both constructors pass their
 * arguments straight to BaseDatasourceODataPage.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

/**
 * The Class DatasourceODataV2Page.
 * 
 */
public class DatasourceODataV2Page extends  BaseDatasourceODataPage {
	
    public DatasourceODataV2Page(IDatasourceWizard owner) {
        super(owner);
    }

    public DatasourceODataV2Page(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
    }

}
