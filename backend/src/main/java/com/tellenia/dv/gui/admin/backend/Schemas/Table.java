/*
 * Describes one schema object (a table, view, procedure or function) by schema name, name and
 * Type, with a description, cardinality and attribute map. Columns, indexes and a Definition can
 * be set later. Identity for equals and hashCode is the full name "schema.table", while compareTo
 * orders by the bare name alone, case-sensitively. So two objects from different schemas can
 * compare as 0 yet not be equal. Failure state comes from the Definition.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.google.common.base.Objects;

import java.util.List;
import java.util.Map;

public class Table implements Comparable<Table>, Presentable {

    /**
     * Each kind carries a readable display name, e.g. VIRTUAL_VIEW shows as "Virtual view".
     */
    public enum Type {
        PROCEDURE ("Procedure"),
        FUNCTION ("Function"),
        SOURCE_VIEW ("View"),
        TABLE ("Table"),
        VIRTUAL_VIEW ("Virtual view");

        private final String displayName;

        private Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    };


	private List<Column> columns;
    private List<Index> indexes;
    private Definition definition;
    private String description;
    private String originalDescription;
    private String schemaName;
    private final String tableName;
	private final Type type;
    private long cardinality;
    private Map<String, String> attributes;
    
    /**
     * Null descriptions become empty strings, so the description getters do not return null for
     * them; attrs is turned into the map used by getAttribute and setAttribute through
     * JDBCUtils.attrsToMap.
     */
    protected Table(String schemaName, String tableName, Type type, String description, String originalDescription, long cardinality, String attrs) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.type = type;
        this.cardinality = cardinality;
        this.description = description == null ? "".intern() : description;
        this.originalDescription = originalDescription == null ? "".intern() : originalDescription;
        this.attributes = JDBCUtils.attrsToMap(attrs);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Table table) {
        return this.getName().compareTo(table.getName());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        
        if(obj instanceof Table) {
            Table table = (Table)obj;
            
            return table.getFullName().equals(this.getFullName());
        }
        
        return false;
    }

    protected List<Column> getColumns() {
        return this.columns;
    }

    protected List<Index> getIndexes() {
        return this.indexes;
    }

    public Definition getDefinition() {
        return this.definition;
    }

    public String getDescription() {
        return this.description;
    }

    public String getOriginalDescription() {
        return this.originalDescription;
    }

    public long getCardinality() {
        return this.cardinality;
    }

    public String getFullName() {
        return this.schemaName + "." + this.tableName;
    }

    public String getName() {
        return this.tableName;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public Type getType() {
		return this.type;
	}

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.getFullName().hashCode();
    }

    /**
     * A null argument is ignored and the current description is kept.
     */
    public void setDescription(String description) {
        if (description != null)
            this.description = description;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * An absent key gives an empty string, not null.
     */
    public String getAttribute(String key) {
    	return this.attributes.getOrDefault(key, "");
    }
    
    public void setAttribute(String key, String val) {
    	this.attributes.put(key, val);
    }
    
    @Override
    public String getPresentation() {
        return getFullName();
    }

    /**
     * Points each column back to this table before storing; the given list itself is kept, not a
     * copy.
     */
    protected void setColumns(List<Column> newColumns) {
        for(Column column : newColumns) {
            column.setTable(this);
        }

        this.columns = newColumns;
    }

    protected void setIndexes(List<Index> newIndexes) {
        this.indexes = newIndexes;
    }

    protected void setDefinition(Definition definition) {
        this.definition = definition;
    }

    /**
     * Lower-cases the name first, so "MAT_TABLE_12_ST3" matches; the digit runs may be empty, and
     * only the TABLE type qualifies.
     */
    public boolean isMatTable() {
        if (type == Type.TABLE && tableName.toLowerCase().matches("mat_table_[0-9]*_st[0-9]*")) {
            return true;
        }
        return false;
    }

    /**
     * Counts as failed only when a definition is set and its state is FAILED; having no definition
     * means not failed.
     */
    public boolean isFailed() {
        if(this.definition != null && this.definition.getState() == Definition.State.FAILED) {
            return true;
        }
        return false;
    }

    public boolean isFunction() {
        return Objects.equal(type, Type.FUNCTION);
    }
}
