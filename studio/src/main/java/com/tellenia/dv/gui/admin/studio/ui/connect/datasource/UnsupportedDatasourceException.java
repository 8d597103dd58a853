/*
 * Checked exception that carries the rejected Schema for the catcher to read through
 * getDatasource; the constructor sets no message or cause.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

/**
 * Indicates that the given datasource is not supported.
 */
public class UnsupportedDatasourceException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Schema datasource;

    public UnsupportedDatasourceException(final Schema datasource) {
        this.datasource = datasource;
    }

    public Schema getDatasource() {
        return this.datasource;
    }
}
