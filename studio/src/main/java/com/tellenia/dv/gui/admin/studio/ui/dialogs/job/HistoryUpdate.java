/*
 * Result of a valid history update form: the target table plus the key and check column names,
 * reported as the HistoryUpdate replication type.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import java.util.ArrayList;
import java.util.List;

public class HistoryUpdate implements ReplicationModel {

    public String dwhTable;

    public List<String> keyColumns = new ArrayList<String>();
    public List<String> checkColumns = new ArrayList<String>();

    /**
     * Construct an instance of HistoryUpdate
     *
     */
    public HistoryUpdate(String dwhTable, List<String> keyColumns,
                         List<String> checkColumns) {
        this.dwhTable = dwhTable;
        // addAll copies the elements into this object's own lists, so later changes to the
        // caller's lists do not show here; a null list throws.
        this.keyColumns.addAll(keyColumns);
        this.checkColumns.addAll(checkColumns);
    }

    /* (non-Javadoc)
     * @see com.tellenia.dv.gui.admin.studio.ui.dialogs.job.ReplicationModel#getType()
     */
    @Override
    public Type getType() {
        return Type.HistoryUpdate;
    }

}
