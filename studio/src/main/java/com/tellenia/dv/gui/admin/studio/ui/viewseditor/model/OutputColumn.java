/*
 * Represents one column chosen for a view's output, wrapping a SourceColumn with an optional alias
 * and an optional cast type. A static table maps each lowercase source type to the types it may be
 * cast to, and getAllowedCastTypes looks the column's type up there. The constructor subscribes to
 * the column's Source and re-fires any change there as a name change of this column, because the
 * qualified name depends on the source's name in context. Empty alias and cast strings are stored
 * as null.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OutputColumn extends DomainBean {

    public static final String ALIAS_PROPERTY = "alias";

    public static final String NAME_PROPERTY = "name";
    public static final String CAST_TYPE_PROPERTY = "castType";
    public static final String TYPE_PROPERTY = "type";

    /**
     * Keyed by lowercase type name; each value is the sorted array of types that type can be cast
     * to. No type lists itself.
     */
    private static Map<String, String[]> castTypes = new HashMap<String, String[]>();

    /**
     * Sorts the given array in place, so every list is in alphabetical order. For example, "date"
     * maps to ["string", "timestamp"].
     */
    private static void casts(String originalType, String... types) {
        Arrays.sort(types);
        castTypes.put(originalType, types);
    }

    static {
        // A string can be cast to each of the other 15 listed types, while char, clob and xml can
        // only be cast back to string.
        casts("string", "clob", "char", "boolean", "byte", "short", "integer", "long", "biginteger", "float", "double",
                "bigdecimal", "xml", "timestamp", "date", "time");

        casts("char", "string");

        casts("boolean", "string", "byte", "short", "integer", "long", "biginteger", "float", "double", "bigdecimal");
        casts("byte", "string", "short", "integer", "long", "biginteger", "float", "double", "bigdecimal", "boolean");
        casts("short", "string", "integer", "long", "biginteger", "float", "double", "bigdecimal", "boolean", "byte");
        casts("integer", "string", "long", "biginteger", "double", "bigdecimal", "boolean", "byte", "short", "float");
        casts("long", "string", "biginteger", "bigdecimal", "boolean", "byte", "short", "integer", "float", "double");
        casts("biginteger", "string", "bigdecimal", "boolean", "byte", "short", "integer", "long", "float", "double");
        casts("bigdecimal", "string", "boolean", "byte", "short", "integer", "long", "biginteger", "float", "double");
        casts("float", "string", "byte", "short", "integer", "long", "biginteger", "double", "bigdecimal", "boolean");
        casts("double", "string", "byte", "short", "integer", "long", "biginteger", "float", "bigdecimal", "boolean");

        casts("date", "string", "timestamp");
        casts("time", "string", "timestamp");
        casts("timestamp", "string", "date", "time");

        casts("clob", "string");
        casts("xml", "string");
    }

    private String alias;
    private SourceColumn column;

    private String typeToCast;

    public OutputColumn(SourceColumn column) {
        this.column = column;
        // Every property change on the source, such as a new alias, is passed on as a
        // NAME_PROPERTY event with a null old value and the current qualified name as the new
        // value.
        column.getSource().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange(new PropertyChangeEvent(OutputColumn.this, NAME_PROPERTY
                        , null, getName()));
            }
        });
    }

    public String getAlias() {
        return alias;
    }

    public String[] getAllowedCastTypes() {
        // The type is lowercased first, so "INTEGER" finds the "integer" entry. A type that is not
        // in the table gives an empty array rather than null.
        String[] types = castTypes.get(column.getType().toLowerCase());
        return types == null ? new String[ 0 ] : types;
    }

    public String getCastType() {
        return typeToCast;
    }

    public SourceColumn getColumn() {
        return column;
    }

    public String getName() {
        return column.getFullName();
    }

    public String getSimpleName() {
        return column.getSimpleName();
    }

    /**
     * The alias takes precedence; without one this is the bare column name, not the
     * source-qualified name that getName returns.
     */
    public String getNameInContext() {
        if (alias != null) {
            return alias;
        }
        return column.getSimpleName();
    }

    public String getType() {
        return column.getType();
    }

    public void setAlias(String alias) {
        // Only "" becomes null, so getNameInContext falls back to the column name. A blank such as
        // " " is kept as the alias because it is not trimmed.
        if (alias != null && alias.isEmpty()) {
            alias = null;
        }
        String oldAlias = this.alias;
        this.alias = alias;
        firePropertyChange(new PropertyChangeEvent(this, ALIAS_PROPERTY, oldAlias, alias));
    }

    public void setCastType(String typeToCast) {
        // An empty string is stored as null, which is how "no cast" is represented.
        if (typeToCast != null && typeToCast.isEmpty()) {
            typeToCast = null;
        }
        String oldCastType = this.typeToCast;
        this.typeToCast = typeToCast;
        firePropertyChange(new PropertyChangeEvent(this, CAST_TYPE_PROPERTY, oldCastType, typeToCast));
    }
}
