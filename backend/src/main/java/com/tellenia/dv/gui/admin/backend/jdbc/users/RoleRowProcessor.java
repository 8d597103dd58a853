/*
 * Reads each role row's name and allowCreateTempTables columns and forwards them to the subclass's
 * typed processRow.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.users;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class RoleRowProcessor implements IRowProcessor {

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        String roleName = rs.getString("name");
        // getBoolean yields false for a SQL NULL, so the boxed Boolean passed on is never null.
        Boolean roleTemp = rs.getBoolean("allowCreateTempTables");
        processRow(roleName, roleTemp);
    }

    protected abstract void processRow(String name,
            Boolean allowCreateTempTables);

}
