/*
 * JDBC parameter page with the schema row removed: useSchema returns false, so no schema field is
 * built, loaded or sent in the connection parameters, and the constructors only forward.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;

public class DatasourceKdbParams extends DatasourceJDBCParameters {

    public DatasourceKdbParams(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
	}
    
    public DatasourceKdbParams(IDatasourceWizard owner) {
		super(owner);
	}

	@Override
    protected boolean useSchema() {
        return false;
    }

}
