/*
 * Represents one entry of a schema index: a type, name, ordinal position, column name and SINGLE
 * or MULTIPLE kind, plus a flag for whether it is already persisted. Within this class only the
 * column name changes after construction. setColumnName reports each change as a property change
 * event through DomainBean. getDisplayExpression formats the column name with JDBCUtils, choosing
 * the helper by kind.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.beans.PropertyChangeEvent;

/**
 * Schema index representation.
 * Has name, ordinalPosition and expression. Could be single or multiple.
 * Knows how to display itself depending on it's kind.
 */
public class Index extends DomainBean {
    private final String type;
  public String getType() {
      return type;
  }
    
    public static enum Kind implements IDisplayable {
        SINGLE,
        MULTIPLE;

        @Override
        public String getDisplayName() {
            // Lower-cases the constant name and passes it to TypeUtils.capitalize to produce the
            // label.
            return TypeUtils.capitalize(toString().toLowerCase());
        }
    }

    private final String indexName;
    private final short ordinalPosition;
    private String columnName;
    private final boolean persisted;
    private Kind kind;
    
    public Index(Kind kind) {
        // Creates an index of the given kind that is not yet persisted: type "Index", empty name
        // and column, position 0.
        this("Index", "", (short)0, "", kind, false);
    }

    public Index(String type, String indexName, short ordinalPosition, String columnName, Kind kind, boolean persisted) {
      this.type = type;
        this.indexName = indexName;
        this.ordinalPosition = ordinalPosition;
        this.columnName = columnName;
        this.kind = kind;
        this.persisted = persisted;
    }

    /**
     * Constructor for an already persisted single index
     * @param type
     * @param indexName
     * @param ordinalPosition
     * @param columnName
     */
    public Index(String type, String indexName, short ordinalPosition, String columnName) {
        // Fixes the kind to SINGLE and persisted to true.
        this(type, indexName, ordinalPosition, columnName, Kind.SINGLE, true);
    }
    
    public Kind getKind () {
        return kind;
    }
    
    public boolean isPersisted() {
        return persisted;
    }

    public String getIndexName () {
        return indexName;
    }

    public short getOrdinalPosition () {
        return ordinalPosition;
    }
    
    public String getColumnName ()
    {
        return columnName;
    }
    
    public void setColumnName (String columnName)
    {
      // Turns null into "" so this setter never stores null and the event reports "" as the new
      // value; the constructors can still store null.
      if( columnName == null ) {
        //Just a security net. Should not be happening
        columnName = "";
      }
        String oldColumnName = this.columnName;
        this.columnName = columnName;
        // The old value is captured before the overwrite and the event fires after it, so a
        // listener calling getColumnName sees the new value.
        this.firePropertyChange(new PropertyChangeEvent(this, "columnName",  oldColumnName, columnName));
    }
    
    @Override
    public String toString () {
        return getIndexName() + ":" + getColumnName();
    }

  public String getDisplayExpression() {

    switch (getKind()) {
        case MULTIPLE:
            // Only MULTIPLE guards against a null column name, returning "". SINGLE falls to the
            // default branch, which passes the column name to toSimpleColumnName unchecked.
            return getColumnName() != null? JDBCUtils.getSimpleColumnnames(getColumnName()) : ""; //$NON-NLS-N$
        default:
            return JDBCUtils.toSimpleColumnName(getColumnName());
    }
  }

}
