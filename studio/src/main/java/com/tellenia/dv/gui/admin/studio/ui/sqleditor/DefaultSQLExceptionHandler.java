/*
 * A shared handler for SQL errors raised while a query is starting. It logs the exception, then
 * passes it to ExceptionUtils with a supplier that looks up the server version from the stored
 * backend. Because there is one static instance, setBackEnd changes the backend for every caller,
 * and the supplier reads the field when it runs, not when the error arrives.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSQLExceptionHandler implements ISQLExceptionHandler {

    private static Logger logger = LoggerFactory.getLogger(DefaultSQLExceptionHandler.class);

    private IBackEnd backEnd;

    private static DefaultSQLExceptionHandler INSTANCE = new DefaultSQLExceptionHandler();

    public static DefaultSQLExceptionHandler getHandler() {
        return INSTANCE;
    }

    @Override
    public void handleSQLException(SQLException e) {
        logger.error("Can`t execute query. AsyncQueryRunner initial query execution phase.", e);
        ExceptionUtils.handleException(e, "Can`t execute query.", () -> ServerVersion.getServerVersion(backEnd));
    }

    public void setBackEnd(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

}
