package com.tellenia.dv.gui.admin.backend.Schemas;

/**
 * Virtual schema marked with its synchronization type:
 * added, changed or dropped.
 */
@SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
public class DvSyncSchema extends VirtualSchema {

    private Type type;

    /**
     * Synchronization state of an object.
     */
    public static enum Type {
        ADDED, DROPPED, CHANGED
    }

    /**
     * The schema name goes to VirtualSchema. The type records whether the schema was added,
     * dropped or changed during synchronization.
     */
    public DvSyncSchema(String schemaName, Type type) {
        super(schemaName);

        this.type = type;
    }

    public Type getType() {
        return type;
    }

}
