/*
 * Reads the integer column "rc" from the current row and hands it to the subclass's
 * processRow(Integer). A SQL NULL arrives as 0.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BatchUpdateRowHandler implements IRowProcessor{

    public abstract void processRow(Integer ctr);

    public void processRow(ResultSet rs) throws SQLException {
        Integer rc = rs.getInt("rc");
        processRow(rc);
    }
}
