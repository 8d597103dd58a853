/*
 * Reuses the generic JDBC parameter page unchanged and only adds a hint to the host label once the
 * base controls are built. The hint shows the two accepted host forms: a bare host name, or a host
 * name followed by a backslash and an instance name.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.mssql;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;

import org.eclipse.swt.widgets.Composite;

/**
 * Datasource parameters for MSSQL DSes
 */
public class DatasourceMSSQLParameters extends DatasourceJDBCParameters {

	public DatasourceMSSQLParameters(IDatasourceWizard owner) {
		super(owner);
	}

	public DatasourceMSSQLParameters(IDatasourceWizard owner,
			Schema datasource) {
		super(owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		setHintOnHostLabel("Please enter value using format \"hostname\" or \"hostname\\instance_name\"");
	}

}
