/*
 * Reads the "sql" column of the current row as a string, null for SQL NULL, and passes it to the
 * subclass's processRow(String).
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DumpConfigRowHandler implements IRowProcessor{

    public abstract void processRow(String sql);

    public void processRow(ResultSet rs) throws SQLException {
        String sql = rs.getString("sql");
        processRow(sql);
    }
}
