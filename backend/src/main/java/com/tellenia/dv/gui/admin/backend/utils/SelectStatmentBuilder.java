/*
 * Builds a SELECT query string from a table name, an optional column list and an optional row
 * limit. The setters are called first, then toString assembles the text, escaping each name
 * through JDBCUtils.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class SelectStatmentBuilder {
    private final String table;
    private List<Column> columns;
    private Integer limit;

    public SelectStatmentBuilder(Table table) {
        // A null table or name is stored as an empty string.
        this.table = (table != null) ? table.getFullName() : "";
    }

    public SelectStatmentBuilder(String table) {
        this.table = (table != null) ? table : "";
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        String selectStatement;

        // A null column list selects all columns with *; an empty list is not null, so it puts no
        // names between SELECT and FROM.
        if (this.columns != null) {
            List<String> columnNamesQuoted = new ArrayList<String>();

            for (Column col : this.columns) {
                columnNamesQuoted.add(JDBCUtils.escape(col.toString()));
            }

            selectStatement = String.format("SELECT %s FROM %s", Joiner.on(", ").join(columnNamesQuoted), JDBCUtils.escape(table));
        } else {
            selectStatement = String.format("SELECT * FROM %s", JDBCUtils.escape(table));
        }

        // With limit 10 and no columns this yields "SELECT * FROM <escaped table> LIMIT 10"; the
        // limit is appended unescaped.
        selectStatement = (this.limit == null) ? selectStatement : selectStatement + " LIMIT " + this.limit;

        return selectStatement;
    }
}
