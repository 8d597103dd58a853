/*
 * A JDBC parameter page that adds nothing to its parent: both constructors only forward, so every
 * field, the schema row included, behaves as in DatasourceJDBCParameters.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;

public class DatasourceClickhouseParams extends DatasourceJDBCParameters {

	public DatasourceClickhouseParams(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
	}
	
	public DatasourceClickhouseParams(IDatasourceWizard owner) {
		super(owner);
	}

}
