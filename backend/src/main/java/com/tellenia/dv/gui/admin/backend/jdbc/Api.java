package com.tellenia.dv.gui.admin.backend.jdbc;

import javax.sql.DataSource;

/*
 * Base class for DV API components. Each API component should be a wrapper around group of
 * procedures, views and tables.
 */
public abstract class Api {

    private DataSource ds;
    private String schemaName;

    protected Api (DataSource ds, String schemaName) {
        this.ds = ds;
        this.schemaName = schemaName;
    }

    /**
     * Each call builds a fresh ApiCall bound to this component's schema, so parameters added to
     * one call never carry over into another.
     */
    protected ApiCall call(String procName) {
        return new ApiCall(ds, schemaName, procName);
    }

    protected ApiAction action(ApiAction.IActionRunnable action) {
        return new ApiAction(ds, action);
    }

    protected <T> ApiResultAction<T> resultAction(ApiResultAction.IResultActionRunnable<T> action) {
        return new ApiResultAction<T>(ds, action);
    }

    protected ApiQuery query(String query) {
        return new ApiQuery(ds, query);
    }
}
