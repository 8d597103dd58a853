/*
 * Describes one table, function or procedure listed under a schema. A flag and an optional sync
 * change type let the label provider choose its add, remove or edit icon.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.virtual;

import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

public class SchemaElement {
    
    public enum ElementType {
    	PROCEDURE, FUNCTION, TABLE
    }

    public boolean isDvSyncObject;
	public final Schema schema;
	private final ElementType type;
	public final String name;
	/**
	 * Starts null and changes only through setDvSyncType. The label provider switches on it only
	 * when isDvSyncObject is true.
	 */
	private DvSyncSchema.Type dvSyncType;

    public SchemaElement(Schema schema, String name, ElementType type, boolean isDvSyncObject) {
        this.schema = schema;
        this.type = type;
        this.name = name;
        this.isDvSyncObject = isDvSyncObject;
    }
    
    
    public DvSyncSchema.Type getDvSyncType() {
		return dvSyncType;
	}

	public void setDvSyncType(DvSyncSchema.Type dvSyncType) {
		this.dvSyncType = dvSyncType;
	}

	public boolean isTable() {
		if (this.type == ElementType.TABLE) {
			return true;
		}
        return false;
    }

    /**
     * A PROCEDURE element makes both isTable and isFunction return false, and callers treat that
     * as the procedure case.
     */
    public boolean isFunction() {
        if (this.type == ElementType.FUNCTION) {
            return true;
        }
        return false;
    }

}
