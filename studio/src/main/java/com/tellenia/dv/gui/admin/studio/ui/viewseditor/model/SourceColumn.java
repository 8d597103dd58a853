/*
 * Represents one column of a Source, copying the name and type of a schema Column when it is
 * created. Its full name is built from the source's current name in context each time, so alias
 * changes show up immediately.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

public class SourceColumn extends DomainBean {

    private final Source source;
    private final String name;
    private final String type;

    public SourceColumn(Source source, Column column) {
        this.source = source;
        this.name = column.getName();
        this.type = column.getType();

        // The column must come from the same table as the source, otherwise an
        // IllegalArgumentException names both tables.
        if (!source.getTable().equals(column.getTable())) {
            throw new IllegalArgumentException("Column '" + column.getTable().getFullName()
                    + "' doesn't belong to the table '" + source.getTable().getFullName() + "'");
        }
    }

    public String getFullName() {
        // Not escaped: a source with alias c and column id give "c.id", and without an alias this
        // would be "customers.id".
        return new StringBuilder(String.valueOf(source.getNameInContext())).append(".").append(name).toString();
    }

    public String getSimpleName() {
        return name;
    }

    public Source getSource() {
        return source;
    }

    public String getType() {
        return type;
    }
}
