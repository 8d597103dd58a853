/*
 * Wraps the admin backend's job, schedule, notification, optimization and sync operations as typed
 * Java methods over the DataSource given to the SysAdminApi base. Reads go through query(...).
 * Rows are either mapped into a returned list by an IRowMapper or handed one by one to a
 * caller-supplied IRowProcessor. Writes go through call(...), which names a stored procedure and
 * binds named IN values with their JDBC types. For function() calls it also declares one OUT
 * value, and the method casts the result to its return type. The class has no fields of its own,
 * so its methods do not depend on each other's call order.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.CreationParam;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowMapper;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

public class JobsApi extends SysAdminApi {

	public JobsApi(DataSource ds) {
		super(ds);
	}

	/**
	 * Returns the recommended indexes of one optimization, matching recOptID through a bound
	 * BIGINT and turning each row into a RecommendedIndex with RecIndexRowMapper.
	 */
	public List<RecommendedIndex> getRecommendedIndexes(Long optId) throws BackEndException {
		return query("SELECT * FROM SYSADMIN.RecommendedIndexes where recOptID = ?") //$NON-NLS-1$
				.in(optId, Types.BIGINT)
				.query(new RecIndexRowMapper());
	}
	
	/**
	 * Creates a schedule for jobId through the createSchedule procedure and returns the BIGINT OUT
	 * value id. The cast means that value has to come back as a Long. The quoted strings,
	 * including intervl, name the procedure's parameters and need not match the Java names.
	 */
	public Long createSchedule(Long jobId, String type, Long intervl, Long startDelay, String cronExpression,
	                           Boolean enabled, String chainString, String queueHandler, String timezone) throws BackEndException {

    	return (Long) call("createSchedule")   //$NON-NLS-1$
    			.in("jobId", Types.BIGINT, jobId)  //$NON-NLS-1$
    			.in("type", Types.VARCHAR, type)  //$NON-NLS-1$
    			.in("intervl", Types.BIGINT, intervl)  //$NON-NLS-1$
    			.in("startDelay", Types.BIGINT, startDelay)  //$NON-NLS-1$
    			.in("cronExpression", Types.VARCHAR, cronExpression)  //$NON-NLS-1$
    			.in("enabled", Types.BOOLEAN, enabled)  //$NON-NLS-1$
                .in("chainString", Types.VARCHAR, chainString)  //$NON-NLS-1$
                .in("queueHandler", Types.VARCHAR, queueHandler)  //$NON-NLS-1$
                .in("timezone", Types.VARCHAR, timezone)  //$NON-NLS-1$
    			.out("id", Types.BIGINT)  //$NON-NLS-1$
    			.function();
	}

    /**
     * creates SQL job
     * @param script script code
     * @return new job id
     */
    public Long createSQLJob(String script, String description, int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeOut) throws BackEndException {
        // The Java runTimeOut is bound under the name runtimeOut, and the new job id is read from
        // the OUT value jobid rather than id as in the other create calls.
        return (Long) call("createSQLJob")   //$NON-NLS-1$
                .in("script", Types.VARCHAR, script)
                .in("description", Types.VARCHAR, description)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("jobid", Types.BIGINT)
                .function();
    }

	/**
	 * Switches a job on or off through enableSchedulerJob, where the job id travels under the
	 * parameter name id; nothing is returned.
	 */
	public void enableJob(Long jobId, Boolean enabled) throws BackEndException {
    	call("enableSchedulerJob")   //$NON-NLS-1$
    			.in("id", Types.BIGINT, jobId)  //$NON-NLS-1$
    			.in("enabled", Types.BOOLEAN, enabled)  //$NON-NLS-1$
    			.voidCall();
	}

    /**
     * Takes the same nine settings as createSchedule but keyed by an existing schedule id, and
     * runs as a void call with no OUT value.
     */
    public void updateSchedule(Long id, String type, Long intervl, Long startDelay, String cronExpression,
                               Boolean enabled, String chainString, String queueHandler, String timezone) throws BackEndException {
        call("updateSchedule")   //$NON-NLS-1$
                .in("id", Types.BIGINT, id)  //$NON-NLS-1$
                .in("type", Types.VARCHAR, type)  //$NON-NLS-1$
                .in("intervl", Types.BIGINT, intervl)  //$NON-NLS-1$
                .in("startDelay", Types.BIGINT, startDelay)  //$NON-NLS-1$
                .in("cronExpression", Types.VARCHAR, cronExpression)  //$NON-NLS-1$
                .in("enabled", Types.BOOLEAN, enabled)  //$NON-NLS-1$
                .in("chainString", Types.VARCHAR, chainString)  //$NON-NLS-1$
                .in("queueHandler", Types.VARCHAR, queueHandler)  //$NON-NLS-1$
                .in("timezone", Types.VARCHAR, timezone)  //$NON-NLS-1$
                .voidCall();
    }

    /**
     * Two-argument form of createOptimizationJob that passes only recOptId and gatherNativeStats
     * to the procedure, unlike the six-argument overload below.
     */
    @Deprecated
	public Long createOptimizationJob(Long recOptId, Boolean gatherNativeStats) throws BackEndException {
		return (Long) call("createOptimizationJob")   //$NON-NLS-1$
				.in("recOptId", Types.BIGINT, recOptId)  //$NON-NLS-1$
				.in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)  //$NON-NLS-1$
				.out("id", Types.BIGINT)  //$NON-NLS-1$
				.function();
	}

	/**
	 * Creates a job for optimization recOptId with its run limits. The int limits are bound as
	 * INTEGER, and the new id is read from the OUT value id.
	 */
	public Long createOptimizationJob(Long recOptId, int parallelRunsAllowed, Boolean gatherNativeStats, int retryCounter, int retryDelay, int runTimeOut) throws BackEndException {
        return (Long) call("createOptimizationJob")   //$NON-NLS-1$
				.in("recOptId", Types.BIGINT, recOptId)  //$NON-NLS-1$
				.in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)  //$NON-NLS-1$
				.in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed) //$NON-NLS-1$
                .in("retryCounter", Types.INTEGER, retryCounter) //$NON-NLS-1$
                .in("retryDelay", Types.INTEGER, retryDelay) //$NON-NLS-1$
                .in("runtimeOut", Types.INTEGER, runTimeOut) //$NON-NLS-1$
				.out("id", Types.BIGINT)  //$NON-NLS-1$
				.function();
    }

    /**
     * Sends the same settings as createOptimizationJob, keyed by an existing jobId, to
     * changeOptimizationJob and returns the id from its OUT value.
     */
    public Long changeOptimizationJob(Long jobId, int parallelRunsAllowed, Boolean gatherNativeStats, int retryCounter, int retryDelay, int runTimeOut) throws BackEndException {
        return (Long) call("changeOptimizationJob")   //$NON-NLS-1$
				.in("jobId", Types.BIGINT, jobId)  //$NON-NLS-1$
				.in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)  //$NON-NLS-1$
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed) //$NON-NLS-1$
                .in("retryCounter", Types.INTEGER, retryCounter)//$NON-NLS-1$
				.in("retryDelay", Types.INTEGER, retryDelay) //$NON-NLS-1$
				.in("runtimeOut", Types.INTEGER, runTimeOut) //$NON-NLS-1$
				.out("id", Types.BIGINT)  //$NON-NLS-1$
				.function();
	}

	/**
	 * @param recipients Recipients of notifications. Example: user.one@mail.example,user.two@mail.example
	 * @param jobStatuses Example: FINISHED_OK,FINISHED_ERROR
	 */
	public Long enableJobEmailNotification(String jobIds, String recipients, String jobStatuses, 
			String subjectTemplate, String messageTemplate) throws BackEndException {
		// recipients and jobStatuses each go to the procedure as a single VARCHAR, so several
		// values are joined with commas inside that string, as the examples above show.
		return (Long) call("enableJobEmailNotification") // $NON-NLS-1$
				.in("jobIds", Types.VARCHAR, jobIds)
				.in("jobStatuses", Types.VARCHAR, jobStatuses)
				.in("recipients", Types.VARCHAR, recipients)
				.in("subjectTemplate", Types.VARCHAR, subjectTemplate)
				.in("messageTemplate", Types.VARCHAR, messageTemplate)
				.out("id", Types.BIGINT) // $NON-NLS-1$
				.function();
	}

	/**
	 * Turns email notification off for the jobs in jobIds and returns the procedure's id OUT
	 * value.
	 */
	public Long disableJobEmailNotification(String jobIds) throws BackEndException {
		return (Long) call("disableJobEmailNotification") // $NON-NLS-1$
				.in("jobIds", Types.VARCHAR, jobIds)
				.out("id", Types.BIGINT) // $NON-NLS-1$
				.function();
	}

	/**
	 * Registers a Slack webhook notification for the given jobs and statuses. excludedJobs is
	 * passed as text, and isFormattedSlackMessage is passed as a BOOLEAN.
	 */
	public Long enableJobSlackNotification(String jobIds, String jobStatuses,
                                           String webHookURL, String message,
                                           String excludedJobs, boolean isFormattedSlackMessage) throws BackEndException {
		return (Long) call("enableJobSlackNotification") // $NON-NLS-1$
				.in("jobIds", Types.VARCHAR, jobIds)
				.in("jobStatuses", Types.VARCHAR, jobStatuses)
				.in("webHookURL", Types.VARCHAR, webHookURL)
				.in("message", Types.VARCHAR, message)
                .in("excludedJobs", Types.VARCHAR, excludedJobs)
                .in("isFormattedSlackMessage", Types.BOOLEAN, isFormattedSlackMessage)
				.out("id", Types.BIGINT) // $NON-NLS-1$
				.function();
	}

	/**
	 * Turns Slack notification off for the jobs in jobIds and returns the id OUT value.
	 */
	public Long disableJobSlackNotification(String jobIds) throws BackEndException {
		return (Long) call("disableJobSlackNotification") // $NON-NLS-1$
				.in("jobIds", Types.VARCHAR, jobIds)
				.out("id", Types.BIGINT) // $NON-NLS-1$
				.function();
	}

	/**
	 * Hands to rowProcessor the email notification rows that are either global or belong to one
	 * job.
	 */
	public void getJobEmailNotifications(long jobId, boolean globalNotification, IRowProcessor rowProcessor) throws  BackEndException {
		// The WHERE clause is built as text, not bound. With globalNotification true it reads
		// WHERE globalNotification=true and jobId is ignored; otherwise jobId 42 gives WHERE
		// jobId=42. Since jobId is a long, only digits and a sign can enter the text.
		query(String.format("SELECT * FROM SYSADMIN.JobEmailNotifications WHERE %s", 
				globalNotification?"globalNotification=true":"jobId="+jobId)).
			query(rowProcessor);
	}

	/**
	 * Same selection as getJobEmailNotifications, over the Slack notification table.
	 */
	public void getJobSlackNotifications(long jobId, boolean globalNotification, IRowProcessor rowProcessor) throws  BackEndException {
		query(String.format("SELECT * FROM SYSADMIN.JobSlackNotifications WHERE %s",
				globalNotification?"globalNotification=true":"jobId="+jobId)).
			query(rowProcessor);
	}
	
	/**
	 * The processor's own processRow reads only recOptId, symbol and type from each row.
	 */
	public void getRecOptSymbols(RecOptSymbolsRowProcessor rowProcessor) throws BackEndException {
		query("SELECT recOptId, symbol, type, aggrFunction FROM SYSADMIN.RecOptSymbols").query(rowProcessor);
	}
	
	public void getJobs(IRowProcessor rowProcessor) throws BackEndException {
			query("SELECT * FROM SYSADMIN.ScheduleJobs").query(rowProcessor); //$NON-NLS-1$
	} 
	
	/**
	 * Streams the ScheduleJobs rows whose id equals jobId, bound as BIGINT.
	 */
	public void getJob(long jobId, IRowProcessor rowProcessor) throws BackEndException {
		query("SELECT * FROM SYSADMIN.ScheduleJobs WHERE id = ?")  //$NON-NLS-1$
		.in(jobId, Types.BIGINT)
		.query(rowProcessor); 
	}

	
	public void getSchedules(ScheduleRowProcessor rowProcessor) throws BackEndException {
		query("SELECT * FROM SYSADMIN.Schedules").query(rowProcessor);  //$NON-NLS-1$
	}
	
	/**
	 * Narrows the schedules to those of one job through a bound jobId.
	 */
	public void getSchedules(long jobId, ScheduleRowProcessor rowProcessor) throws BackEndException {
		query("SELECT * FROM SYSADMIN.Schedules WHERE jobId = ?") //$NON-NLS-1$
		.in(jobId, Types.BIGINT)
		.query(rowProcessor); 
	}
	
	/**
	 * Selects schedules by their own id rather than by jobId.
	 */
	public void getSchedule(long scheduleId, ScheduleRowProcessor rowProcessor) throws BackEndException {
		query("SELECT * FROM SYSADMIN.Schedules WHERE id = ?") //$NON-NLS-1$
				.in(scheduleId, Types.BIGINT)
				.query(rowProcessor);
	}

	
	/**
	 * Returns every recommended optimization plus three derived columns. LEFT JOINs keep
	 * optimizations that have no match. Running is true when some ScheduleJobs row with groupId
	 * equal to the optimization ID is running or in the queue; groupId 0 or below never counts.
	 * matTablesCount counts MaterializedTable rows and is NULL when there are none. newIndexes is
	 * true when any RecommendedIndexes row has status NEW, otherwise NULL. These are the extra
	 * columns OptimizationsRowProcessor reads.
	 */
	public void getOptimizations(IRowProcessor rowProcessor) throws BackEndException {
			query("SELECT O.*, M.matTablesCount, R.RunningOpt IS NOT NULL as Running , I.newIndexes = true as newIndexes"
					+ " FROM  SYSADMIN.RecommendedOptimizations O "
					+ "LEFT JOIN table(SELECT distinct(groupId) as RunningOpt FROM SYSADMIN.ScheduleJobs where groupId>0 AND (running = true OR inQueue = true)) R "
					+ "ON R.RunningOpt =O.ID "
					+ "LEFT JOIN table(SELECT recOptID, count(recOptId) as matTablesCount FROM SYSADMIN.MaterializedTable GROUP BY recOptID) M "
					+ "ON O.ID=M.recOptId "
					+ "LEFT JOIN table(SELECT DISTINCT recOptId, true as newIndexes FROM SYSADMIN.RecommendedIndexes WHERE status='NEW') I "
					+ "ON O.ID=I.recOptId").
			query(rowProcessor); 
	}
	
	/**
	 * Asks the stopJob procedure to stop job id; no value is returned.
	 */
	public void stopJob(long id) throws BackEndException {
		call("stopJob")   //$NON-NLS-1$
	        	.in("id", Types.BIGINT, id)
	        	.voidCall();
	}
		
	
	/**
	 * Returns the creation parameters of one optimization, matched on recOptID and mapped by
	 * CreationParamRowMapper.
	 */
	public List<CreationParam> getCreationParams(long optId) throws BackEndException {
		return query("SELECT * FROM SYSADMIN.CreationParams WHERE recOptID = ?")  //$NON-NLS-1$
				.in(optId, Types.BIGINT)
				.query(new CreationParamRowMapper());
	}

	/**
	 * Reads one named property of a job from the VARCHAR OUT value propertyValue; the cast returns
	 * it as a String.
	 */
	public String getJobProperty(long jobId, String propertyName) throws BackEndException {
		return (String)call("getJobProperty") //$NON-NLS-1$
							.in("jobid", Types.BIGINT, jobId)
							.in("propertyName", Types.VARCHAR, propertyName)
							.out("propertyValue", Types.VARCHAR)
							.function();
	}
	
	/**
	 * Stores propertyValue under propertyName for job id; as in getJobProperty, the procedure
	 * calls the job id parameter jobid.
	 */
	public void setJobProperty(long id, String propertyName, String propertyValue) throws BackEndException {
		call("setJobProperty") //$NON-NLS-1$
			.in("jobid", Types.BIGINT, id)
			.in("propertyName", Types.VARCHAR, propertyName)
			.in("propertyValue", Types.VARCHAR, propertyValue)
			.voidCall();
	}

	/**
	 * Unlike the disabled list, these rows also carry match_descriptor_exists, so a processor that
	 * reads that column only fits this query.
	 */
	public void getDvSyncRecoptsEnabled(IRowProcessor rowProcessor) throws BackEndException {
		query("SELECT name,type, remote_id, match_descriptor_exists FROM sync_dv.recopts_enabled").
		query(rowProcessor);
	}

    public void getDvSyncRecoptsDisabled(IRowProcessor rowProcessor) throws BackEndException {
        query("SELECT name,type, remote_id FROM sync_dv.recopts_disabled").
                query(rowProcessor);
    }

    /**
     * Splices the arguments into the EXEC text. dryRun becomes the literal true or false, and
     * JDBCUtils.toSqlStringArray renders the chosen optimizations. The mapper reads the script
     * column of the returned rows, and the list of those strings is returned.
     */
    public List<String> dvSyncOptimizations(boolean dryRun, List<Optimization> checkedOptimizations) throws BackEndException {
		return query("EXEC sync_dv.sync_recopts( "
				+ "\"dry_run\" =>" + dryRun
				+ ",\"recopts_to_include\" =>" + JDBCUtils.toSqlStringArray(checkedOptimizations)
				+ ")")
				.query(new IRowMapper<String>() {
					@Override
					public String processRow(ResultSet rs) throws SQLException {
						return rs.getString("script");
					}
				});
	}

    /**
     * Joins each created job to ScheduleJobs on job_name = jobName to add its last status,
     * running, queue and timeout fields. The inner join leaves out any created job with no
     * ScheduleJobs row of that name.
     */
    public void getDvSyncJobsCreated(IRowProcessor rowProcessor) throws BackEndException {
        query("SELECT a.*, b.lastExecutionStatus as last_execution_status, b.running as running, b.inQueue as inQueue, b.runTimeout as runTimeout from sync_dv.jobs_created a join SYSADMIN.ScheduleJobs b on a.job_name = b.jobName").
                query(rowProcessor);
    }

    public void getDvSyncJobsDropped(IRowProcessor rowProcessor) throws BackEndException {
        // Dropped jobs are not joined, so the same four aliases get fixed values: null status, not
        // running, not queued, timeout 0. This gives the rows the same added columns as the
        // created and changed queries.
        query("SELECT a.*, null as last_execution_status, false as running, false as inQueue, 0 as runTimeout  FROM sync_dv.jobs_dropped a").
                query(rowProcessor);
    }

    public void getDvSyncJobsChanged(IRowProcessor rowProcessor) throws BackEndException {
        // Same join and aliases as getDvSyncJobsCreated, applied to changed jobs.
        query("SELECT a.*, b.lastExecutionStatus as last_execution_status, b.running as running, b.inQueue as inQueue, b.runTimeout as runTimeout from sync_dv.jobs_changed a join SYSADMIN.ScheduleJobs b on a.job_name = b.jobName").
                query(rowProcessor);
    }

	/**
	 * Same EXEC pattern as dvSyncOptimizations: calls sync_jobs with the chosen jobs as
	 * jobs_to_include and returns the script column values.
	 */
	public List<String> dvSyncJobs(boolean dryRun, List<Job> checkedJobs) throws BackEndException {
		return query("EXEC sync_dv.sync_jobs( "
				+ "\"dry_run\" =>" + dryRun
				+ ",\"jobs_to_include\" =>" + JDBCUtils.toSqlStringArray(checkedJobs)
				+ ")")
				.query(new IRowMapper<String>() {
					@Override
					public String processRow(ResultSet rs) throws SQLException {
						return rs.getString("script");
					}
				});
	}

	/**
	 * Same EXEC pattern, for sync_schedules with the chosen schedules as schedules_to_include.
	 */
	public List<String> dvSyncSchedules(boolean dryRun, List<Schedule> checkedSchedules) throws BackEndException {
		return query("EXEC sync_dv.sync_schedules( "
				+ "\"dry_run\" =>" + dryRun
				+ ",\"schedules_to_include\" =>" + JDBCUtils.toSqlStringArray(checkedSchedules)
				+ ")")
				.query(new IRowMapper<String>() {
					@Override
					public String processRow(ResultSet rs) throws SQLException {
						return rs.getString("script");
					}
				});
	}

	/**
	 * The schedule sync lists are read with all their columns and, unlike the job lists, get no
	 * joined or constant columns.
	 */
	public void getDvSyncSchedulesCreated(IRowProcessor rowProcessor) throws BackEndException {
		query("SELECT * from sync_dv.schedules_created").query(rowProcessor);
	}

    public void getDvSyncSchedulesDropped(IRowProcessor rowProcessor) throws BackEndException {
        query("SELECT * from sync_dv.schedules_dropped").query(rowProcessor);
    }

    public void getDvSyncSchedulesChanged(IRowProcessor rowProcessor) throws BackEndException {
        query("SELECT * from sync_dv.schedules_changed").query(rowProcessor);
    }
}
