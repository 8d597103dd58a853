/*
 * Reads scheduler jobs and writes each selected job to a JobWriter: its definition, disabled flag,
 * optional email and Slack notifications and its own schedules, with chained schedules at the end.
 * Each export builds uuid-to-id maps for jobs and schedules and hands them to a new
 * SchedulesManager kept in a field. It then runs the job query once, filtering rows in memory by
 * job id and, for optimization jobs, by optimization id. Type-specific settings are parsed from
 * the description text in three formats: positional ';' lists, KEY=value pairs and name='value'
 * tokens.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobExporter {
	/**
	 * Names must equal the upper-cased jobType column. Any other value makes valueOf throw
	 * IllegalArgumentException, which ends the export.
	 */
	private static enum JobType {
		CLEANUP, RECOPT, SQL, STAT, COPYOVERSOURCETABLE, COPYOVERSQL, PERFORMANCE, BACKUP, GITPUSH
	}

	private Connection conn;
	private ISqlFacade sql;
	private JobWriter writer;
	/**
	 * Replaced by each export call that has job ids and read afterwards by getWarnings; it stays
	 * null until such a call.
	 */
	private SchedulesManager schedulesManager;

	public JobExporter(final Connection conn, final ISqlFacade sql,
			final JobWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	/**
	 * 
	 * @param optIds
	 *            if not null, then filter by these optimization ids
	 * @param jobsIds
	 *            export and filter by these job ids
	 * @throws SQLException
	 */
	public List<Long> exportJobsFiltered(final List<Long> optIds,
			final List<Long> jobsIds,final boolean exportJobEmailNotifications,boolean exportJobSlackNotifications) throws SQLException {
		// Returns only the ids actually written. This can be fewer than jobsIds when optIds drops
		// optimization jobs or a requested id is not in the query result.
		return exportJobsAndSchedules(optIds, jobsIds, null,exportJobEmailNotifications,exportJobSlackNotifications);
	}

	/**
	 * 
	 * @param jobsIds
	 *            job ids to export
	 * @param schedulerIds
	 *            null or scheduler ids
	 * @throws SQLException
	 */
	public void exportJobs(final List<Long> jobsIds,
			final List<Long> schedulerIds,final boolean exportJobEmailNotifications,boolean exportJobSlackNotifications) throws SQLException {
		// Same export with no optimization filter; the list of written job ids is discarded.
		exportJobsAndSchedules(null, jobsIds, schedulerIds,exportJobEmailNotifications,exportJobSlackNotifications);
	}

	/**
	 * 
	 * @param optIds
	 *            can be null. if exists only these optimizations will be
	 *            exported
	 * @param jobsIds
	 *            job ids. must be provided.
	 * @param schedulerIds
	 *            null or scheduler ids
	 * @throws SQLException
	 */
	private List<Long> exportJobsAndSchedules(final List<Long> optIds,
			final List<Long> jobsIds, final List<Long> schedulerIds,final boolean exportJobEmailNotifications,boolean exportJobSlackNotifications)
			throws SQLException {
		// An empty request returns the argument itself and writes nothing, not even the header. It
		// also leaves schedulesManager unchanged.
		if (jobsIds.isEmpty())
			return jobsIds;
		final List<Long> exportedeJobs = new ArrayList<Long>();
		// Both uuid maps are loaded first because the manager is constructed with them.
		final Map<String, Long> jobUuids = getJobUuids();
		final Map<String, Long> scheduleUuids = getScheduleUuids();
		schedulesManager = new SchedulesManager(conn, sql, schedulerIds,
				jobUuids, scheduleUuids);
		// The header precedes every job block, and chained schedules are written only after all
		// jobs.
		writer.printHeader();

		exportJobsInternal(optIds, jobsIds, exportedeJobs, schedulesManager, exportJobEmailNotifications,exportJobSlackNotifications);
		exportChainedSchedules(schedulesManager);

		return exportedeJobs;
	}

	private void exportChainedSchedules(SchedulesManager schedulesManager) {
		final Collection<SchedulesManager.ScheduleDefinition> orderedChainedSchedules = schedulesManager
				.getOrderedChainedSchedules();
		// The chained-schedules header and trailing blank line appear only when at least one
		// chained schedule exists. Schedules are written in the order the manager returns them.
		if (!orderedChainedSchedules.isEmpty()) {

			writer.printChainedSchedulesHeader();

			for (final SchedulesManager.ScheduleDefinition schedule : orderedChainedSchedules) {
				writer.printSchedule(schedule.id, schedule.jobId,
						schedule.type, schedule.cronExpression, schedule.intervl,
						schedule.startDelay, schedule.chainString,
						schedule.enabled, schedule.scheduleName, schedule.uuid,
						schedule.queueHandler, schedule.timezone, schedule.owner);
			}
			writer.printNewline();
		}

	}

	/**
	 * Returns an empty map before any export with job ids; otherwise returns the warnings of the
	 * manager from the latest such call.
	 */
	public Map<String, Set<Long>> getWarnings() {
		if (schedulesManager != null) {
			return schedulesManager.getWarnings();
		}
		return Collections.emptyMap();
	}

	private void exportJobsInternal(final List<Long> optIds,
			final List<Long> jobsIds, List<Long> exportedeJobs,
			final SchedulesManager schedulesManager, boolean exportJobEmailNotifications,boolean exportJobSlackNotifications)
			throws SQLException {
		// The query returns every job and the selection happens per row. Because jobsIds.contains
		// is a linear List lookup, each row check grows with the number of requested ids.
		ExportJDBCUtils.executeQuery(conn, sql.getScheduleJobs(),
				new IRowProcessor() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						final Long jobId = rs.getLong("id");
						// Rows that were not requested are skipped before any output, so they
						// never reach exportedeJobs.
						if (!jobsIds.contains(jobId)) {
							return;
						}
						// toUpperCase lets a lower- or mixed-case value such as recopt match
						// RECOPT.
						final JobType type = JobType.valueOf(rs.getString(
								"jobType").toUpperCase());
						switch (type) {
						case CLEANUP:
							writer.printCleanUpJob(jobId,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("calendarFieldType"),
									rs.getInt("calendarFieldValue"),
									rs.getInt("frequency"),
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;
						case RECOPT:

							long optId = rs.getLong("groupId");
							// An optimization job whose groupId is outside optIds returns from the
							// row entirely. Its disabled flag, notifications and schedules are not
							// written and it is not counted as exported. A null optIds keeps all
							// of them.
							if (optIds != null && !optIds.contains(optId)) {
								return;
							}
							writer.printOptimizationJob(
									jobId,
									rs.getBoolean("incremental"),
									optId,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("newRowCheckExpression"),
									rs.getString("identityExpression"),
									rs.getString("allowIndexCreation"),
									rs.getBoolean("deleteOldData"),
									rs.getBoolean("gatherNativeStats"),
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;

						case SQL:
							writer.printSQLJob(jobId,
									ExportJDBCUtils.readClobAsString(rs
											.getClob("script")),
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("description"),
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;
						// the description holds ';'-separated "name: value" parameters starting at "schema:"
						case STAT:
							String description = rs.getString("description");
							// Any text before "schema:" is dropped.
							description = description.substring(description
									.indexOf("schema:"));
							// Values are read by position, not by name. params[0] through
							// params[4] are taken as the data source, the table, column and
							// network flags, and the excluded tables. Each value is the text after
							// the first ':', trimmed, so "schema: ds1" gives ds1.
							String[] params = description.split(";");
							String datasource = params[0].split(":")[1].trim();
							// Boolean.valueOf yields true only for "true" in any letter case; any
							// other text gives false.
							boolean gatherTableCardinalities = Boolean
									.valueOf(params[1].split(":")[1].trim());
							boolean gatherColumnCardinalities = Boolean
									.valueOf(params[2].split(":")[1].trim());
							boolean gatherNetworkStats = Boolean
									.valueOf(params[3].split(":")[1].trim());
							String excludeTables = params[4].split(":")[1]
									.trim();
							writer.printStatJob(jobId, datasource,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									gatherTableCardinalities,
									gatherColumnCardinalities,
									gatherNetworkStats, excludeTables,
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;
						case COPYOVERSOURCETABLE:

							String propertiesLine = rs
									.getString("description");
							// Keys come back upper-cased, so the lookups below work whatever case
							// the description used. A missing key gives null, and
							// Boolean.valueOf(null) turns either missing flag into false.
							final Map<String, String> props = parceCsvMap(propertiesLine);
							final String sourceTable = props.get("SOURCETABLE");
							final String targetTable = props.get("TARGETTABLE");
							final String cleanupMethod = props
									.get("CLEANUPMETHOD");
							final String jobDescription = props
									.get("DESCRIPTION");
							final boolean refreshTarget = Boolean.valueOf(props
									.get("REFRESHTARGET"));
							final boolean allowsAlterTableStatements = Boolean
									.valueOf(props
											.get("ALLOWSALTERTABLESTATEMENTS"));
							writer.printCopyOverSourceTableJob(
									jobId,
									sourceTable,
									targetTable,
									cleanupMethod,
									jobDescription,
									refreshTarget,
									allowsAlterTableStatements,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;

						case COPYOVERSQL:
							propertiesLine = rs.getString("description");
							// Uses the same description format as the source-table copy, but the
							// SQL to copy comes from the script CLOB.
							final Map<String, String> props2 = parceCsvMap(propertiesLine);
							final String sqlStatement = ExportJDBCUtils
									.readClobAsString(rs.getClob("script"));
							final String targetTable2 = props2
									.get("TARGETTABLE");
							final String cleanupMethod2 = props2
									.get("CLEANUPMETHOD");
							final String jobDescription2 = props2
									.get("DESCRIPTION");
							final boolean refreshTarget2 = Boolean
									.valueOf(props2.get("REFRESHTARGET"));
							final boolean allowAlterTableStatement = Boolean
									.valueOf(props2
											.get("ALLOWSALTERTABLESTATEMENTS"));
							writer.printCopyOverSqlJob(jobId, sqlStatement,
									targetTable2, cleanupMethod2,
									jobDescription2, refreshTarget2,
									allowAlterTableStatement,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("jobName"),
									rs.getString("uuid"),
									rs.getString("owner"),
									rs.getString("runAs"));
							break;
						case PERFORMANCE:
							writer.printPerformanceJob(jobId);
							break;
						case BACKUP:
							// The backup settings come from name='value' tokens in the
							// description, parsed by readBackupJobData.
							writer.printBackupJob(readBackupJobData(rs));
							break;
						case GITPUSH:
							writer.printGitPushJob(jobId,
									rs.getInt("parallelRunsAllowed"),
									rs.getInt("retryCounter"),
									rs.getInt("retryDelay"),
									rs.getInt("runTimeout"),
									rs.getString("owner"),
									rs.getString("runAs"));
						default:

							break;
						}
						// The disable statement comes after the job definition and any
						// type-specific block already written.
						final boolean disabled = rs.getBoolean("disabled");
						if (disabled) {
							writer.printDisableJob(jobId);
						}
						
					
						
						// Email notifications are written only when the flag is set and both
						// statuses and recipients are non-empty. The disable line follows the
						// enable line, so the job ends with email off when emailEnabled is false.
						if (exportJobEmailNotifications && rs.getString("emailJobStatuses") != null && !rs.getString("emailJobStatuses") .isEmpty() && rs.getString("recipients") != null && !rs.getString("recipients").isEmpty()) {
							writer.printJobEmailNotifications(jobId, rs.getString("emailJobStatuses"), rs.getString("recipients"), rs.getString("subjectTemplate"),rs.getString("messageTemplate"));
							if (!rs.getBoolean("emailEnabled")) {
								writer.printDisableJobEmailNotification(jobId);
								}
						}
						
						// The Slack block follows the same rule: the flag, non-empty statuses and
						// webhook URLs are all required, and the disable line comes after the
						// enable line.
						if (exportJobSlackNotifications && rs.getString("slackJobStatuses") != null && !rs.getString("slackJobStatuses") .isEmpty() && rs.getString("webHookURLs") != null && !rs.getString("webHookURLs").isEmpty()) {
							
							writer.printEnableJobSlackNotification(jobId,rs.getString("slackJobStatuses"),rs.getString("webHookURLs"),rs.getString("message"),rs.getString("excludedJobs"),rs.getBoolean("isFormattedSlackMessage"));

							if (!rs.getBoolean("slackEnabled")) {
								writer.printDisableJobSlackNotification(jobId);
								}
						}						

						// The job's own schedules follow its definition; chained schedules are
						// left for exportChainedSchedules.
						for (final SchedulesManager.ScheduleDefinition schedule : schedulesManager
								.getJobSchedules(jobId)) {
							writer.printSchedule(schedule.id, schedule.jobId,
									schedule.type, schedule.cronExpression,
									schedule.intervl, schedule.startDelay,
									schedule.chainString, schedule.enabled,
									schedule.scheduleName, schedule.uuid,
									schedule.queueHandler, schedule.timezone, schedule.owner);
						}

						// The blank line closes the job block. Only jobs that reach this point are
						// added to the returned list.
						writer.printNewline();
						exportedeJobs.add(jobId);
					}
				});
	}

	private BackupJob readBackupJobData(ResultSet rs) throws SQLException {
		String descriptionWithParams = rs.getString("description");
		// A null or empty description yields a job with only the common fields. Description and
		// backup-specific settings stay at whatever the builder leaves them.
		if (descriptionWithParams == null || descriptionWithParams.isEmpty()) {
			return new BackupJob.Builder()
			.setJobid(rs.getLong("id"))
			.setParallelRunsAllowed(rs.getInt("parallelRunsAllowed"))
			.setRetryCounter(rs.getInt("retryCounter"))
			.setRetryDelay(rs.getInt("retryDelay"))
			.setRunTimeout(rs.getInt("runTimeout"))
			.setJobName(rs.getString("jobName"))
			.setUuid(rs.getString("uuid"))
			.build();
		}
		// The description is everything before the first ':'; for example,
		// "nightly:backupFolder='/data'" gives "nightly".
		String[] splittedDescriptionWithParams = descriptionWithParams.split(":");
		String description = splittedDescriptionWithParams[0];

		// Each setting is searched for in the whole string, not only after the ':'. A missing
		// setting gives null, and parseBoolean(null) makes exportMattables false.
		String exportMattables = readParamFromDescription(descriptionWithParams, "exportMattables");
		String jarFileLocation = readParamFromDescription(descriptionWithParams, "jarFileLocation");
		String backupFolder = readParamFromDescription(descriptionWithParams, "backupFolder");
		String fileNamePattern = readParamFromDescription(descriptionWithParams, "fileNamePattern");
		String additionalProperties = readParamFromDescription(descriptionWithParams, "additionalProperties");
		

		return new BackupJob.Builder()
				.setJobid(rs.getLong("id"))
				.setDescription(description)
				.setParallelRunsAllowed(rs.getInt("parallelRunsAllowed"))
				.setRetryCounter(rs.getInt("retryCounter"))
				.setRetryDelay(rs.getInt("retryDelay"))
				.setRunTimeout(rs.getInt("runTimeout"))
				.setJobName(rs.getString("jobName"))
				.setUuid(rs.getString("uuid"))
				.setExportMattables(Boolean.parseBoolean(exportMattables))
				.setJarFileLocation(jarFileLocation)
				.setBackupFolder(backupFolder)
				.setFileNamePattern(fileNamePattern)
				.setAdditionalProperties(additionalProperties)
				.build();

	}

	/**
	 * Returns the first name='value' match with the shortest non-empty value, or null when there
	 * is none; for example, backupFolder='/data' gives /data. The name is placed into the pattern
	 * without escaping.
	 */
	private String readParamFromDescription(String descriptionWithParams, String paramName) {
		String paramRegExp = String.format("%s='(.+?)'", paramName);
		Pattern pattern = Pattern.compile(paramRegExp);
		Matcher matcher = pattern.matcher(descriptionWithParams);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Lists every job id from the same query the export uses, with no filtering.
	 */
	public List<Long> listJobIds() throws SQLException {
		return ExportJDBCUtils.listQueryLongRows(conn, sql.getScheduleJobs(),
				"id");
	}

	/**
	 * 
	 * @param line
	 *            comma-separated KEY=value pairs
	 * @return the map with upper-cased keys
	 */
	private Map<String, String> parceCsvMap(String line) {
		// Each comma-separated piece is split on '=' and its key upper-cased, so
		// sourceTable=s.t,refreshTarget=true gives SOURCETABLE to s.t and REFRESHTARGET to true.
		// When a key repeats, the last value wins.
		final Map<String, String> map = new HashMap<String, String>();
		final String[] pairs = line.split(",");
		for (final String pair : pairs) {
			final String[] arr = pair.split("=");
			map.put(arr[0].toUpperCase(), arr[1]);
		}
		return map;
	}

	/**
	 * Maps each job uuid to its id. Rows with a null uuid are skipped, and a repeated uuid keeps
	 * the id of the last row.
	 */
	public Map<String, Long> getJobUuids() throws SQLException {
		final Map<String, Long> jobUuids = new HashMap<String, Long>();
		ExportJDBCUtils.executeQuery(conn, sql.getJobUuids(),
				new IRowProcessor() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						final String uuid = rs.getString("uuid");
						final Long id = rs.getLong("id");
						if (uuid != null && id != null) {
							jobUuids.put(uuid, id);
						}
					}
				});
		return jobUuids;
	}

	/**
	 * Builds the same uuid-to-id map as getJobUuids, but for schedules.
	 */
	public Map<String, Long> getScheduleUuids() throws SQLException {
		final Map<String, Long> scheduleUuids = new HashMap<String, Long>();
		ExportJDBCUtils.executeQuery(conn, sql.getScheduleUuids(),
				new IRowProcessor() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						final String uuid = rs.getString("uuid");
						final Long id = rs.getLong("id");
						if (uuid != null && id != null) {
							scheduleUuids.put(uuid, id);
						}
					}
				});
		return scheduleUuids;
	}

}
