package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import java.sql.SQLException;

/**
 * A facility that handles SQL exception.
 */
public interface ISQLExceptionHandler {
    /**
     * Called with the exception raised while running SQL.
     */
    void handleSQLException(SQLException ex);
}
