/*
 * Uses the DWH JDBC page unchanged, except that after the form is built the host label gets a hint
 * on the hostname or hostname\instance_name format.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;

import org.eclipse.swt.widgets.Composite;

public class DWHMSSQLParameters extends DWHJDBCParameters {
    public DWHMSSQLParameters(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
    }

    public DWHMSSQLParameters(IDatasourceWizard owner, String alias) {
        super(owner, alias);
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        setHintOnHostLabel("Please enter value using format \"hostname\" or \"hostname\\instance_name\"");
    }


}
