/*
 * Lists the option names from SYSADMIN.OptionValues and passes each row to the caller's row
 * processor; only the name column is selected, so the processor can read nothing else.
 */
package com.tellenia.dv.gui.admin.backend.options;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;

import javax.sql.DataSource;

public class OptionsApi extends SysAdminApi {

    public OptionsApi(DataSource ds) {
        super(ds);
    }

    public void getDefaultOptionsList(IRowProcessor rowProcessor) throws BackEndException{
        query("SELECT name FROM SYSADMIN.OptionValues").query(rowProcessor);
    }

}
