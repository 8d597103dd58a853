/*
 * Turns a job dialog's JobModel into a backend job: the replication model's type picks one
 * JobService factory call, and the model is cast to the matching dialog class to read its
 * type-specific settings. The retry counter, retry delay and run timeout from the JobModel go to
 * every call, and all but the copy-over-source call also pass whether parallel runs are allowed.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.BatchLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CompleteLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CopyOverSourceLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.HistoryUpdate;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.IncrementalLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.IncrementalReplicationLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.ReplicationModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.UpsertLoad;

public class AbstractJobHandler {
    public Job createJob(IBackEnd backEnd, Optimization opt, JobModel jobModel)
            throws BackEndException {
        ReplicationModel model = jobModel.getReplicationModel();
        // Each cast relies on the type matching the model's runtime class; a mismatch throws
        // ClassCastException.
        switch (model.getType()) {
        case Complete:
            // Complete and incremental jobs take the whole optimization, and only these two read
            // the gather-native-stats setting.
            return backEnd.getJobService().createOptimizationJob(opt, jobModel.getParallelRunsAllowed(),
                    ((CompleteLoad) model).isGatherNativeStats(), jobModel.getRetryCounter(), jobModel.getRetryDelay(),
                    jobModel.getRunTimeOut());
        case Incremental:

            return backEnd.getJobService().createIncrementalOptimizationJob(opt, jobModel.getParallelRunsAllowed(),
                    ((IncrementalLoad) model).rowCheckExpression, ((IncrementalLoad) model).identityExpression,
                    ((IncrementalLoad) model).deleteOldData, ((IncrementalLoad) model).gatherNativeStats,
                    jobModel.getRetryCounter(), jobModel.getRetryDelay(), jobModel.getRunTimeOut());
        case Batch:

            // Batch, history update, upsert, copy-over-source and incremental replication jobs use
            // only the first matched table of the optimization; any further matched tables are
            // ignored.
            return backEnd.getJobService().createBatchReplicationJob(opt.getMatchedTables().get(0),
                    jobModel.getParallelRunsAllowed(), ((BatchLoad) model).tableName,
                    ((BatchLoad) model).identityExpression, jobModel.getRetryCounter(), jobModel.getRetryDelay(),
                    jobModel.getRunTimeOut());
        case HistoryUpdate:
            // Reads dwhTable through a fresh cast and the column lists through historyModel; both
            // refer to the same object.
            HistoryUpdate historyModel = (HistoryUpdate) model;
            return backEnd.getJobService().createHistoryUpdateJob(jobModel.getParallelRunsAllowed(),
                    ((HistoryUpdate) model).dwhTable, opt.getMatchedTables().get(0), historyModel.keyColumns,
                    historyModel.checkColumns, jobModel.getRetryCounter(), jobModel.getRetryDelay(),
                    jobModel.getRunTimeOut());
        case Upsert:
            UpsertLoad upsertModel = (UpsertLoad) model;
            // Upsert passes the run timeout last, after the surrogate key and check-max-field
            // settings, so its argument order differs from the other calls.
            return backEnd.getJobService().createUpsertJob(jobModel.getParallelRunsAllowed(), upsertModel.dwhTable,
                    opt.getMatchedTables().get(0), upsertModel.keyColumns, upsertModel.updateColumns,
                    upsertModel.invertUpdateColumns, jobModel.getRetryCounter(), jobModel.getRetryDelay(),
                    upsertModel.surrogateKeyType, upsertModel.surrogateKeyName, upsertModel.dbmsTableCreationOptions,
                    upsertModel.checkMaxField, upsertModel.defaultValueIfCheckMaxFieldIsNull,
                    jobModel.getRunTimeOut());
        case CopyOverSource:
            CopyOverSourceLoad copyOverSourceModel = (CopyOverSourceLoad) model;
            final String destTableName = copyOverSourceModel.getTargetTable();
            final String sourceTableName = opt.getMatchedTables().get(0);
            final String cleanupMethod = copyOverSourceModel.getCleanup().name();
            // Always passes true and a generated description, e.g. source ORDERS and target
            // ORDERS_COPY give "Copy ORDERS over ORDERS_COPY"; the cleanup is sent as its name()
            // string, and no parallel-runs flag is passed.
            return backEnd.getJobService().createCopyOverSourceTableJob(sourceTableName, destTableName, cleanupMethod,
                    String.format("Copy %s over %s", sourceTableName, destTableName), true, jobModel.getRetryCounter(),
                    jobModel.getRetryDelay(), jobModel.getRunTimeOut());
        case IncrementalReplication:
            IncrementalReplicationLoad incrementalReplicationModel = (IncrementalReplicationLoad) model;
            return backEnd.getJobService().createIncrementalReplicationJob(opt.getMatchedTables().get(0),
                    incrementalReplicationModel.getTargetTable(), incrementalReplicationModel.getCriterium(),
                    incrementalReplicationModel.getId(), jobModel.getParallelRunsAllowed(), jobModel.getRetryCounter(),
                    jobModel.getRetryDelay(), jobModel.getRunTimeOut());
        // Any other type yields null rather than an exception, so callers must check the result.
        default:
            return null;
        }
    }
}
