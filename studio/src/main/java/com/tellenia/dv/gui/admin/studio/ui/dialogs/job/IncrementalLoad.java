/*
 * Immutable settings of an incremental load: the row check expression, the identity expression
 * (null when no identity is used), and the delete-overlapping and native-statistics flags.
 * IncrementalView builds it in validate and reads it back in initializeValues.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public class IncrementalLoad implements ReplicationModel {

    public final String rowCheckExpression;
    public final String identityExpression;
    public final boolean deleteOldData;
    public final boolean gatherNativeStats;

    public IncrementalLoad(final String rowCheckExpression, final String identityExpression, final boolean deleteOldData,
            final boolean gatherNativeStatistics) {
        this.rowCheckExpression = rowCheckExpression;
        this.identityExpression = identityExpression;
        this.deleteOldData = deleteOldData;
        gatherNativeStats = gatherNativeStatistics;
    }

    @Override
    public Type getType() {
        return Type.Incremental;
    }
}
