/*
 * Mutable settings of an incremental replication: target table, criterium column, optional id
 * column and source table. IncrementalReplicationView creates one on its first successful
 * validation and after that updates the same instance through the setters.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public class IncrementalReplicationLoad implements ReplicationModel {

    private String sourceTable;
    private String targetTable;
    private String criterium;
    private String id;

    /**
     * sourceTable is not a constructor argument and stays null until setSourceTable is called. id
     * may be null, which means no id column was chosen.
     */
    public IncrementalReplicationLoad(final String targetTable, final String criterium, final String id) {
        this.targetTable = targetTable;
        this.criterium = criterium;
        this.id = id;
    }

    @Override
    public Type getType() {
        return Type.IncrementalReplication;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(final String sourceTable) {
        this.sourceTable = sourceTable;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(final String targetTable) {
        this.targetTable = targetTable;
    }

    public String getCriterium() {
        return criterium;
    }

    public void setCriterium(final String criterium) {
        this.criterium = criterium;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
}
