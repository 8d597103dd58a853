/*
 * Collects SQL parameters in the order in() is called, each pairing a value with an int SQL type.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import java.util.ArrayList;
import java.util.List;

public class QueryParameters {

    public class Parameter {
        public Object value;
        public int sqlType;

        Parameter(Object value, int sqlType) {
            this.value = value;
            this.sqlType = sqlType;
        }
    }

    /**
     * getParameters returns this same list, so later in() calls show up in it.
     */
    private List<Parameter> params = new ArrayList<>();

    public List<Parameter> getParameters() {
        return params;
    }

    public void in(Object value, int sqlType) {
        this.params.add(new Parameter(value, sqlType));
    }
}
