package com.tellenia.dv.gui.admin.backend.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface that handles processing of the call results
 */
public interface IRowProcessor {
    /**
     * Invoked once per row with the cursor on that row. The result set is closed after the last
     * row.
     */
    void processRow(ResultSet rs) throws SQLException;
}
