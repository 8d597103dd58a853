/*
 * Immutable batch replication model holding the target table name and an identity expression; it
 * always reports Type.Batch.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public class BatchLoad implements ReplicationModel {
    public final String tableName;
    public final String identityExpression;

    public BatchLoad(String tableName, String identityExpression) {
        this.tableName = tableName;
        this.identityExpression = identityExpression;
    }

    @Override
    public Type getType() {
        return Type.Batch;
    }

}
