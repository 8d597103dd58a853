/*
 * Page for OData V4 data sources; both constructors hand the owner wizard and any Schema unchanged
 * to BaseDatasourceODataPage.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

/**
 * The Class DatasourceODataV4Page.
 * 
 */
public class DatasourceODataV4Page extends  BaseDatasourceODataPage {
    public DatasourceODataV4Page(IDatasourceWizard owner) {
        super(owner);
    }

    public DatasourceODataV4Page(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
    }


}
