/*
 * Reads "rnr", "nr" and "str" from the current row and passes them, in that order, to the abstract
 * processRow. NULL integers arrive as 0 and a NULL str as null.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class CheckSortOrderRowHandler implements IRowProcessor{

    public abstract void processRow(Integer rnr, Integer nr, String str);

    public void processRow(ResultSet rs) throws SQLException {
        Integer rnr = rs.getInt("rnr");
        Integer nr = rs.getInt("nr");
        String str = rs.getString("str");
        processRow(rnr, nr, str);
    }
}
