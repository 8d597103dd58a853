/*
 * Runs a caller-supplied callback on a fresh connection from the DataSource and returns the
 * callback's value. It mirrors ApiAction: any SQLException is logged with the callback's class
 * name and rethrown as a BackEndException, and the connection is released in finally.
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
public class ApiResultAction<T> {

    private static Logger logger = LoggerFactory.getLogger(ApiResultAction.class);

    public interface IResultActionRunnable<T> {
        T invoke(Connection conn) throws SQLException;
    }

    private DataSource ds;
    private IResultActionRunnable<T> resultAction;

    public ApiResultAction(DataSource ds, IResultActionRunnable<T> resultAction) {
        this.ds = ds;
        this.resultAction = resultAction;
    }

    public T execute() throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // The value is returned and then the connection is released, so the callback must not
            // return anything that needs conn to stay open, such as a live ResultSet.
            return resultAction.invoke(conn);
        } catch (SQLException e ) {
            logger.error(String.format("Failed to execute action '%s'", resultAction.getClass().getName()), e);
            throw BackEndException.wrap(e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }
}
