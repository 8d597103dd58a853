/*
 * Runs a caller-supplied callback against a database connection taken from the DataSource. Each
 * execute() gets a fresh connection, hands it to the callback and releases it afterwards. Any
 * SQLException, from getting the connection or from the callback, is logged with the callback's
 * class name and rethrown as a BackEndException.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple wrapper around SQL command that is expected to run on DB (create schema/delete schema etc...)
 */
public class ApiAction {

    private static Logger logger = LoggerFactory.getLogger(ApiAction.class);

    public interface IActionRunnable {
        void invoke(Connection conn) throws SQLException;
    }

    private DataSource ds;
    private IActionRunnable action;

    public ApiAction(DataSource ds, IActionRunnable action) {
        this.ds = ds;
        this.action = action;
    }

    public void execute() throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            action.invoke(conn);
        } catch (SQLException e ) {
            logger.error(String.format("Failed to execute action '%s'", action.getClass().getName()), e);
            throw BackEndException.wrap(e);
        } finally {
            // Runs whether the callback returned or threw, so the callback must not keep conn for
            // use after invoke returns.
            JDBCUtils.safeClose(conn);
        }
    }
}
