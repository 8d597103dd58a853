/*
 * Keeps an in-memory model of scheduler jobs, optimizations and their schedules that matches the
 * server. It forwards create, change and delete requests to JobsApi, and log cleanup requests to
 * SysLogsApi. After a server call, a mutating method either updates the affected model object
 * directly or re-reads the whole set with refreshJobs or refreshOptimizations, and then fetches
 * its result from the id-keyed caches. The observable lists `jobs` and `optimizations` are
 * mirrored by HashMap caches keyed by id, job name and match descriptor, and the batch add and
 * remove helpers keep the lists and caches in step. Lookup methods run one full refresh on first
 * use, guarded by `initialized`.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysLogsApi;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobEmailNotificationRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobRowEntity;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobSlackNotificationRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobStateRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.JobsApi;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.OptimizationsRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.OptimizationsStateRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.RecOptSymbolsRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.jobs.ScheduleRowProcessor;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * One instance owns all caches. getJobs, peekJobsDirect and getOptimizations return the live
 * observable lists themselves, so later refreshes change lists that callers already hold.
 */
public class JobService {

    /**
     * Queue handler names. getQueueHandlersForCustomJobs strips the system, service and total
     * entries from the server's list; the default handler is not among them, so it stays
     * selectable for custom jobs.
     */
    public static final String SYSTEM_QUEUE_HANDLER = "system";
    public static final String SERVICE_QUEUE_HANDLER = "service";
    public static final String DAFAULT_QUEUE_HANDLER = "default";
    public static final String TOTAL_QUEUE_HANDLER = "<total>";

    /**
     * Observable job list. It is cast to IModelContainer for startBatch/commitBatch and is passed
     * as the container to every Job built in createJob. It holds the same Job instances as
     * jobsCache.
     */
    private final List<Job> jobs = new NonDisposableWritableList();
    /**
     * Job id to Job, the source for getJob. Its key set is what refreshJobs compares with the
     * server's rows to find stale jobs.
     */
    private final Map<Long, Job> jobsCache= new HashMap<Long, Job>();
    /**
     * Job name to Job. It is filled only for jobs whose name is non-null when batchAddJobInternal
     * runs, and createDvSyncScheduleFrom reads it to find an existing job by name.
     */
    private final Map<String, Job> jobsNamesToJobsCache= new HashMap<String, Job>();
    
    /**
     * Observable optimization list. It holds plain optimizations plus one AggrOptimizationList per
     * aggregate match descriptor; each AggrOptimization is held as a child of its list, not as a
     * direct entry.
     */
    private final List<Optimization> optimizations = new NonDisposableWritableList();
	/**
	 * Optimization id to Optimization, including every AggrOptimization child, so lookups by id
	 * see aggregate members that the observable list does not hold directly.
	 */
	private final Map<Long, Optimization> optimizationsCache = new HashMap<Long, Optimization>();
	/**
	 * Match descriptor to non-aggregate Optimization. It is handed out as the live map, and
	 * refreshOptimizationStatesByMatchDescriptor clears and refills it.
	 */
	private final Map<String, Optimization> optimizationsCacheByMatchDescriptor = new ConcurrentHashMap<String, Optimization>();
	/**
	 * Match descriptor to the aggregate list that groups AggrOptimizations sharing that
	 * descriptor. An entry stays only while its list has at least one child.
	 */
	private final Map<String, AggrOptimizationList> aggrCache = new HashMap<String, AggrOptimizationList>();

    /**
     * Local visibility flags by optimization id. setVisible writes them, and new Optimization
     * objects read their initial visibility from here.
     */
    private OptimizationVisibilityStorage visibility;
    /**
     * Set after the first full refresh(). The find methods and the match-descriptor accessors use
     * it to load the model lazily, once.
     */
    private boolean initialized = false;
    /**
     * Receives the frequency of every optimization row on each refreshOptimizations and then maps
     * each optimization's frequency to a priority.
     */
    private PriorityAnalyzer priorityAnalyzer = new PriorityAnalyzer();
    private JobsApi api;
    private CreationParamsManager creationParamManager;
    private SysLogsApi logsApi;

    /**
     * Both APIs share the one DataSource. No server call happens here, so the caches stay empty
     * until the first refresh.
     */
    public JobService(DataSource dataSource) {
        api = new JobsApi(dataSource);
        logsApi = new SysLogsApi(dataSource);
        creationParamManager = new CreationParamsManager(api);
        visibility = new OptimizationVisibilityStorage();
    }

    /**
     * The Date is converted to a Timestamp with the same millisecond value; a null date fails with
     * a NullPointerException before any server call.
     */
    public void clearJobLogs(Date pastDate) throws BackEndException {
        logsApi.clearJobLogs(new Timestamp(pastDate.getTime()));
    }
    
    /**
     * Same conversion as clearJobLogs, handed to the finished-job variant of the log cleanup.
     */
    public void clearFinishedJobLogs(Date pastDate) throws BackEndException {
        logsApi.clearFinishedJobLogs(new Timestamp(pastDate.getTime()));
    }
    
    /**
     * The table name is passed through as given, without the JDBCUtils.escape step used by the SQL
     * job builders below.
     */
    public void clearHistory(String tableName, Date pastDate) throws BackEndException {
        logsApi.clearHistory(tableName, new Timestamp(pastDate.getTime()));
    }
    
    /**
     * After the server returns the new id, refreshJobs rebuilds the job model, and the Job is then
     * read from jobsCache. The result is null if the refreshed rows did not include that id.
     */
    public Job createIncrementalOptimizationJob(Optimization optimization, int parallelRunsAllowed,
                                    String newRowCheckExpression, String identityExpression, 
                                    boolean deleteOldData, boolean gatherNativeStats, int retryCounter, 
                                    int retryDelay, int runTimeOut) 
                                    throws BackEndException {
        long jobId = api.createIncrementalOptimizationJob(optimization.getId(), 
                        parallelRunsAllowed, newRowCheckExpression, identityExpression,
                        deleteOldData, gatherNativeStats, retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        return getJob(jobId);
    }

    /**
     * The server call returns a job id that replaces the one passed in, and the model is looked up
     * under the returned id. The enabled flag is then applied with a separate enable or disable
     * call.
     */
    public Job changeIncrementalOptimizationJob(long jobId, int parallelRunsAllowed,
            String newRowCheckExpression, String identityExpression, 
            boolean deleteOldData, boolean gatherNativeStats, int retryCounter, 
            int retryDelay, int runTimeOut, boolean enabled) 
            throws BackEndException {
        jobId = api.changeIncrementalOptimizationJob(jobId, parallelRunsAllowed, 
                                newRowCheckExpression, identityExpression, 
                                deleteOldData, gatherNativeStats, retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        Job created = getJob(jobId);
        changeEnabledState(created, enabled);
        return created;
    }
    
    /**
     * Builds an SQL script that calls the history update procedure and stores it as an SQL job
     * through createSQLJob. Both table names are escaped first, so the description shows the
     * escaped forms.
     */
    public Job createHistoryUpdateJob(int parallelRunsAllowed, String matTableName,
                                    String sourceTableName, List<String> keyColumns, List<String> checkColumns, 
                                    int retryCounter, int retryDelay, int runTimeOut) throws BackEndException {
        sourceTableName = JDBCUtils.escape(sourceTableName);
        matTableName = JDBCUtils.escape(matTableName);
        // The argument order is materialized table, source table, key column array, check column
        // array; keyColumns and checkColumns go through toSqlStringArray.
        String sql = String.format("exec SYSADMIN.historyUpdate(%s,%s,%s,%s)", 
                        JDBCUtils.toSqlString(matTableName),
                        JDBCUtils.toSqlString(sourceTableName),
                        JDBCUtils.toSqlStringArray(keyColumns),
                        JDBCUtils.toSqlStringArray(checkColumns));
        String description = String.format("History update from %s to %s", sourceTableName, matTableName);
        return createSQLJob(sql, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
    }
    
    /**
     * Builds an upsert call with named arguments and saves it as an SQL job. Only the two table
     * names are escaped; every other string goes through toSqlString alone.
     */
    public Job createUpsertJob(int parallelRunsAllowed, String matTableName,
                                    String sourceTableName, List<String> keyColumns,
                                    List<String> updateColumn, boolean invertUpdateColumns, 
                                    int retryCounter, int retryDelay, String surrogateKeyType,
                                    String surrogateKeyName, String dbmsTableCreationOptions, 
                                    String checkMaxField, String defaultvalueIfCheckMaxFieldIsNull, 
                                    int runTimeOut) throws BackEndException {
        sourceTableName = JDBCUtils.escape(sourceTableName);
        matTableName = JDBCUtils.escape(matTableName);
        // %b turns invertUpdateColumns into an unquoted true or false literal, while each string
        // argument is formatted as an SQL literal by JDBCUtils.
        String sql = String.format("exec UTILS.upsert(source_table => %s,"
                        + "keyColumnsArray => %s,"
                        + "updateColumns => %s,"
                        + "invertUpdateColumns => %b,"
                        + "target_table => %s,"
                        + "surrogateKeyType => %s,"
                        + "surrogateKeyName => %s,"
                        + "dbmsTableCreationOptions => %s,"
                        + "checkMaxField => %s,"
                        + "defaultvalueIfCheckMaxFieldIsNull => %s)",
                        JDBCUtils.toSqlString(sourceTableName),
                        JDBCUtils.toSqlStringArray(keyColumns),
                        JDBCUtils.toSqlStringArray(updateColumn),
                        invertUpdateColumns,
                        JDBCUtils.toSqlString(matTableName),
                        JDBCUtils.toSqlString(surrogateKeyType),
                        JDBCUtils.toSqlString(surrogateKeyName),
                        JDBCUtils.toSqlString(dbmsTableCreationOptions),
                        JDBCUtils.toSqlString(checkMaxField),
                        JDBCUtils.toSqlString(defaultvalueIfCheckMaxFieldIsNull));
        String description = String.format("Upsert update from %s to %s", sourceTableName, matTableName);
        return createSQLJob(sql, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
    }
    
    /**
     * Creates one optimization, then runs a full refresh (optimizations and jobs) so the new
     * object exists in optimizationsCache. If the returned id is still missing after the refresh,
     * a BackEndException is thrown.
     */
    public Optimization createOptimization(Table table, boolean enabled, boolean materialize) throws BackEndException {
        long optId = api.createOptimization(JDBCUtils.escape(table.getFullName())).getOptimizationID();
        refresh();
        Optimization optimization = getOptimization(optId);
        if (optimization == null) {
            throw new BackEndException("Optimization was not created." +
            " Please, reconnect to the server and try again.");
        }
        // The server is asked to enable or materialize only when at least one flag is set. For
        // example, enabled=false with materialize=true still ends with the local enabled flag
        // true, through doEnableOptimization.
        if (enabled || materialize) {
            doEnableOptimization(optimization, enabled, materialize);
        }
        return optimization;
    }

    /**
     * Internal flags are enabled=false and materialize=false with no jobs. doEnableOptimization is
     * still called for each new optimization, which sends a disable call and sets the local flag
     * to false.
     */
    public List<Optimization> createOptimizations(List<Table> tables, IProgressMonitor progress) throws BackEndException {
        return createOptimizationsInternal(tables, false, 
                                    false, false, null, false, progress);
    }
    
    /**
     * Internal flags are enabled=true and materialize=true, with no jobs or schedules.
     */
    public List<Optimization> createAndMaterializeOptimizations(List<Table> tables, IProgressMonitor progress) throws BackEndException {
        return createOptimizationsInternal(tables, true, 
                                    true, false, null, false, progress);
    }
    
    /**
     * Internal flags are enabled=true and materialize=false, with no jobs or schedules.
     */
    public List<Optimization> createEnabledOptimizations(List<Table> tables, IProgressMonitor progress) throws BackEndException {
        return createOptimizationsInternal(tables, true, 
                                    false, false, null, false, progress);
    }
    
    /**
     * Internal flags are enabled=true with jobs and schedules created. description must be
     * non-null, because every schedule is built from it.
     */
    public void createOptimizationsWithJobs(List<Table> tables, boolean materializeNow, 
                                            ScheduleDescription description, 
                                            boolean scheduleEnabled, IProgressMonitor progress) throws BackEndException {
        createOptimizationsInternal(tables, true, 
                                    materializeNow, true, description, scheduleEnabled, progress);
    }
    
    /**
     * Runs in three phases: create all optimizations on the server, optionally create a job and
     * schedule for each, then do one refresh() and enable each model object. Refreshing once,
     * between the server phases and the enable phase, avoids one full reload per table.
     */
    private List<Optimization> createOptimizationsInternal(List<Table> tables, boolean enabled, 
                                boolean materialize, boolean createJobs, 
                                ScheduleDescription description, boolean scheduleEnabled, IProgressMonitor progress) throws BackEndException {
        List<Long> optIds = new ArrayList<Long>();
        List<Optimization> opts = new ArrayList<Optimization>();
        if (createJobs) {
            // Each table counts one work unit per phase. For example, 4 tables with jobs give 12
            // units; without jobs they give 8 units.
            progress.beginTask("Starting materialization with schedule", 3 * tables.size());
        }else{
            progress.beginTask("Starting materialization", 2 * tables.size());
        }
        int i = 0;
        // Phase one only collects server ids. The model does not change until the refresh() below.
        for (Table table: tables) {
            progress.subTask("Creating optimization " + (++i) + " of " + tables.size());
            long optId = api.createOptimization(JDBCUtils.escape(table.getFullName())).getOptimizationID();
            optIds.add(optId);
            progress.worked(1);
        }
        // Each job is created with gatherNativeStats=false, and its schedule is created with a
        // null queue handler and a null cron time zone.
        if (createJobs) {
            i = 0;
            for (Long optId: optIds){
                progress.subTask("Creating job " + (++i) + " of " + tables.size());
                long jobId = api.createOptimizationJob(optId, false);
                api.createSchedule(jobId, description.getType(), 
                                        description.getInterval(), 
                                        description.getStartDelay(),
                                        description.getCronExpression(), 
                                        scheduleEnabled, 
                                        description.getChainString(), null, null);
                progress.worked(1);
            }
        }
        // This single refresh must come after all server creates, because getOptimization below
        // reads only from the cache this refresh fills.
        refresh();
        i = 0;
        // Phase three. A missing optimization throws after earlier ones in this loop have been
        // enabled, and the server-side objects from phases one and two remain.
        for (Long optId: optIds){
            progress.subTask("Applying optimization " + (++i) + " of " + tables.size());
            Optimization optimization = getOptimization(optId);
            opts.add(optimization);
            if (optimization == null) {
                throw new BackEndException("Optimization was not created." +
                " Please, reconnect to the server and try again.");
            }
            doEnableOptimization(optimization, enabled, materialize);
            progress.worked(1);
        }
        progress.done();
        return opts;
    }
    
    /**
     * Table names and the cleanup method are passed to the API as given, without escaping. The Job
     * is then read from the freshly refreshed cache and may be null.
     */
    public Job createCopyOverSourceTableJob(String sourceTable, String targetTable, String cleanupMethod, 
                    String description, boolean refreshTarget, int retryCounter, 
                                    int retryDelay, int runTimeOut) throws BackEndException {
        long jobId = api.createCopyOverSourceTableJob(sourceTable, targetTable, cleanupMethod, description, refreshTarget, retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        return getJob(jobId);
    }

    /**
     * Uses the full-parameter server overload, refreshes all jobs, and returns the cached Job for
     * the new id.
     */
    public Job createOptimizationJob(Optimization optimization, 
                                    int parallelRunsAllowed, boolean gatherNativeStats, 
                                    int retryCounter, int retryDelay, int runTimeOut) 
                                    throws BackEndException {
        long jobId = api.createOptimizationJob(optimization.getId(), 
                        parallelRunsAllowed, gatherNativeStats,
                        retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        return getJob(jobId);
    }

    /**
     * Same sequence as changeIncrementalOptimizationJob: change on the server, adopt the id it
     * returns, refresh, then apply the enabled state with its own server call.
     */
    public Job changeOptimizationJob(long jobId, int parallelRunsAllowed, 
            boolean gatherNativeStats, 
            int retryCounter, int retryDelay, int runTimeOut, boolean enabled) 
            throws BackEndException {
        jobId = api.changeOptimizationJob(jobId, parallelRunsAllowed, 
                        gatherNativeStats, retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        Job created = getJob(jobId);
        changeEnabledState(created, enabled);
        return created;
    }

    /**
     * Short overload that sends only the optimization id and the statistics flag, leaving the
     * other job settings to the server.
     */
    public Job createOptimizationJob(Optimization optimization, boolean gatherNativeStats) throws BackEndException {
        long jobId = api.createOptimizationJob(optimization.getId(), gatherNativeStats);
        refreshJobs();
        return getJob(jobId);
    }


    /**
     * After the server call, only this job's schedules are reloaded. For an enabled schedule on an
     * optimization job, optimization states are also re-read so that running and materialized
     * flags reflect the new schedule.
     */
    public void createSchedule(Job job, ScheduleDescription description, boolean enabled, 
                                                String queueHandler, String cronTimeZone) throws BackEndException {
        api.createSchedule(job.getId(), description.getType(), 
                                    description.getInterval(), 
                                    description.getStartDelay(),
                                    description.getCronExpression(), 
                                    enabled,
                                    description.getChainString(), queueHandler, cronTimeZone);
        refreshSchedules(job.getId());
        //re-fetch optimization states to reflect the change
        if (job instanceof OptimizationJob && enabled) {
            refreshOptimizationStates();
        }
    }
    
    /**
     * Server call only. No schedule or job state in the model is refreshed, so a caller holding
     * model objects must refresh them itself.
     */
    public void createSchedule(long id, ScheduleDescription description, boolean enabled, 
            String queueHandler, String cronTimeZone) throws BackEndException {
        api.createSchedule(id, description.getType(), 
                description.getInterval(), 
                description.getStartDelay(),
                description.getCronExpression(), 
                enabled,
                description.getChainString(), queueHandler, cronTimeZone);
    }

    /**
     * Both table names are escaped before they are quoted into the named-argument call. criterium
     * and id are quoted without escaping.
     */
    public Job createIncrementalReplicationJob(String sourceTable,
                                    String targetTable, String criterium, String id, 
                                    int parallelRunsAllowed, int retryCounter, int retryDelay, 
                                    int runTimeOut) throws BackEndException {
        sourceTable = JDBCUtils.escape(sourceTable);
        targetTable = JDBCUtils.escape(targetTable);
        String sql = String.format("exec UTILS.incrementalReplication(source_table => %s,"
                                        + "target_table => %s,criterium => %s,id => %s)", 
                                        JDBCUtils.toSqlString(sourceTable),
                                        JDBCUtils.toSqlString(targetTable),
                                        JDBCUtils.toSqlString(criterium),
                                        JDBCUtils.toSqlString(id));
        String description = String.format("Incremental replication from %s to %s", sourceTable, targetTable);
        return createSQLJob(sql, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
    }
    
    /**
     * The argument order is materialized table, source table, identity expression. The description
     * uses the escaped names.
     */
    public Job createBatchReplicationJob(String sourceTableName, int parallelRunsAllowed,
                                    String matTableName, String identityExpression, 
                                    int retryCounter, int retryDelay, int runTimeOut) 
                                    throws BackEndException {
        sourceTableName = JDBCUtils.escape(sourceTableName);
        matTableName = JDBCUtils.escape(matTableName);
        String sql = String.format("exec SYSADMIN.BatchUpdate(%s,%s,%s)", 
                                        JDBCUtils.toSqlString(matTableName),
                                        JDBCUtils.toSqlString(sourceTableName),
                                        JDBCUtils.toSqlString(identityExpression));
        String description = String.format("Batch replication from %s to %s", sourceTableName, matTableName);
        return createSQLJob(sql, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
    }

    /**
     * The common end point for the SQL-building methods above: create on the server, refresh all
     * jobs, return the cached Job for the new id or null.
     */
    public Job createSQLJob(String script, String description, int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeOut) throws BackEndException {
        long newJobId = api.createSQLJob(script, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
        refreshJobs();
        return getJob(newJobId);
    }

    /**
     * Local fields change only after both the parameter call and the enable or disable call
     * succeed. A failure in either leaves the Job object as it was.
     */
    public void changeJobParameters(Job job, int parallelRunsAllowed, int retryCounter, 
                    int retryDelay, int runTimeOut, boolean enabled) throws BackEndException {
        api.changeJobParameters(job.getId(), parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
        changeEnabledState(job, enabled);
        job.setParallelRunsAllowed(parallelRunsAllowed);
        job.setRetryCounter(retryCounter);
        job.setRetryDelay(retryDelay);
        job.setRunTimeOut(runTimeOut);
    }
    
    /**
     * The job name is taken from the existing Job. The description is rebuilt locally by
     * buildCopyOverJobParamString, and changeJobParameters then sends the run parameters and
     * enabled state in further calls.
     */
    public void changeCopyOverSourceTableJob(CopyOverSourceTableJob job, 
                    String cleanupMethod, String description, boolean refreshTarget, 
                    int retryCounter, int retryDelay, int runTimeOut, 
                    int parallelRunsAllowed, String sourceTable, String targetTable, 
                    boolean enabled) throws BackEndException {
        api.changeCopyOverSourceTableJob(job.getId(), cleanupMethod, description, 
                        job.getJobName(), refreshTarget, retryCounter, 
                        retryDelay, runTimeOut, sourceTable, targetTable);
        job.setDescription(CopyOverSourceTableJob.buildCopyOverJobParamString(sourceTable, 
                        targetTable, cleanupMethod, description, refreshTarget));
        changeJobParameters(job, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut, enabled);
    }

    /**
     * The server is updated first, then the enabled state, then the local SqlJob fields, so a
     * server failure leaves the model unchanged.
     */
    public void updateSQLJob(SqlJob job, String script, String description, int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeOut, boolean enabled) throws BackEndException {
        api.changeSQLJob(job.getId(), script, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeOut);
        changeEnabledState(job, enabled);
        job.setDescription(description);
        job.setSql(script);
        job.setParallelRunsAllowed(parallelRunsAllowed);
        job.setRetryCounter(retryCounter);
        job.setRetryDelay(retryDelay);
        job.setRunTimeOut(runTimeOut);
    }

    /**
     * The schedule is removed from its job locally before refreshJobs re-reads every job and
     * schedule from the server.
     */
    public void deleteSchedule(Schedule schedule) throws BackEndException {
        api.deleteSchedule(schedule.getId());
        schedule.getJob().removeSchedule(schedule);
        refreshJobs();
    }

    /**
     * Avoids a full refresh: once the server delete succeeds, the job is dropped from both caches
     * and from the observable list.
     */
    public void deleteJob(Job job) throws BackEndException {
        api.deleteSchedulerJob(job.getId());
        batchRemoveJobInternal(Arrays.asList(job));
    }

    /**
     * Jobs are matched by object identity with the optimization, and each one is deleted with its
     * own server call. A failure stops the loop and leaves later jobs in place.
     */
    public void deleteJob(Optimization optimization) throws BackEndException {
        List<Job> relatedJobs = findJobsForOptimization(optimization);
        for (Job job : relatedJobs) {
            deleteJob(job);
        }
    }
    
    /**
     * Server deletes run on the calling thread, one per optimization. Reading the observable job
     * list and removing from the model are run through Display.syncExec, which blocks until the UI
     * thread has run the runnable.
     */
    public void deleteOptimizations(final List<Optimization> optimizations) throws BackEndException {
        try{
            final List<Job> jobs = new ArrayList<Job>();
            for (final Optimization optimization : optimizations) {
                api.deleteOptimization(optimization.getId());
                Display.getDefault().syncExec(new Runnable(){
                    @Override
                    public void run() {
                        jobs.addAll(findJobsForOptimization(optimization));
                    }
                });
            }
            // Optimizations and their jobs are removed in one UI-thread runnable, after every
            // server delete has succeeded.
            Display.getDefault().syncExec(new Runnable(){
                @Override
                public void run() {
                    batchRemoveOptimizationInternal(optimizations);
                    batchRemoveJobInternal(jobs);
                }
            });
        }catch (BackEndException e) {
            throw e;
        }
    }
    
    /**
     * Unlike doEnableOptimization, the local enabled flag is set exactly as given. Materializing
     * marks the optimization running right away, without waiting for a state refresh.
     */
    public void enableOptimization(Optimization optimization, boolean enabled, boolean shouldMaterialize) throws BackEndException {
        api.enableOptimization(optimization.getId(), enabled, shouldMaterialize);
        optimization.setEnabled(enabled);
        if (shouldMaterialize) {
            optimization.setRunning(true);
        }
    }
    
    /**
     * When enabling, this job's schedules are re-read first so fields such as the next fire time
     * are current. The flag is set locally, and then refreshJobs reloads all jobs.
     */
    public void enableSchedule(Schedule schedule, boolean enabled) throws BackEndException {
        api.enableSchedule(schedule.getId(), enabled);
        if (enabled){
            refreshSchedules(schedule.getJob().getId());
        }
        schedule.setEnabled(enabled);
        refreshJobs();
    }

    /**
     * Sends exactly one server call, enable or disable, and mirrors the result on the Job.
     */
    private void changeEnabledState(Job job, boolean enabled) throws BackEndException {
        if (enabled) {
            enableJob(job);
        }else{
            disableJob(job);
        }
    }
    
    /**
     * Server call first, so the local flag changes only if the call succeeds.
     */
    public void disableJob(Job job) throws BackEndException {
        api.enableJob(job.getId(), false);
        job.disable();
    }

    /**
     * Server call first, so the local flag changes only if the call succeeds.
     */
    public void enableJob(Job job) throws BackEndException {
        api.enableJob(job.getId(), true);
        job.enable();
    }

    /**
     * jobIds, recipients and statuses are passed through as single strings; their format is left
     * to the API.
     */
    public void enableJobEmailNotification(String jobIds,String recipients, String jobStatuses, String subjectTemplate, String messageTemplate) throws BackEndException {
        api.enableJobEmailNotification(jobIds, recipients, jobStatuses, subjectTemplate, messageTemplate);
    }
    
    public void enableJobSlackNotification(String jobIds, String jobStatuses, String webHookURL, String message, String excludedJobs, boolean isFormattedSlackMessage) throws BackEndException {
        api.enableJobSlackNotification(jobIds, jobStatuses, webHookURL, message, excludedJobs, isFormattedSlackMessage);
    }
    
    /**
     * Always returns an object. With no matching row its fields keep their defaults; with several
     * rows each one overwrites the previous, so the last row wins.
     */
    public JobEmailNotification getJobEmailNotification(long jobId,boolean globalNotification) throws BackEndException {
        final JobEmailNotification jobEmailNotification = new JobEmailNotification();
        api.getJobEmailNotifications(jobId, globalNotification, new JobEmailNotificationRowProcessor() {
            @Override
            public void processRow(long id, long jobId, String jobStatuses, String recipients, String substjectTemplate, String messageTemplate,boolean globalNotification, boolean enabled) {
                jobEmailNotification.setId(id);
                jobEmailNotification.setJobId(jobId);
                jobEmailNotification.setJobStatuses(jobStatuses);
                jobEmailNotification.setRecipients(recipients);
                jobEmailNotification.setSubjectTemplate(substjectTemplate);
                jobEmailNotification.setMessageTemplate(messageTemplate);
                jobEmailNotification.setGlobalNotification(globalNotification);
                jobEmailNotification.setEnabled(enabled);
            }
        });
        return jobEmailNotification;
    }
    
    /**
     * Fills one notification from the rows, with the last row winning, and returns null when no
     * row arrived.
     */
    public JobSlackNotification getJobSlackNotification(long jobId,boolean globalNotification) throws BackEndException {
        final JobSlackNotification notification = new JobSlackNotification();
        api.getJobSlackNotifications(jobId, globalNotification, new JobSlackNotificationRowProcessor() {
            @Override
            public void processRow(Long id, Long jobId, String jobStatuses, String webHookURLs, String message, String excludedJobs,
                            Boolean isFormattedSlackMessage, Boolean globalNotification, Boolean enabled) {
                notification.setId(id);
                notification.setJobId(jobId);
                notification.setWebHookURLs(webHookURLs);
                notification.setJobStatuses(jobStatuses);
                notification.setMessage(message);
                notification.setExcludedJobs(excludedJobs);
                notification.setFormattedSlackMessage(isFormattedSlackMessage);
                notification.setGlobalNotification(globalNotification);
                notification.setEnabled(enabled);
            }
        });
        // The boxed id stays null when processRow never ran, which is how the absence of a
        // notification is detected.
        return notification.getId() == null ? null : notification;
    }
    
    /**
     * Passes the id string straight to the API; no local model is kept for notifications.
     */
    public void disableJobEmailNotification(String jobIds) throws BackEndException {
        api.disableJobEmailNotification(jobIds);
    }
    
    public void disableJobSlackNotification(String jobIds) throws BackEndException {
        api.disableJobSlackNotification(jobIds);
    }

    /**
     * Returns the first job, in observable-list order, whose optimization is the single-table
     * optimization for this name, or null if either lookup fails.
     */
    public Job findJob(String tableFullName) throws BackEndException {
    	if (!initialized) {
    		refresh();
		}
		Optimization opt = findOptimization(tableFullName);
		if (opt != null) {
			List<Job> foundJobs = findJobsForOptimization(opt);
			return foundJobs.isEmpty() ? null : foundJobs.get(0);
		}
		return null;
	}

    /**
     * Same as the one-table form, but the optimization must match both table names.
     */
    public Job findJob(String table1FullName, String table2FullName) throws BackEndException {
    	if (!initialized) {
    		refresh();
		}
		Optimization opt = findOptimization(table1FullName, table2FullName);
		if (opt != null) {
			List<Job> foundJobs = findJobsForOptimization(opt);
			return foundJobs.isEmpty() ? null : foundJobs.get(0);
		}
		return null;
	}
    
    /**
     * The first optimization whose materialized-table prefix starts the name decides the result,
     * in HashMap iteration order. The method returns then, with null if that optimization has no
     * job, even when a later one would match.
     */
    public synchronized Job findJobForMaterializedTable(String tableName) throws BackEndException {
    	if (!initialized) {
    		refresh();
		}
    	for (Optimization opt : this.optimizationsCache.values()) {
			if (tableName.startsWith(opt.getMatTablePrefix())) {
				List<Job> foundJobs = findJobsForOptimization(opt);
				return foundJobs.isEmpty() ? null : foundJobs.get(0);
			}
		}
		return null;
	}
    
    /**
     * Lowercases the input, then accepts only optimizations with exactly one matched table equal
     * to it. For example, "S.T" becomes "s.t" and matches an optimization whose matched tables are
     * exactly ["s.t"], but not one with ["s.t","s.u"].
     */
    public synchronized Optimization findOptimization(String tableFullName) throws BackEndException{
    	if (!initialized) {
    		refresh();
		}
    	tableFullName = tableFullName.toLowerCase();
    	//TODO this will work only for single matched optimizations
    	//enhance
    	for (Optimization opt : this.optimizationsCache.values()) {
    		List <String> matchedTables = opt.getMatchedTables();
    		if (matchedTables.size() == 1 && matchedTables.contains(tableFullName)) {
    			return opt;
    		}
    	}
    	return null;
    }
    
    /**
     * Compares names without lowercasing. A one-table optimization also matches when both
     * arguments equal its single table.
     */
    public synchronized Optimization findOptimization(String table1FullName, String table2FullName) throws BackEndException{
    	if (!initialized) {
    		refresh();
		}
    	for (Optimization opt : this.optimizationsCache.values()) {
    		List <String> matchedTables = opt.getMatchedTables();
    		if (matchedTables.contains(table1FullName) && matchedTables.contains(table2FullName)) {
    			return opt;
    		}
    	}
    	return null;
    }
    
    /**
     * Collects every optimization whose matched tables contain the exact name, whatever the number
     * of matched tables.
     */
    public synchronized List<Optimization> findOptimizations(String tableFullName) throws BackEndException{
    	List<Optimization> foundOpts = new ArrayList<Optimization>();
    	if (!initialized) {
    		refresh();
		}
    	for (Optimization opt : this.optimizationsCache.values()) {
    		List <String> matchedTables = opt.getMatchedTables();
    		if (matchedTables.contains(tableFullName)) {
    		    foundOpts.add(opt);
    		}
    	}
    	return foundOpts;
    }

    /**
     * Reads only the cache, with no server call; unknown ids return null.
     */
    public Job getJob(long jobId) {
        return jobsCache.get(jobId);
    }
    
    /**
     * Linear scan of the cache that calls equals on each job's uuid; returns null when none
     * matches.
     */
    public Job getJob(final UUID uuid) {
        return jobsCache.values().stream().filter(j -> j.getUuid().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Every call runs a full refresh of optimizations and jobs before returning the live list.
     */
    public List<Job> getJobs() throws BackEndException {
        refresh();
        return jobs;
    }
    
    /**
     * Returns the live list with no server call, so its contents are only as current as the last
     * refresh.
     */
    public List<Job> peekJobsDirect() throws BackEndException {
    	return jobs;
    }

    /**
     * Refreshes only optimizations and does not set initialized.
     */
    public List<Optimization> getOptimizations() throws BackEndException {
        refreshOptimizations();
        return optimizations;
    }
    
    /**
     * Runs two queries, enabled then disabled, and adds rows in that order. Only the ResultSet
     * overload of the row processor does work here; the typed overload is left empty.
     */
    public List<DvSyncOptimizationInfo> fetchDvSyncOptimizationsInfo() throws BackEndException {
        List<DvSyncOptimizationInfo> optimizationsInfo = new ArrayList<>();
        
        api.getDvSyncRecoptsEnabled(new OptimizationsRowProcessor() {
            @Override
            public void processRow(long optId, UUID uuid, String matchDescriptor,
                            Optimization.MaterializationType matType, String matTablePrefix, long matTabelsCount, long freq,
                            boolean enabled, Timestamp lastUsed, Optimization.State sourceState, Optimization.State dwhState,
                            Optimization.State lastReplicationState, Optimization.State nextSelectState, Optimization.State nextReplicationState,
                            String lastReplicationStateComment, String sourceStateComment, String dwhStateComment,
                            Date lastReplication, boolean running, String allowIndexCreationByType,
                            String allowIndexCreationByStatus, boolean newIndexes) {
            }

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Enabled rows take their match-descriptor flag from the match_descriptor_exists
                // column.
                optimizationsInfo.add(new DvSyncOptimizationInfo(rs, true, true, rs.getBoolean("match_descriptor_exists")));
            }
        });
        api.getDvSyncRecoptsDisabled(new OptimizationsRowProcessor() {
            
            @Override
            public void processRow(long optId, UUID uuid, String matchDescriptor,
                            Optimization.MaterializationType matType, String matTablePrefix, long matTabelsCount, long freq,
                            boolean enabled, Timestamp lastUsed, Optimization.State sourceState, Optimization.State dwhState,
                            Optimization.State lastReplicationState, Optimization.State nextSelectState, Optimization.State nextReplicationState,
                            String lastReplicationStateComment, String sourceStateComment, String dwhStateComment,
                            Date lastReplication, boolean running, String allowIndexCreationByType,
                            String allowIndexCreationByStatus, boolean newIndexes) {
            }
            
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Disabled rows always pass false for the match-descriptor flag.
                optimizationsInfo.add(new DvSyncOptimizationInfo(rs, false, true, false));
                
            }
        });
        
        return optimizationsInfo;
    }
    
    /**
     * A plain conversion. The result is bound to the given container and is not added to this
     * service's caches.
     */
    public DvSyncOptimization createDvSyncOptimizationFrom(
                    DvSyncOptimizationInfo optimizationInfo,
                    IModelContainer container) {
        
        return new DvSyncOptimization(
                        container, 
                        optimizationInfo.getRemoteId(), 
                        optimizationInfo.getType(),
                        optimizationInfo.getMatchDescriptor(), 
                        optimizationInfo.isEnabled(), 
                        optimizationInfo.isVisible(), 
                        optimizationInfo.isMatchDescriptorExists()
        );
    }
    
    /**
     * Passes through to the API; with dryRun the caller receives the messages the sync would
     * produce.
     */
    public List<String> syncOptimizations(boolean dryRun, List<Optimization> checkedOptimizations) throws BackEndException {
        return api.dvSyncOptimizations(dryRun, checkedOptimizations);
    }
    
    public List<String> syncJobs(boolean dryRun, List<Job> checkedJobs) throws BackEndException {
        return api.dvSyncJobs(dryRun, checkedJobs);
    }
    
    public List<String> syncSchedules(boolean dryRun, List<Schedule> checkedSchedules) throws BackEndException {
        return api.dvSyncSchedules(dryRun, checkedSchedules);
    }

    /**
     * Each index with a parent id above zero gets its parent from the optimization cache; an id
     * missing from the cache sets a null parent.
     */
    public List<RecommendedIndex> getRecommendedIndexes(Optimization opt) throws BackEndException {
        List<RecommendedIndex> indexes = api.getRecommendedIndexes(opt.getId());
        for (RecommendedIndex idx: indexes) {
            if (idx.getParentRecOptID() > 0) {
                Optimization o = getOptimization(idx.getParentRecOptID());
                idx.setParentOptimization(o);
            }
        }
        return indexes;
    }

    /**
     * One drop call per index, each with false as the last flag; a failure stops the loop with
     * earlier drops already done.
     */
    public void deleteRecommendedIndexes(List<RecommendedIndex> indexes) throws BackEndException {
        for (RecommendedIndex idx: indexes) {
            api.dropIndex(idx.getRecOptID(), idx.getColumnName(), idx.getType().toString(), false);
        }
    }
    
    
    /**
     * Two server calls per index: create, then set the status using the id the create returned.
     */
    public void createRecommendedIndexes(List<RecommendedIndex> indexes) throws BackEndException {
        for (RecommendedIndex idx: indexes) {
            Long id = api.createIndex(idx.getRecOptID(), idx.getColumnName(), idx.getType().toString(), null, idx.getKind().toString(), null);
            api.setIndexStatus(id, idx.getStatus().toString());
        }
    }

    /**
     * Only the server is updated; the RecommendedIndex object keeps its old status.
     */
    public void setIndexStatus(RecommendedIndex index, RecommendedIndex.Status status) throws BackEndException {
        api.setIndexStatus(index.getId(), status.toString());
    }
    
    /**
     * Optimizations must load first, because createJob resolves each new recopt job's Optimization
     * through getOptimization; loading jobs first would give newly seen optimization jobs a null
     * optimization.
     */
    public synchronized void refresh() throws BackEndException {
        refreshOptimizations();
        refreshJobs();
        initialized = true;
    }

    /**
     * Creates an enabled run-once schedule with zero delay. Model state is left untouched, because
     * this overload has only an id.
     */
    public void runJob(long id) throws BackEndException {
        createSchedule(id, ScheduleDescription.createRunOnceExpression(0), true, null, null);
    }
    
    /**
     * Marks the job running locally as soon as the schedule is created, before the server reports
     * it.
     */
    public void runJob(Job job) throws BackEndException {
        createSchedule(job, ScheduleDescription.createRunOnceExpression(0), true, null, null);
        job.setRunning(true);
    }
    
    /**
     * Like runJob, but with a run-once description that the server removes after it fires.
     */
    public void runOnceAndRemoveSchedule(Job job) throws BackEndException {
        createSchedule(job, ScheduleDescription.createRunOnceAndRemoveExpression(), true, null, null);
        job.setRunning(true);
    }
    
    /**
     * Local only: the flag is stored in the visibility store, with no server call.
     */
    public void setVisible(Optimization optimization, boolean visible) {
    	optimization.setVisible(visible);
    	visibility.setVisible(optimization.getId(), visible);
    }
    
    /**
     * Sends the policy as its enum name; the Optimization object is not updated here.
     */
    public void setOptimizationCreationPolicy(Optimization optimization, 
                    Optimization.IndexCreationByStatus indexCreationPolicy) throws BackEndException {
        api.setRecOptAllowIndexCreationByStatus(optimization.getId(), indexCreationPolicy.toString());
    }

    /**
     * Clears running and queued locally after the server stop. For an optimization job, the
     * optimization's running flag is cleared too.
     */
    public void stopJob(Job job) throws BackEndException {
        api.stopJob(job.getId());
        job.setRunning(false);
        job.setQueued(false);
        if (job instanceof OptimizationJob) {
            ((OptimizationJob)job).getOptimization().setRunning(false);
        }
    }
    

    /**
     * Local fields change only after the server update succeeds. The next run time keeps its old
     * value until refreshSchedule or a refresh reads it.
     */
    public void updateSchedule(Schedule schedule, ScheduleDescription newDescription, 
                        boolean enabled, String queueHandler, String cronTimeZone) throws BackEndException {
        api.updateSchedule(schedule.getId(), newDescription.getType(), 
                        newDescription.getInterval(), 
                        newDescription.getStartDelay(), 
                        newDescription.getCronExpression(),
                        enabled, newDescription.getChainString(), queueHandler, cronTimeZone);
        schedule.setDescription(newDescription);
        schedule.setEnabled(enabled);
        schedule.setQueueHandler(queueHandler);
        schedule.setCronTimeZone(cronTimeZone);
    }

    /**
     * Caches are filled before the list addAll, so anything that reacts to the list change already
     * finds the jobs by id and name.
     */
    private synchronized void batchAddJobInternal(List<Job> newJobs) {
        for (Job job: newJobs){
            jobsCache.put(job.getId(), job);
            if (job.getJobName() != null){
                jobsNamesToJobsCache.put(job.getJobName(), job);
            }
        }
        jobs.addAll(newJobs);
    }
    
    /**
     * Aggregate optimizations are grouped by match descriptor. For example, two AggrOptimizations
     * with descriptor D produce one new list, added once to the observable list, with both as
     * children. New lists are appended to the caller's newOpts so commitBatch receives them too.
     */
    private synchronized void batchAddOptimizationsInternal(List<Optimization> newOpts) {
    	List<Optimization> copyToObservable = new ArrayList<Optimization>();
    	List<Optimization> copyToNewOpts = new ArrayList<Optimization>();
        for (Optimization opt: newOpts) {
			optimizationsCache.put(opt.getId(), opt);
			if (opt instanceof AggrOptimization) {
				AggrOptimizationList aggregator = this.aggrCache.get(opt.getMatchDescriptor());
				if (aggregator == null) {
					aggregator = new AggrOptimizationList((IModelContainer)optimizations, opt.getMatchDescriptor());
					copyToObservable.add(aggregator);
					this.aggrCache.put(opt.getMatchDescriptor(), aggregator);
					copyToNewOpts.add(aggregator);
				}
				aggregator.addChildOptimization((AggrOptimization) opt);
			}else{
				// Only non-aggregate optimizations are indexed by match descriptor; a second one
				// with the same descriptor replaces the first entry.
				optimizationsCacheByMatchDescriptor.put(opt.getMatchDescriptor(), opt);
				copyToObservable.add(opt);
			}
		}
        optimizations.addAll(copyToObservable);
        //copy aggregators to newOptimizations too
        newOpts.addAll(copyToNewOpts);
    }
    
    /**
     * Marks the optimization enabled locally when either flag is true, since materializing implies
     * enabling in this path.
     */
    private void doEnableOptimization(Optimization optimization, boolean enabled, boolean shouldMaterialize) throws BackEndException {
        api.enableOptimization(optimization.getId(), enabled, shouldMaterialize);
        optimization.setEnabled(enabled || shouldMaterialize);
    }

    /**
     * Compares with == against the cached instance, so it depends on each OptimizationJob holding
     * the same object that optimizationsCache holds.
     */
    private List<Job> findJobsForOptimization(Optimization optimization) {
        List<Job> found = new ArrayList<Job>();
        for (Job job: jobs){
            if (job instanceof OptimizationJob && 
                            ((OptimizationJob)job).getOptimization() == optimization){
                found.add(job);
            }
        }
        return found;
    }

    /**
     * Cache lookup only; null when the id is not cached.
     */
    private Optimization getOptimization(long optimizationId) {
        return optimizationsCache.get(optimizationId);
    }
    
    private boolean hasOptimization(long optId) {
        return optimizationsCache.containsKey(optId);
    }

    /**
     * Reloads one job. If the server returns no row, the job is removed from caches and list and
     * null is returned; otherwise its schedules are reloaded too.
     */
    public Job refreshJob(final Job job) throws BackEndException {
        final AtomicBoolean jobExists = new AtomicBoolean(false);
        api.getJob(job.getId(), new JobRowProcessor() {
            
            @Override
            public void processRow(long jobId, UUID uuid, long optimizationId, String type,
                            int parallelRunsAllowed, String description, boolean deletable,
                            boolean incremental, boolean deleteOldData, String newRowCheckExp,
                            String identityExpression, boolean gatherNativeStats, String sqlScript,
                            boolean running, boolean queued, String lastExecutionStatus,
                            String lastExecutionFailureReason, int retryCounter, int retryDelay,
                            String jobName, int runTimeOut, boolean disabled, List<String> warnings) {
                job.setDescription(description);
                setSqlStatementToCopyOverSqlJob(job, sqlScript);
                updateSqlJobState(job, type, description, sqlScript);
                updateBackupJobState(job, type, description);
                updateJobState(parallelRunsAllowed, running, queued, 
                                lastExecutionStatus, lastExecutionFailureReason, retryCounter, retryDelay, 
                                jobName, runTimeOut, disabled, job, warnings);
                jobExists.set(true);
            }
        });
        if (!jobExists.get()) {
            batchRemoveJobInternal(Collections.singletonList(job));
            return null;
        }
        refreshSchedules(job.getId());
        return job;
    }

    /**
     * Reads every job row into a map first and then applies them. Cached ids that the server did
     * not return are removed; for example, cache {1,2,3} and server {2,3,4} add 4 and remove 1.
     * All schedules are then reloaded.
     */
    private synchronized void refreshJobs() throws BackEndException {
        Set<Long> activeJobs = new HashSet<Long>();
        List<Job> newJobs = new ArrayList<Job>();
        ((IModelContainer)jobs).startBatch();
        
        final Map<Long, JobRowEntity> idToJobRowEntity = new HashMap<>();
        
        try {
            api.getJobs(new JobRowProcessor() {
              
                @Override
                public void processRow(long jobId, UUID uuid, long optimizationId, String type,
                                int parallelRunsAllowed, String description, boolean deletable,
                                boolean incremental, boolean deleteOldData, String newRowCheckExp,
                                String identityExpression, boolean gatherNativeStats, String sqlScript,
                                boolean running, boolean queued, String lastExecutionStatus,
                                String lastExecutionFailureReason, int retryCounter, int retryDelay,
                                String jobName, int runTimeOut, boolean disabled, List<String> warnings) {
                    
                    idToJobRowEntity.put(jobId, new JobRowEntity(jobId, uuid, optimizationId, type,
                                    description, parallelRunsAllowed, retryCounter, retryDelay,
                                    deletable, incremental, deleteOldData, newRowCheckExp,
                                    identityExpression, gatherNativeStats, sqlScript, running, queued,
                                    lastExecutionStatus, lastExecutionFailureReason, jobName,
                                    runTimeOut, disabled, warnings));
                }
            });
            
            inputJobs(idToJobRowEntity, activeJobs, newJobs);
            
            batchAddJobInternal(newJobs);
            Set<Long> staleJobsIds = new HashSet<Long>(jobsCache.keySet());
            staleJobsIds.removeAll(activeJobs);
            List<Job> staleJobs = new ArrayList<Job>();
            // Every stale id comes from the cache's own key set, so getJob returns a non-null Job
            // for each.
            for(Long stalOptId: staleJobsIds){
                staleJobs.add(getJob(stalOptId));
            }
            batchRemoveJobInternal(staleJobs);
            refreshSchedules(null);
        } finally{
            ((IModelContainer)jobs).commitBatch(newJobs);
        }
    }

    
    /**
     * For each row, creates a Job if the id is unknown, then applies the runtime state. Every row
     * id is recorded as active for stale detection.
     */
    private void inputJobs(Map<Long, JobRowEntity> idTojobRowEntity, Set<Long> activeJobs, List<Job> newJobs) {
        
        for(Map.Entry<Long, JobRowEntity> entry: idTojobRowEntity.entrySet()){
            
            JobRowEntity j = entry.getValue();
            Job job = getJob(j.getJobId());
            boolean jobExists = job != null;
            if (!jobExists) {
                // New jobs get their type-specific fields through the constructor, so only
                // copy-over SQL needs its statement set separately.
                job = createJob(j.getJobId(), j.getUuid(), j.getOptimizationId(), j.getType(), j.getParallelRunsAllowed(), 
                                    j.getDescription(), j.isDeletable(), j.isIncremental(),
                                    j.isDeleteOldData(), j.getNewRowCheckExp(), 
                                    j.getIdentityExpression(), j.isGatherNativeStats(), 
                                    j.getSqlScript(), j.getRetryCounter(), j.getRetryDelay(), 
                                    j.getRunTimeOut(), j.isDisabled(), j.getWarnings());
                setSqlStatementToCopyOverSqlJob(job, j.getSqlScript());
                newJobs.add(job);
            }
            // Runtime state is applied to both new and existing jobs, which also sets the job name
            // before batchAddJobInternal indexes it.
            updateJobState(j.getParallelRunsAllowed(), j.isRunning(), j.isQueued(), 
                            j.getLastExecutionStatus(), j.getLastExecutionFailureReason(), 
                            j.getRetryCounter(), j.getRetryDelay(), j.getJobName(),
                            j.getRunTimeOut(), j.isDisabled(), job, j.getWarnings());
            // Existing jobs get their description and SQL from the row here, because the
            // constructor path above was skipped for them.
            if (jobExists){
                updateSqlJobState(job, j.getType(), j.getDescription(), j.getSqlScript());
                updateBackupJobState(job, j.getType(), j.getDescription());
            }
            
            activeJobs.add(j.getJobId());
        }
        
    }

    /**
     * The disabled flag is turned into the disable or enable call on the Job.
     */
    private void updateJobState(int parallelRunsAllowed, boolean running, boolean queued, String lastExecutionStatus,
                    String lastExecutionFailureReason,
                    int retryCounter, int retryDelay, String jobName, int runTimeOut, boolean disabled, final Job job, final List<String> warnings) {
        job.setJobName(jobName);
        job.setRunning(running);
        job.setQueued(queued);
        job.setLastExecutionFailureReason(lastExecutionFailureReason);
        job.setLastExecution(lastExecutionStatus);
        job.setParallelRunsAllowed(parallelRunsAllowed);
        job.setRetryCounter(retryCounter);
        job.setRetryDelay(retryDelay);
        job.setRunTimeOut(runTimeOut);
        if (disabled) {
            job.disable();
        }else{
            job.enable();
        }
        job.setWarnings(warnings);
    }

    /**
     * createJob builds a SqlJob for the "sql" type, and the cast relies on that.
     */
    private void updateSqlJobState(Job job, String type, String description,
                    String sqlScript) {
        if (type.equals("sql")) {
            job.setDescription(description);
            SqlJob sqlJob = (SqlJob)job;
            sqlJob.setSql(sqlScript);
        }
    }
    
    private void updateBackupJobState(Job job, String type, String description) {
        if ("backup".equals(type)) {
            job.setDescription(description);
        }
    }

    /**
     * Tests the Job's own stored type, ignoring case, rather than the row's type string.
     */
    private void setSqlStatementToCopyOverSqlJob(Job job, String sqlStatement) {
        if ("copyOverSQL".equalsIgnoreCase(job.getType())) {
            job.setSqlStatement(sqlStatement);
        }
    }

    /**
     * Picks the Job subclass from the type string. recopt also needs a positive optimization id;
     * for example, type "recopt" with id 0 falls through to a plain Job.
     */
    private Job createJob(long jobId, final UUID uuid, long optimizationId, String type,
                    int parallelRunsAllowed, String description, boolean deletable, boolean incremental,
                    boolean deleteOldData, String newRowCheckExp, String identityExpression,
                    boolean gatherNativeStats, String sqlScript, int retryCounter, int retryDelay,
                    int runTimeOut, boolean disabled, List<String> warnings) {
        Job job;
        if (optimizationId > 0 && type.equals("recopt")) {
            job = new OptimizationJob((IModelContainer) jobs, jobId, uuid, type, parallelRunsAllowed,
                            description, deletable, incremental, deleteOldData,
                            newRowCheckExp, identityExpression, getOptimization(optimizationId),
                            gatherNativeStats, retryCounter, retryDelay, runTimeOut, disabled, warnings);
        }else if (type.equals("stat")) {
            job = new StatisticJob((IModelContainer)jobs, jobId, uuid, parallelRunsAllowed, description,
                            deletable, retryCounter, retryDelay, runTimeOut, disabled, warnings);
        }else if (type.equals("sql")) {
            job = new SqlJob((IModelContainer)jobs, jobId, uuid, parallelRunsAllowed, description, 
                            sqlScript, deletable, retryCounter, retryDelay, runTimeOut, disabled, warnings);
        }else if (type.equals("cleanup")) {
            job = new CleanUpJob((IModelContainer) jobs, jobId, uuid, type, parallelRunsAllowed,
                            description, deletable, incremental, deleteOldData, newRowCheckExp, 
                            identityExpression, gatherNativeStats, retryCounter, retryDelay, runTimeOut,
                            disabled, warnings);
        }else if (type.equals("copyOverSourceTable")) {
            job = new CopyOverSourceTableJob((IModelContainer)jobs, jobId, uuid, type, parallelRunsAllowed,
                            description, deletable, incremental, deleteOldData, newRowCheckExp,
                            identityExpression, gatherNativeStats, retryCounter, retryDelay, runTimeOut, disabled, warnings);
        }else{
            job = new Job((IModelContainer) jobs, jobId, uuid, type, parallelRunsAllowed,
                            description, deletable, incremental, deleteOldData,
                            newRowCheckExp, identityExpression, gatherNativeStats, retryCounter, 
                            retryDelay, runTimeOut, disabled, warnings);
        }
        return job;
    }
    
    /**
     * Three queries whose rows are tagged CREATED, DROPPED and CHANGED, added in that order.
     */
    public List<DvSyncJobInfo> fetchDvSyncJobsInfo() throws BackEndException {
        List<DvSyncJobInfo> jobsInfo = new ArrayList<DvSyncJobInfo>();
        api.getDvSyncJobsCreated(rs -> createDvSyncJobInfo(rs, Job.DVSyncType.CREATED, jobsInfo));
        api.getDvSyncJobsDropped(rs -> createDvSyncJobInfo(rs, Job.DVSyncType.DROPPED, jobsInfo));
        api.getDvSyncJobsChanged(rs -> createDvSyncJobInfo(rs, Job.DVSyncType.CHANGED, jobsInfo));
        return jobsInfo;
    }
    
    public List<DvSyncScheduleInfo> fetchDvSyncSchedulesInfo() throws BackEndException {
        List<DvSyncScheduleInfo> schedulesInfo = new ArrayList<DvSyncScheduleInfo>();
        api.getDvSyncSchedulesCreated(rs -> createDvSyncScheduleInfo(rs, Job.DVSyncType.CREATED, schedulesInfo));
        api.getDvSyncSchedulesDropped(rs -> createDvSyncScheduleInfo(rs, Job.DVSyncType.DROPPED, schedulesInfo));
        api.getDvSyncSchedulesChanged(rs -> createDvSyncScheduleInfo(rs, Job.DVSyncType.CHANGED, schedulesInfo));
        return schedulesInfo;
    }

    /**
     * Adds one info object built from the current row.
     */
    private void createDvSyncJobInfo(ResultSet rs, Job.DVSyncType dvSyncType, List<DvSyncJobInfo> jobsInfo) throws SQLException {
        jobsInfo.add(new DvSyncJobInfo(rs, dvSyncType));
    }

    /**
     * Adds one schedule info object built from the current row.
     */
    private void createDvSyncScheduleInfo(ResultSet rs, Job.DVSyncType dvSyncType, List<DvSyncScheduleInfo> schedulesInfo) throws SQLException {
        schedulesInfo.add(new DvSyncScheduleInfo(rs, dvSyncType));

    }

    /**
     * Builds a detached Job for sync display. It has no server uuid, is always enabled, has no
     * warnings, has a null optimization for recopt, and is not added to the caches.
     */
    public Job createDvSyncJobFrom(DvSyncJobInfo jobInfo, IModelContainer container) throws SQLException {
        String type = jobInfo.getType();
        String description = jobInfo.getDescription();
        int parallelRunsAllowed = jobInfo.getParallelRunsAllowed();
        int retryCounter = jobInfo.getRetryCounter();
        int retryDelay = jobInfo.getRetryDelay();
        boolean deletable = jobInfo.isDeletable();
        boolean incremental = jobInfo.isIncremental();
        boolean deleteOldData = jobInfo.isDeleteOldData();
        String newRowCheckExp = jobInfo.getNewRowCheckExp();
        String identityExpression = jobInfo.getIdentityExpression();
        boolean gatherNativeStats = jobInfo.isGatherNativeStats();
        String sqlScript = jobInfo.getSqlScript();
        boolean running = jobInfo.isRunning();
        boolean queued = jobInfo.isQueued();
        String lastExecutionFailureReason = jobInfo.getLastExecutionFailureReason();
        String jobName = jobInfo.getJobName();
        String lastExecutionStatus = jobInfo.getLastExecutionStatus();
        Boolean matchDescriptorExists = jobInfo.getMatchDescriptorExists();
        int runTimeOut = jobInfo.getRunTimeOut();
        boolean disabled = false;
        List<String> warnings = Collections.emptyList();
        Job.DVSyncType dvSyncType = jobInfo.getDvSyncType();
        
        Job job;
        if(type.equals("recopt")) {
            job = new OptimizationJob(container, -1, null, type, parallelRunsAllowed, description, 
                            deletable, incremental, deleteOldData, newRowCheckExp, 
                            identityExpression, null, gatherNativeStats, retryCounter, retryDelay, 
                            runTimeOut, disabled, warnings);
        } else if (type.equals("stat")) {
            job = new StatisticJob(container, -1, null, parallelRunsAllowed, description, deletable, 
                            retryCounter, retryDelay, runTimeOut, disabled, warnings);
        } else if (type.equals("sql")) {
            job = new SqlJob(container, -1, null, parallelRunsAllowed, description, sqlScript, 
                            deletable, retryCounter, retryDelay, runTimeOut, disabled, warnings);
        } else if (type.equals("cleanup")) {
            job = new CleanUpJob(container, 1, null, type, parallelRunsAllowed, description, 
                            deletable, incremental, deleteOldData, newRowCheckExp, 
                            identityExpression, gatherNativeStats, retryCounter, retryDelay, 
                            runTimeOut, disabled, warnings);
        } else if (type.equals("copyOverSourceTable")) {
            job = new CopyOverSourceTableJob(container, -1, null, type, parallelRunsAllowed, 
                            description, deletable, incremental, deleteOldData, newRowCheckExp, 
                            identityExpression, gatherNativeStats, retryCounter, retryDelay, 
                            runTimeOut, disabled, warnings);
        } else {
            job = new Job(container, -1, null, type, parallelRunsAllowed, description, 
                            deletable, incremental, deleteOldData, newRowCheckExp, 
                            identityExpression, gatherNativeStats, retryCounter, retryDelay, 
                            runTimeOut, disabled, warnings);
        }
        job.setLastExecution(lastExecutionStatus);
        job.setDvSyncJob(true);
        job.setDvSyncType(dvSyncType);
        job.setJobName(jobName);
        job.setLastExecutionFailureReason(lastExecutionFailureReason);
        job.setParallelRunsAllowed(parallelRunsAllowed);
        job.setRetryCounter(retryCounter);
        job.setRetryDelay(retryDelay);
        job.setRunning(running);
        job.setQueued(queued);
        // Dropped jobs are always shown as having their match descriptor; the other sync types
        // take the value from the info.
        job.setMatchDescriptorExists(dvSyncType == Job.DVSyncType.DROPPED ? true : matchDescriptorExists);
        
        return job;
    }

    /**
     * Resolves the job by name from the caller's map, or else copies the cached job with that
     * name. jobName must be in one of them. The copy is stored in nameToJob, so later schedules
     * with the same name attach to the same object.
     */
    public void createDvSyncScheduleFrom(Map<String, Job> nameToJob, DvSyncScheduleInfo scheduleInfo) throws SQLException {
        long scheduleId = scheduleInfo.getScheduleId();
        UUID scheduleUuid = scheduleInfo.getScheduleUuid();
        boolean enabled = scheduleInfo.isEnabled();
        Timestamp nextFireTime = scheduleInfo.getNextFireTime();
        int performedRetries = scheduleInfo.getPerformedRetries();
        String jobName = scheduleInfo.getJobName();
        String scheduleName = scheduleInfo.getScheduleName();
        ScheduleDescription scheduleDescription = scheduleInfo.getScheduleDescription();
        Job.DVSyncType dvSyncType = scheduleInfo.getDvSyncType();
        Job job = nameToJob.get(jobName);
        if (job == null) {
            Job existingJob = jobsNamesToJobsCache.get(jobName);
            job = new Job(
                            existingJob.getContainer(),
                            existingJob.getId(),
                            existingJob.getUuid(),
                            existingJob.getType(),
                            existingJob.getParallelRunsAllowed(),
                            existingJob.getDescription(),
                            existingJob.isDeletable(),
                            existingJob.isIncremental(),
                            existingJob.isDeleteOldData(),
                            existingJob.getNewRowCheckExp(),
                            existingJob.getIdentityExpression(),
                            existingJob.isGatherNativeStats(),
                            existingJob.getRetryCounter(),
                            existingJob.getRetryDelay(),
                            existingJob.getRunTimeOut(),
                            existingJob.disabled(),
                            Collections.emptyList());
            // The copy is marked as a sync job with sync type NONE, so it stands for an unchanged
            // job that only carries schedule changes.
            job.setDvSyncType(Job.DVSyncType.NONE);
            job.setDvSyncJob(true);
            job.setJobName(jobName);
            job.setMatchDescriptorExists(true);
            nameToJob.put(jobName, job);
        }
        // A schedule already present under this name is flagged in place; otherwise a new one is
        // added with an empty queue handler and a null time zone.
        Schedule schedule = job.getSchedule(scheduleName);
        if (schedule != null) {
            schedule.setDvSyncSchedule(true);
            schedule.setDvSyncType(dvSyncType);
        }else{
            job.addSchedule(new Schedule(dvSyncType, scheduleId, scheduleUuid, job, scheduleDescription, 
                            enabled, nextFireTime, performedRetries, scheduleName, "", null));
        }
    }


    /**
     * A lighter update that touches only jobs already cached. It never adds or removes jobs, so
     * jobs created elsewhere stay missing until refreshJobs.
     */
    public synchronized void refreshJobStates() throws BackEndException {
        ((IModelContainer)jobs).startBatch();
        try{
            api.getJobs(new JobStateRowProcessor() {
                
                @Override
                public void processRow(long jobId, boolean running, boolean queued, int parallelRunsAllowed,
                                String lastExecutionStatus, String lastExecutionFailureReason, final List<String> warnings) {
                    final Job job = getJob(jobId);
                    if (job != null) {
                        job.setParallelRunsAllowed(parallelRunsAllowed);
                        job.setLastExecutionFailureReason(lastExecutionFailureReason);
                        job.setLastExecution(lastExecutionStatus);
                        job.setRunning(running);
                        job.setQueued(queued);
                        job.setWarnings(warnings);
                    }
                }
                
            });
        }finally{
            ((IModelContainer)jobs).commitBatch();
        }
    }

    /**
     * A lighter update for cached optimizations only. It changes state fields and flags but never
     * adds or removes optimizations.
     */
    public synchronized void refreshOptimizationStates() throws BackEndException {
        ((IModelContainer)optimizations).startBatch();
        try{
            api.getOptimizations(new OptimizationsStateRowProcessor() {
                
                @Override
                public void processRow(long optId, long matTabelsCount, boolean enabled, Timestamp lastUsed, Optimization.State sourceState, 
                		Optimization.State dwhState, Optimization.State lastReplicationState, Optimization.State nextSelectState, Optimization.State nextReplicationState, 
                		String lastReplicationStateComment,String sourceStateComment, String dwhStateComment, 
                		Date lastReplication, boolean running, 
                		String allowIndexCreationByType,
                        String allowIndexCreationByStatus, boolean newIndexes) {
                    Optimization opt = getOptimization(optId);
                    if (opt != null) {
                        opt.setLastUsed(lastUsed);
                        opt.setSourceState(sourceState);
                        opt.setDwhState(dwhState);
                        opt.setLastReplicationState(lastReplicationState);
                        opt.setNextSelectState(nextSelectState);
                        opt.setNextReplicationState(nextReplicationState);
                        opt.setSourceStateComment(sourceStateComment);
                        opt.setLastReplicationStateComment(lastReplicationStateComment);
                        opt.setDwhStateComment(dwhStateComment);
                        opt.setLastReplication(lastReplication);
                        opt.setRunning(running);
                        opt.setAllowIndexCreationByStatus(Optimization.IndexCreationByStatus.valueOf(allowIndexCreationByStatus));
                        opt.setAllowIndexCreationByType(Optimization.IndexCreationByType.valueOf(allowIndexCreationByType));
                        opt.setNewIndexes(newIndexes);
                        // While running, a single materialized table means "not yet materialized",
                        // and more than one means "materialized". For example, running with 1
                        // gives false and running with 3 gives true; when not running, 1 gives
                        // true and 0 gives false.
                        if (running && matTabelsCount > 0) {
							if (matTabelsCount == 1) {
								opt.setMaterialized(false);
							}else{
								opt.setMaterialized(true);
							}
                        }else{
                        	opt.setMaterialized(matTabelsCount > 0);
                        }
                    }
                }
            });
        }finally{
            ((IModelContainer)optimizations).commitBatch();
        }
    }

    /**
     * Creates new optimizations, updates known ones, recomputes every priority, adds new ones to
     * the model, removes ids the server no longer returns, and then loads aggregate symbols. All
     * of this runs inside one batch on the optimization list.
     */
    private synchronized void refreshOptimizations() throws BackEndException {
    	final List<Long> currentFrequency = new ArrayList<Long>(); 
        Set<Long> activeOptimizations = new HashSet<Long>();
        List<Optimization> newOptimizations = new ArrayList<Optimization>();
        ((IModelContainer)optimizations).startBatch();
        try{
            api.getOptimizations(new OptimizationsRowProcessor() {
                
                @Override
                public void processRow(long optId, UUID optUuid, String matchDescriptor, Optimization.MaterializationType matType,
                                String matTablePrefix, long matTabelsCount, long freq, boolean enabled,
                                Timestamp lastUsed, Optimization.State sourceState, Optimization.State dwhState,
                                Optimization.State lastReplicationState, Optimization.State nextSelectState, Optimization.State nextReplicationState,
                                String lastReplicationStateComment, String sourceStateComment, 
                                String dwhStateComment, Date lastReplication, boolean running, 
                                String allowIndexCreationByType,
                                String allowIndexCreationByStatus, boolean newIndexes) {
                    final Optimization opt;
                    // The materialization type decides the class only at creation. For known
                    // optimizations, the descriptor, prefix and visibility are not re-read.
                    if (!hasOptimization(optId)) {
                    	if (matType == Optimization.MaterializationType.MAT_AGGR) {
                    		 opt = new AggrOptimization((IModelContainer)optimizations, optId, optUuid, matchDescriptor, 
                                     freq, enabled, matTablePrefix, visibility.isVisible(optId), 
                                     sourceState, dwhState, lastReplicationState, 
                                     nextSelectState, nextReplicationState, 
                                     lastUsed, lastReplication, lastReplicationStateComment, sourceStateComment, dwhStateComment);
						}else{
							opt = new Optimization((IModelContainer) optimizations, optId, optUuid,
									matType, matchDescriptor, freq, enabled, matTablePrefix, visibility.isVisible(optId),
									sourceState, dwhState, lastReplicationState,
									nextSelectState, nextReplicationState, 
									lastUsed, lastReplication,lastReplicationStateComment, sourceStateComment, dwhStateComment);
						}
                        newOptimizations.add(opt);
                    }else{
                        opt = getOptimization(optId);
                        opt.setDwhState(dwhState);
                        opt.setEnabled(enabled);
                        opt.setFreq(freq);
                        opt.setLastReplicationState(lastReplicationState);
                        opt.setLastReplication(lastReplication);
                        opt.setLastUsed(lastUsed);
                        opt.setNextReplicationState(nextReplicationState);
                        opt.setNextSelectState(nextSelectState);
                        opt.setSourceState(sourceState);
                        opt.setSourceStateComment(sourceStateComment);
                        opt.setLastReplicationStateComment(lastReplicationStateComment);
                        opt.setDwhStateComment(dwhStateComment);
                    }
                    opt.setRunning(running);
                    opt.setAllowIndexCreationByStatus(Optimization.IndexCreationByStatus.valueOf(allowIndexCreationByStatus));
                    opt.setAllowIndexCreationByType(Optimization.IndexCreationByType.valueOf(allowIndexCreationByType));
                    opt.setNewIndexes(newIndexes);
                    //if optimization is running now then set materialized to true only if matTabelsCount is more than 1
                    //this way we cover both case when optimization wasn't materialized and when it was and refresh is done (replication starts again)
                    if (running && matTabelsCount > 0) {
						if (matTabelsCount == 1) {
							opt.setMaterialized(false);
						}else{
							opt.setMaterialized(true);
						}
                    }else{
                    	opt.setMaterialized(matTabelsCount > 0);
                    }
                    // The frequency of every row, new or existing, is fed into the priority
                    // analyzer.
                    currentFrequency.add(freq);
                    activeOptimizations.add(optId);
                }

            });
            
            // The analyzer sees all current frequencies before any priority is set. New
            // optimizations are not in the cache yet, so they get their priority in the second
            // loop.
            priorityAnalyzer.update(currentFrequency);
            
            for (Optimization optimization : optimizationsCache.values()) {
				optimization.setPriority(priorityAnalyzer.getPriority(optimization.getFreq()));
			}
            
            for (Optimization optimization : newOptimizations) {
				optimization.setPriority(priorityAnalyzer.getPriority(optimization.getFreq()));
			}
            
            // New optimizations are added before stale ids are computed. Their ids are in
            // activeOptimizations, so they are never treated as stale.
            batchAddOptimizationsInternal(newOptimizations);
            Set<Long> staleOptimizationIds = new HashSet<Long>(optimizationsCache.keySet());
            staleOptimizationIds.removeAll(activeOptimizations);
            List<Optimization> staleOptimizations = new ArrayList<Optimization>();
            for(Long stalOptId: staleOptimizationIds){
                staleOptimizations.add(getOptimization(stalOptId));
            }
            batchRemoveOptimizationInternal(staleOptimizations);
            // Runs after the add, so newly created AggrOptimizations are in the cache when their
            // symbols are applied.
            fetchAggrInfo();
        }finally{
            ((IModelContainer)optimizations).commitBatch(newOptimizations);
        }
    }

    /**
     * Groups symbol rows by optimization id into AGGR functions and GROUP_BY columns; rows of any
     * other type are ignored. LinkedHashSet keeps row order and drops repeated symbols. Every id
     * with such symbols must be an AggrOptimization for the cast to work.
     */
    private void fetchAggrInfo() throws BackEndException {
		final Map<Long, Set<String>> groupBy = new HashMap<Long, Set<String>>();
		final Map<Long, Set<String>> functions = new HashMap<Long, Set<String>>();
    	api.getRecOptSymbols(new RecOptSymbolsRowProcessor() {

			@Override
			public void processRow(long optimizationId, String symbol, String type) {
				if ("AGGR".equalsIgnoreCase(type)) {
					if (!functions.containsKey(optimizationId)) {
						functions.put(optimizationId, new LinkedHashSet<String>());
					}
					Set<String> set = functions.get(optimizationId);
					set.add(symbol);
				}else if ("GROUP_BY".equalsIgnoreCase(type)) {
					if (!groupBy.containsKey(optimizationId)) {
						groupBy.put(optimizationId, new LinkedHashSet<String>());
					}
					Set<String> set = groupBy.get(optimizationId);
					set.add(symbol);
				}
			}
		});
    	for (Map.Entry <Long, Set<String>> entry: groupBy.entrySet()){
    		AggrOptimization optimization = (AggrOptimization) getOptimization(entry.getKey());
    		if (optimization != null) {
				optimization.setGroupByColumn(entry.getValue());
			}
    	}
    	for (Map.Entry <Long, Set<String>> entry: functions.entrySet()){
    		AggrOptimization optimization = (AggrOptimization) getOptimization(entry.getKey());
    		if (optimization != null) {
				optimization.setFunction(entry.getValue());
			}
    	}
	}

	/**
	 * A null jobId reloads schedules for every cached job; otherwise only for that job. Each job's
	 * seen schedule ids are collected, and any local schedule whose id was not returned is
	 * removed.
	 */
	private synchronized void refreshSchedules(Long jobId) throws BackEndException {
        Map<Job, Set<Long>> newScheduleIds = new HashMap<Job, Set<Long>>();
        
        if (jobId == null) {
            for (Job job: jobsCache.values()){
                newScheduleIds.put(job, new HashSet<Long>());
            }
        }else{
            newScheduleIds.put(getJob(jobId), new HashSet<Long>());
        }

        ScheduleRowProcessor rowProcessor = new ScheduleRowProcessor() {

            @Override
            public void processRow(long scheduleId, UUID scheduleUuid, long jobId, String type, long interval,
                            long startDelay, String cronExpression, boolean enabled, Timestamp nextFireTime,
                            int performedRetries, String chainString, String scheduleName, String queueHandler, String cronTimeZone) {
                Job job = getJob(jobId);
                if (job != null) {
                    // In the all-jobs case every cached job is a key, and in the single-job case
                    // the query returns only that job's rows, so the set is always found.
                    newScheduleIds.get(job).add(scheduleId);
                    ChainItem chain = null;
                    // The chain is parsed only when the row carries one; otherwise the description
                    // has a null chain.
                    if (chainString != null) {
                        chain = ChainItem.parseChainString(chainString);
                    }
                    ScheduleDescription scheduleDescription = new ScheduleDescription(type, 
                                        interval, startDelay, cronExpression, chain);
                    // Existing schedules are updated in place, so objects already held elsewhere
                    // stay valid.
                    if (!job.hasSchedule(scheduleId)) {
                        final Schedule schedule = new Schedule(scheduleId, scheduleUuid, job, 
                                scheduleDescription, enabled, nextFireTime, performedRetries, 
                                scheduleName, queueHandler, cronTimeZone);
                        job.addSchedule(schedule);
                    }else{
                        Schedule schedule = job.getSchedule(scheduleId);
                        if (schedule != null) {
                            schedule.setDescription(scheduleDescription);
                            schedule.setNextRun(nextFireTime);
                            schedule.setEnabled(enabled);
                            schedule.setPerformedRetries(performedRetries);
                            schedule.setQueueHandler(queueHandler);
                            schedule.setCronTimeZone(cronTimeZone);
                        }
                    }
                }
            }
        };
        if (jobId == null) {
            api.getSchedules(rowProcessor);
        }else{
            api.getSchedules(jobId.longValue(), rowProcessor);
        }

        for (Map.Entry<Job, Set<Long>> entry: newScheduleIds.entrySet()){
            Job job = entry.getKey();
            Set<Long> actualJobSchedules = entry.getValue();
            // Iterates over a copy because removeSchedule changes the job's own schedule list.
            for (Iterator<Schedule> iterator = new ArrayList<Schedule>(job.getSchedule()).iterator(); iterator.hasNext();) {
                Schedule schedule = iterator.next();
                if (!actualJobSchedules.contains(schedule.getId())){
                    job.removeSchedule(schedule);
                }
            }
        }

    }

    /**
     * Reloads one schedule in place. If the server has no row, the schedule is detached from its
     * job and null is returned.
     */
    public Schedule refreshSchedule(Schedule schedule) throws BackEndException {
        final AtomicBoolean scheduleExists = new AtomicBoolean(false);
        api.getSchedule(schedule.getId(), new ScheduleRowProcessor() {
            
            @Override
            public void processRow(long scheduleId, UUID scheduleUuid, long jobId, String type, long interval, long startDelay,
                            String cronExpression, boolean enabled, Timestamp nextFireTime, int performedRetries, String chainString, String scheduleName, String queueHandler, String cronTimeZone) {
                ChainItem chain = null;
                if (chainString != null) {
                    chain = ChainItem.parseChainString(chainString);
                }
                schedule.setDescription(new ScheduleDescription(type, interval, startDelay, cronExpression, chain));
                schedule.setNextRun(nextFireTime);
                schedule.setEnabled(enabled);
                schedule.setPerformedRetries(performedRetries);
                schedule.setQueueHandler(queueHandler);
                schedule.setCronTimeZone(cronTimeZone);
                scheduleExists.set(true);
            }
        });
        if (!scheduleExists.get()){
            schedule.getJob().removeSchedule(schedule);
            return null;
        }
        return schedule;
    }

    /**
     * Removes each job from both caches by id and by current name, then removes them all from the
     * observable list in one call.
     */
    public synchronized void batchRemoveJobInternal(List<Job> oldJobs) {
        for (Job job: oldJobs){
            jobsCache.remove(job.getId());
            jobsNamesToJobsCache.remove(job.getJobName());
        }
        jobs.removeAll(oldJobs);
    }
    
    /**
     * An aggregate list is removed from the model and from aggrCache only when its last child has
     * gone; non-aggregates leave the match-descriptor map as well.
     */
    private synchronized void batchRemoveOptimizationInternal(List<Optimization> oldOpts) {
    	optimizations.removeAll(oldOpts);
    	List<Optimization> removeFromObservable = new ArrayList<Optimization>();
    	for (Optimization opt: oldOpts) {
			optimizationsCache.remove(opt.getId());
			if (opt instanceof AggrOptimization) {
				AggrOptimizationList aggregator = this.aggrCache.get(opt.getMatchDescriptor());
				if (aggregator != null) {
					aggregator.removeChildOptimization((AggrOptimization)opt);
					if (aggregator.getAggrOptimizations().isEmpty()) {
						removeFromObservable.add(aggregator);
						this.aggrCache.remove(opt.getMatchDescriptor());
					}
				}
			}else{
				optimizationsCacheByMatchDescriptor.remove(opt.getMatchDescriptor());
			}
		}
        optimizations.removeAll(removeFromObservable);
    }

    /**
     * Linear scan over all cached jobs' schedules; returns null when the id is not found.
     */
    public synchronized Schedule findSchedule(long scheduleId) {
        for (Job job: jobsCache.values()){
            for (Schedule schedule: job.getSchedule()){
                if (schedule.getId() == scheduleId) {
                    return schedule;
                }
            }
        }
        return null;
    }
    
    /**
     * Flattens all cached jobs' schedules and returns the first one with an equal uuid, or null.
     */
    public synchronized Schedule findSchedule(final UUID scheduleUuid) {
        return jobsCache.values().stream().flatMap(job -> job.getSchedule().stream())
                .filter(schedule -> schedule.getUuid().equals(scheduleUuid)).findFirst().orElse(null);
    }

    /**
     * Delegated to CreationParamsManager, which shares this service's JobsApi.
     */
    public void setOptDiststyle(Optimization opt, RedshitDistStyle distStyle) throws BackEndException {
        creationParamManager.setOptDiststyle(opt, distStyle);
    }

    /**
     * Delegated read through CreationParamsManager; no local cache is kept.
     */
    public RedshitDistStyle getOptDiststyle(Optimization opt) throws BackEndException {
        return creationParamManager.getOptDiststyle(opt);
    }

    /**
     * Reads one named job property straight from the server.
     */
    public String getJobProperty(long jobId, String property) throws BackEndException {
        return api.getJobProperty(jobId, property);
    }
    
    /**
     * Writes one named job property; the Job model is not updated.
     */
    public void setJobProperty(long id, String property, String value) throws BackEndException {
        api.setJobProperty(id, property, value);
        
    }
    
    /**
     * Loads the model once if needed, then returns the live concurrent map rather than a copy.
     */
    public Map<String, Optimization> getOptimizationsCacheByMatchDescriptor() throws BackEndException {
        if (!this.initialized) {
            refresh();
        }
        return optimizationsCacheByMatchDescriptor;
    }
    
    /**
     * Clears the map and refills it with new objects built from the rows, aggregate ones included.
     * These objects are separate from optimizationsCache, and readers can see a partly filled map
     * while this runs.
     */
    public synchronized Map<String, Optimization> refreshOptimizationStatesByMatchDescriptor() throws BackEndException {
        optimizationsCacheByMatchDescriptor.clear();
        api.getOptimizations(new OptimizationsRowProcessor() {
            
            @Override
            public void processRow(long optId, UUID uuid, String matchDescriptor, Optimization.MaterializationType matType,
                            String matTablePrefix, long matTabelsCount, long freq, boolean enabled,
                            Timestamp lastUsed, Optimization.State sourceState, Optimization.State dwhState,
                            Optimization.State lastReplicationState, Optimization.State nextSelectState, Optimization.State nextReplicationState,
                            String lastReplicationStateComment, String sourceStateComment, String dwhStateComment,
                            Date lastReplication, boolean running, String allowIndexCreationByType,
                            String allowIndexCreationByStatus, boolean newIndexes) {
                final Optimization opt;
                if (matType == Optimization.MaterializationType.MAT_AGGR) {
                    opt = new AggrOptimization((IModelContainer)optimizations, optId, uuid, matchDescriptor, 
                        freq, enabled, matTablePrefix, visibility.isVisible(optId), 
                        sourceState, dwhState, lastReplicationState, 
                        nextSelectState, nextReplicationState, 
                        lastUsed, lastReplication, lastReplicationStateComment, sourceStateComment, dwhStateComment);
                }else{
                    opt = new Optimization((IModelContainer) optimizations, optId, uuid,
                        matType, matchDescriptor, freq, enabled, matTablePrefix, visibility.isVisible(optId),
                        sourceState, dwhState, lastReplicationState,
                        nextSelectState, nextReplicationState, 
                        lastUsed, lastReplication, lastReplicationStateComment, sourceStateComment, dwhStateComment);
                }
                opt.setRunning(running);
                opt.setAllowIndexCreationByStatus(Optimization.IndexCreationByStatus.valueOf(allowIndexCreationByStatus));
                opt.setAllowIndexCreationByType(Optimization.IndexCreationByType.valueOf(allowIndexCreationByType));
                opt.setNewIndexes(newIndexes);
                if (running && matTabelsCount > 0) {
                    if (matTabelsCount == 1) {
                        opt.setMaterialized(false);
                    }else{
                        opt.setMaterialized(true);
                    }
                }else{
                    opt.setMaterialized(matTabelsCount > 0);
                }
                // Rows that share a match descriptor overwrite one another, so the last row wins.
                optimizationsCacheByMatchDescriptor.put(matchDescriptor, opt);
            }
        });
        
        return optimizationsCacheByMatchDescriptor;
    }
    
    /**
     * Triggers the one-time full load and nothing more; later calls do nothing.
     */
    public void initOptimizationsCacheByMatchDescriptor() throws BackEndException {
        if (!this.initialized) {
            refresh();
        }
    }

    /**
     * Entries are removed by value from the list the server returned, so only the three named
     * handlers are dropped.
     */
    public List<String> getQueueHandlersForCustomJobs() throws BackEndException {
        List<String> handlers = api.getQueueHandlersList();
        handlers.remove(SYSTEM_QUEUE_HANDLER);
        handlers.remove(SERVICE_QUEUE_HANDLER);
        handlers.remove(TOTAL_QUEUE_HANDLER);
        return handlers;
    }

    /**
     * Passes through to the API; the LinkedHashMap keeps the order in which the entries were
     * inserted.
     */
    public LinkedHashMap<String, String> getTimeZones() throws BackEndException {
        return api.getTimeZones();
    }

}
