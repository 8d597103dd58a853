/*
 * Pairs a table's regular data, passed to Table, with a synchronization type of added, dropped or
 * changed from DvSyncSchema.Type.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

/**
 * Table marked with its synchronization type:
 * added, changed or dropped.
 */
public class DvSyncTable extends Table {

    /**
     * Separate from the Table.Type given to super, which describes the kind of table, not the
     * change.
     */
    private DvSyncSchema.Type syncType;

    /** @see DvSyncSchema.Type */
    protected DvSyncTable(String schemaName, String tableName, Table.Type type, String description,
            String originalDescription, long cardinality, String owner, DvSyncSchema.Type syncType) {
        super(schemaName, tableName, type, description, originalDescription, cardinality, owner);

        this.syncType = syncType;
    }

    public DvSyncSchema.Type getSyncType() {
        return syncType;
    }

}
