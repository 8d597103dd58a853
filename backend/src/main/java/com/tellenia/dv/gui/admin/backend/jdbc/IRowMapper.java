package com.tellenia.dv.gui.admin.backend.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Interface for query result mapper.
 */
public interface IRowMapper<T> {
    /**
     * Called once per row with the cursor already on that row, so implementations must not call
     * next().
     */
    T processRow (ResultSet rs) throws SQLException;
}
