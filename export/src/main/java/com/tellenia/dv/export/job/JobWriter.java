/*
 * Builds the text of an import script that recreates scheduler jobs, schedules, job email and
 * Slack notifications and an SMTP configuration, with one print method per kind of statement. Each
 * job method first declares a BIGINTEGER script variable named jobId plus the exported id. It then
 * fills that variable with either the literal id or the value returned by a SYSADMIN create
 * procedure, and usually follows with a changeJobParameters call for owner and runAs. Schedules,
 * notifications and disable calls only refer to those jobId variables, so a job must be printed
 * before anything that names it. The skipJobValidation flag, read through getOptions at print
 * time, decides whether create calls end with OPTION $NOFAIL.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JobWriter extends AbstractWriter {
    /**
     * Id that printBackupJob sends to editBackupJob with the literal id; a backup job with any
     * other id goes through createBackupJob instead.
     */
    private static final long DEFAULT_BACKUP_JOB_ID = 8;

    /**
     * Read by getOptions each time a create statement is printed: true appends OPTION $NOFAIL,
     * false appends nothing. The initializer is always overwritten by the constructors, and the
     * two-argument constructor passes true.
     */
    private boolean skipJobValidation = false;

    /**
     * Defaults skipJobValidation to true, so create statements written by this instance carry
     * OPTION $NOFAIL unless the setter changes it.
     */
    public JobWriter(StringBuilder builder, String separator) {
        this(builder, separator, true);
    }

    public JobWriter(StringBuilder builder, String separator, boolean skipJobValidation) {
        super(builder, separator);
        this.skipJobValidation = skipJobValidation;
    }

    /**
     * Declares the variable for one job; id 42 gives "DECLARE BIGINTEGER jobId42". When a create
     * procedure fills it, the variable holds whatever that procedure returns, and the exported id
     * serves only as the variable's name. Later statements for the job, including schedules and
     * notifications, use this name, so the declaration must come first.
     */
    private void printJobVar(Long jobId) {
        printFormatStatement("DECLARE BIGINTEGER jobId%d", jobId);
    }

    /**
     * Declares nothing and only refers to jobId<id>, so one of the job print methods must already
     * have written that variable into the same script.
     */
    public void printDisableJob(Long jobId) {
        printFormatStatement("EXEC SYSADMIN.enableSchedulerJob(\"id\" => jobId%d, \"enabled\" => false) OPTION $NOFAIL", jobId);
    }

    /**
     * Handles a job addressed by its literal id rather than created. Run limits, owner and runAs
     * go through one changeJobParameters call. The calendar type, calendar value and frequency
     * arguments are written only for ids 2, 3, 5 and 6.
     */
    public void printCleanUpJob(Long jobId, int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeout,
                                String calendarFieldType, int calendarFieldValue, int frequency, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        // Uses the same id for the variable name and its value, e.g. id 3 gives "jobId3 = 3".
        printFormatStatement("jobId%d = %d", jobId, jobId);
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"parallelRunsAllowed\" => %d, \"retryCounter\" => %d" +
                        ", \"retryDelay\" => %d, \"runTimeout\" => %d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
        // jobId is a Long and is unboxed for these comparisons, so a null id throws
        // NullPointerException here.
        if (jobId == 2 || jobId == 3 || jobId == 5 || jobId == 6) {
            // The calendar type is quoted with toSqlString, while the calendar value and frequency
            // are plain integers written with %d.
            printFormatStatement("EXEC SYSADMIN.setJobProperty(\"jobid\" => jobId%d, \"propertyName\" => 'CALENDAR_FIELD_TYPE', \"propertyValue\" => %s) OPTION $NOFAIL",
                    jobId, ExportJDBCUtils.toSqlString(calendarFieldType));
            printFormatStatement("EXEC SYSADMIN.setJobProperty(\"jobid\" => jobId%d, \"propertyName\" => 'CALENDAR_FIELD_VALUE', \"propertyValue\" => %d) OPTION $NOFAIL",
                    jobId, calendarFieldValue);
            printFormatStatement("EXEC SYSADMIN.setJobProperty(\"jobid\" => jobId%d, \"propertyName\" => 'FREQUENCY', \"propertyValue\" => %d) OPTION $NOFAIL",
                    jobId, frequency);
        }
    }

    /**
     * The choice depends only on the id. Id 8 edits the job in place, and every other id creates a
     * new backup job whose returned id fills the variable. Both paths end with the same
     * owner/runAs statement.
     */
    public void printBackupJob(BackupJob backupJob) {
        if (backupJob.getJobid() == DEFAULT_BACKUP_JOB_ID)
            printDefaultBackupJob(backupJob);
        else
            printCustomBackupJob(backupJob);
    }

    /**
     * The variable gets the literal id, e.g. "jobId8 = 8". Unlike the custom path, editBackupJob
     * receives no uuid, and it always ends with OPTION $NOFAIL whatever skipJobValidation says.
     */
    private void printDefaultBackupJob(BackupJob backupJob) {
        printJobVar(backupJob.getJobid());
        printFormatStatement("jobId%d = %d", backupJob.getJobid(), backupJob.getJobid());
        // The additional properties go through formatAdditionalProperties rather than toSqlString,
        // so a non-null value is written as a parenthesised list of quoted items.
        printFormatStatement("EXEC SYSADMIN.editBackupJob(\n   \"jobid\" => jobId%d,\n   \"description\" => %s,\n   \"parallelRunsAllowed\" => %d,\n   \"retryCounter\" => %d,\n   \"retryDelay\" => %d,\n   \"runTimeout\" => %d,\n   \"jobName\" => %s,\n   \"jarFileLocation\" => %s,\n   \"exportMattables\" => %b,\n   \"backupFolder\" => %s,\n   \"fileNamePattern\" => %s,\n   \"additionalProperties\" => %s) OPTION $NOFAIL",
                backupJob.getJobid(), ExportJDBCUtils.toSqlString(backupJob.getDescription()), backupJob.getParallelRunsAllowed(), backupJob.getRetryCounter(), backupJob.getRetryDelay(),
                backupJob.getRunTimeout(), ExportJDBCUtils.toSqlString(backupJob.getJobName()), ExportJDBCUtils.toSqlString(backupJob.getJarFileLocation()), backupJob.isExportMattables(), ExportJDBCUtils.toSqlString(backupJob.getBackupFolder()),
                ExportJDBCUtils.toSqlString(backupJob.getFileNamePattern()), formatAdditionalProperties(backupJob.getAdditionalProperties()));
        // Owner and runAs are set separately from the edit call, and that statement always carries
        // OPTION $NOFAIL.
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                backupJob.getJobid(), ExportJDBCUtils.toSqlString(backupJob.getOwner()), ExportJDBCUtils.toSqlString(backupJob.getRunAs()));


    }

    /**
     * Assigns the return value of createBackupJob to jobId<id>, so later references use the job
     * created on the target. Here the option suffix comes from getOptions, unlike the fixed
     * $NOFAIL on the owner/runAs statement that follows.
     */
    private void printCustomBackupJob(BackupJob backupJob) {
        printJobVar(backupJob.getJobid());
        printFormatStatement("jobId%d = EXEC SYSADMIN.createBackupJob(\n   \"description\" => %s,\n   \"parallelRunsAllowed\" => %d,\n   \"retryCounter\" => %d,\n   \"retryDelay\" => %d,\n   \"runTimeout\" => %d,\n   \"jobName\" => %s,\n   \"uuid\" => %s,\n   \"jarFileLocation\" => %s,\n   \"exportMattables\" => %b,\n   \"backupFolder\" => %s,\n   \"fileNamePattern\" => %s,\n   \"additionalProperties\" => %s) %s",
                backupJob.getJobid(), ExportJDBCUtils.toSqlString(backupJob.getDescription()), backupJob.getParallelRunsAllowed(), backupJob.getRetryCounter(), backupJob.getRetryDelay(),
                backupJob.getRunTimeout(), ExportJDBCUtils.toSqlString(backupJob.getJobName()), ExportJDBCUtils.toSqlString(backupJob.getUuid()), ExportJDBCUtils.toSqlString(backupJob.getJarFileLocation()),
                backupJob.isExportMattables(), ExportJDBCUtils.toSqlString(backupJob.getBackupFolder()), ExportJDBCUtils.toSqlString(backupJob.getFileNamePattern()),
                formatAdditionalProperties(backupJob.getAdditionalProperties()), getOptions());
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                backupJob.getJobid(), ExportJDBCUtils.toSqlString(backupJob.getOwner()), ExportJDBCUtils.toSqlString(backupJob.getRunAs()));
    }

    /**
     * Turns a bracketed, comma-separated text into a parenthesised list of SQL strings. Null is
     * passed to toSqlString unchanged. The first and last characters are dropped without being
     * checked, so a non-null input needs at least two characters. A shorter string makes substring
     * throw StringIndexOutOfBoundsException.
     */
    private String formatAdditionalProperties(String additionalProperties) {
        if (additionalProperties == null)
            return ExportJDBCUtils.toSqlString(additionalProperties);

        StringBuilder formattedAdditionalProperties = new StringBuilder();
        formattedAdditionalProperties.append("(");

        // Example: "[a, b]" becomes "a, b", which splits into "a" and " b". split does not respect
        // quoting, so a comma inside a value also splits it.
        String[] splittedAdditionalProperties = additionalProperties.substring(1, additionalProperties.length() - 1).split(",");

        for (int i = 0; i < splittedAdditionalProperties.length; i++) {
            // Trimming removes the space after each comma, so " b" is quoted as b.
            String trimmedProperty = splittedAdditionalProperties[i].trim();
            formattedAdditionalProperties.append(ExportJDBCUtils.toSqlString(trimmedProperty));
            // Commas go between items, and a single item also gets a trailing comma. "[a, b]"
            // yields "(" + toSqlString("a") + "," + toSqlString("b") + ")", while "[a]" yields "("
            // + toSqlString("a") + ",)".
            if (splittedAdditionalProperties.length == 1 || i < splittedAdditionalProperties.length - 1)
                formattedAdditionalProperties.append(",");
        }
        formattedAdditionalProperties.append(")");

        return formattedAdditionalProperties.toString();
    }

    /**
     * Only declares jobId<id> and assigns it the literal id. No procedure is called, so this job's
     * settings are not part of the output.
     */
    public void printPerformanceJob(Long jobId) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = %d", jobId, jobId);
    }

    /**
     * Picks the incremental or the plain optimization procedure. recOptId is written as a
     * reference to a variable optId<recOptId>, which this class never declares, so that
     * declaration must already be in the script. The incremental branch passes
     * newRowCheckExpression, identityExpression and deleteOldData and ignores allowIndexCreateion;
     * the plain branch does the reverse. Both branches end with the same owner/runAs statement.
     */
    public void printOptimizationJob(Long jobId, boolean incremental, Long recOptId, int parallelRunsAllowed, int retryCounter,
                                     int retryDelay, int runTimeout, String newRowCheckExpression, String identityExpression,
                                     String allowIndexCreateion, boolean deleteOldData, boolean gatherNativeStats, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        if (incremental) {
            // For example, recOptId 7 is written as optId7, not as a number.
            printFormatStatement("jobId%d = EXEC SYSADMIN.createIncrementalOptimizationJob(\"recOptId\" => optId%d, \"parallelRunsAllowed\" => %d, " +
                            "\"retryCounter\" => %d, \"retryDelay\" => %d, \"runTimeout\" => %d, \"newRowCheckExpression\" => %s, \"identityExpression\" => %s, " +
                            "\"deleteOldData\" => %b, \"gatherNativeStats\" => %b, \"jobName\" => %s, \"uuid\" => %s) %s",
                    jobId, recOptId, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(newRowCheckExpression),
                    ExportJDBCUtils.toSqlString(identityExpression), deleteOldData, gatherNativeStats, ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        } else {
            printFormatStatement("jobId%d = EXEC SYSADMIN.createOptimizationJob(\"recOptId\" => optId%d, \"parallelRunsAllowed\" => %d, \"retryCounter\" => %d, " +
                            "\"retryDelay\" => %d, \"runTimeout\" => %d, \"allowIndexCreation\" =>  %s, \"gatherNativeStats\" => %b, \"jobName\" =>  %s, \"uuid\"  => %s) %s",
                    jobId, recOptId, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(allowIndexCreateion), gatherNativeStats, ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        }
        // Runs for both branches and, unlike the create call, always ends with OPTION $NOFAIL.
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));

    }

    /**
     * type is compared with CHAINED ignoring case, so a null type throws NullPointerException.
     * Both branches declare scheduleId<id> and assign it the result of CreateSchedule, which
     * refers to jobId<jobId>. Only the chained branch passes chainString. The other branch leaves
     * it out and indents its statements by three spaces.
     */
    public void printSchedule(Long id, Long jobId, String type, String cronExpression, Long intervl, Long startDelay,
                              String chainString, boolean enabled, String scheduleName, String uuid, String queueHandler, String timezone, String owner) {
        if (type.equalsIgnoreCase("CHAINED")) {
            printFormatStatement("DECLARE BIGINTEGER scheduleId%d", id);
            // chainString bypasses toSqlString and goes through toSqlExpression, because its
            // result is a concatenation expression that uses jobId and scheduleId variables. Those
            // variables must therefore be declared earlier in the script.
            printFormatStatement("scheduleId%d = EXEC SYSADMIN.CreateSchedule(\"jobId\" => jobId%d, \"type\" => %s, \"intervl\" => %d, \"startDelay\" => %d," +
                            " \"cronExpression\" => %s, \"chainString\" => %s, \"enabled\" => %b, \"scheduleName\" => %s, \"uuid\" => %s, \"queueHandler\" => %s, \"timezone\" => %s, \"owner\" => %s) OPTION $NOFAIL",
                    id, jobId, ExportJDBCUtils.toSqlString(type), intervl, startDelay, ExportJDBCUtils.toSqlString(cronExpression),
                    toSqlExpression(chainString), enabled, ExportJDBCUtils.toSqlString(scheduleName), ExportJDBCUtils.toSqlString(uuid), ExportJDBCUtils.toSqlString(queueHandler), ExportJDBCUtils.toSqlString(timezone), ExportJDBCUtils.toSqlString(owner));
        } else {
            printFormatStatement("   DECLARE BIGINTEGER scheduleId%d", id);
            printFormatStatement("   scheduleId%d = EXEC SYSADMIN.CreateSchedule(\"jobId\" => jobId%d, \"type\" => %s, \"intervl\" => %d, \"startDelay\" => %d" +
                            ", \"cronExpression\" => %s, \"enabled\" => %b, \"scheduleName\" => %s, \"uuid\" => %s, \"queueHandler\" => %s, \"timezone\" => %s, \"owner\" => %s) OPTION $NOFAIL",
                    id, jobId, ExportJDBCUtils.toSqlString(type), intervl, startDelay, ExportJDBCUtils.toSqlString(cronExpression)
                    , enabled, ExportJDBCUtils.toSqlString(scheduleName), ExportJDBCUtils.toSqlString(uuid), ExportJDBCUtils.toSqlString(queueHandler), ExportJDBCUtils.toSqlString(timezone), ExportJDBCUtils.toSqlString(owner));
        }
    }

    /**
     * Creates an SQL job whose script text is quoted by toSqlString. The create call uses
     * getOptions, and the following owner/runAs call always uses $NOFAIL.
     */
    public void printSQLJob(Long jobId, String script, int parallelRunsAllowed, int retryCounter,
                            int retryDelay, int runTimeout, String description, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = EXEC SYSADMIN.CreateSQLJob(\"script\" => %s, parallelRunsAllowed => %d, " +
                        "\"retryCounter\" => %d, retryDelay => %d, runTimeout => %d, \"description\" => %s, \"jobName\" => %s, \"uuid\" => %s) %s",
                jobId, ExportJDBCUtils.toSqlString(script), parallelRunsAllowed, retryCounter,
                retryDelay, runTimeout, ExportJDBCUtils.toSqlString(description), ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
    }

    /**
     * parallelRunsAllowed is not an argument of createCopyOverSQLJob, so it is set afterwards in
     * the same changeJobParameters call as owner and runAs.
     */
    public void printCopyOverSqlJob(Long jobId, String sqlStatement, String targetTable, String cleanupMethod,
                                    String description, boolean refreshTarget, boolean allowAlterTableStatement,
                                    int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeout, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = EXEC SYSADMIN.createCopyOverSQLJob(\"sqlStatement\" => %s, \"targetTable\" => %s, \"cleanupMethod\" => %s," +
                        "\"description\" => %s, \"refreshTarget\" => %b, \"allowsAlterTableStatements\" => %b, \"retryCounter\" => %d, \"retryDelay\" => %d, " +
                        "\"runTimeout\" => %d, \"jobName\" => %s, \"uuid\" => %s) %s", jobId,
                ExportJDBCUtils.toSqlString(sqlStatement), ExportJDBCUtils.toSqlString(targetTable), ExportJDBCUtils.toSqlString(cleanupMethod),
                ExportJDBCUtils.toSqlString(description), refreshTarget, allowAlterTableStatement, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        // Depends on jobId<id> having just been assigned by the create statement above.
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(jobid => jobId%d, parallelRunsAllowed => %d," +
                        " \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL", jobId,
                parallelRunsAllowed, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
    }

    /**
     * With skipJobValidation false, a create statement ends with an empty string after its closing
     * bracket and has no OPTION clause.
     */
    private String getOptions() {
        return skipJobValidation ? "OPTION $NOFAIL" : "";
    }

    /**
     * Follows the same pattern as the SQL copy-over job. The source table replaces the SQL
     * statement, and parallelRunsAllowed again goes through changeJobParameters instead of the
     * create call.
     */
    public void printCopyOverSourceTableJob(Long jobId, String sourceTable, String targetTable,
                                            String cleanupMethod, String description, boolean refreshTarget,
                                            boolean allowsAlterTableStatements, int parallelRunsAllowed,
                                            int retryCounter, int retryDelay, int runTimeout, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = EXEC SYSADMIN.createCopyOverSourceTableJob(\"sourceTable\" => %s, \"targetTable\" => %s, " +
                        "\"cleanupMethod\" => %s, \"description\" => %s, \"refreshTarget\" => %b, \"allowsAlterTableStatements\" => %b, " +
                        "\"retryCounter\" => %d, \"retryDelay\" => %d, \"runTimeout\" => %d, \"jobName\" => %s, \"uuid\" => %s) %s", jobId,
                ExportJDBCUtils.toSqlString(sourceTable), ExportJDBCUtils.toSqlString(targetTable),
                ExportJDBCUtils.toSqlString(cleanupMethod), ExportJDBCUtils.toSqlString(description), refreshTarget,
                allowsAlterTableStatements, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(jobid => jobId%d, parallelRunsAllowed => %d," +
                        " \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, parallelRunsAllowed, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
    }

    /**
     * Takes a primitive long, so the id cannot be null. The variable is filled with the id column
     * selected from gitIntegrationActivatePushJob(), not with the exported id. Run limits, owner
     * and runAs are then applied to that job.
     */
    public void printGitPushJob(long jobId, int parallelRunsAllowed, int retryCounter, int retryDelay, int runTimeout, String owner, String runAs) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = SELECT id FROM SYSADMIN.gitIntegrationActivatePushJob()", jobId);
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"parallelRunsAllowed\" => %d, " +
                        "\"retryCounter\" => %d, \"retryDelay\" => %d, \"runTimeout\" => %d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
    }

    /**
     * Writes the jobs section heading through the inherited printComment; the heading methods
     * below do the same with fixed texts for the other sections.
     */
    public void printHeader() {
        printComment("Exported jobs");
    }

    public void printChainedSchedulesHeader() {
        printComment("Exported chained schedules");
    }

    public void printGlobalJobEMailNotificationsHeader() {
        printComment("Exported Global Job email Notifications");
    }

    public void printGlobalJobSlackNotificationsHeader() {
        printComment("Exported Global Job Slack Notifications");
    }

    public void printSMTPConfigurationsHeader() {
        printComment("Exported SMTP Configuration");
    }

    /**
     * Creates a statistics-gathering job. The three gather flags are written with %b as true or
     * false, and excludeTables is quoted as a single SQL string.
     */
    public void printStatJob(Long jobId, String datasource, int parallelRunsAllowed, int retryCounter,
                             int retryDelay, int runTimeout, boolean gatherTableCardinalities, boolean gatherColumnCardinalities,
                             boolean gatherNetworkStats, String excludeTables, String jobName, String uuid, String owner, String runAs) {
        printJobVar(jobId);
        printFormatStatement("jobId%d = EXEC SYSADMIN.CreateGatherStatisticsJob (\"datasource\" => %s, " +
                        "\"parallelRunsAllowed\" => %d, \"retryCounter\" => %d, \"retryDelay\" => %d, \"runTimeout\" => %d, " +
                        "\"gatherTableCardinalities\" => %b, \"gatherColumnCardinalities\" => %b, \"gatherNetworkStats\" => %b, " +
                        "\"excludeTables\" => %s, \"jobName\" => %s, \"uuid\" => %s) %s",
                jobId, ExportJDBCUtils.toSqlString(datasource), parallelRunsAllowed, retryCounter, retryDelay,
                runTimeout, gatherTableCardinalities, gatherColumnCardinalities, gatherNetworkStats,
                ExportJDBCUtils.toSqlString(excludeTables), ExportJDBCUtils.toSqlString(jobName), ExportJDBCUtils.toSqlString(uuid), getOptions());
        printFormatStatement("EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId%d, \"owner\" => %s, \"runAs\" => %s) OPTION $NOFAIL",
                jobId, ExportJDBCUtils.toSqlString(owner), ExportJDBCUtils.toSqlString(runAs));
    }

    /**
     * Targets one job through its jobId variable, so that job's statements must already be in the
     * script. Statuses, recipients and both templates are each quoted by toSqlString.
     */
    public void printJobEmailNotifications(Long jobId, String jobStatuses, String recipients, String subjectTemplate, String messageTemplate) {
        printFormatStatement("EXEC SYSADMIN.enableJobEmailNotification(\"jobIds\" => jobId%d, \"jobStatuses\" => %s, " +
                        "\"recipients\" => %s,\"subjectTemplate\" => %s,\"messageTemplate\" => %s) OPTION $NOFAIL",
                jobId, ExportJDBCUtils.toSqlString(jobStatuses), ExportJDBCUtils.toSqlString(recipients),
                ExportJDBCUtils.toSqlString(subjectTemplate), ExportJDBCUtils.toSqlString(messageTemplate));
    }

    /**
     * Uses the literal '*' as the job list instead of a variable, so it needs no job declared
     * beforehand.
     */
    public void printGlobalJobEmailNotifications(String jobStatuses, String recipients, String subjectTemplate, String messageTemplate) {
        printFormatStatement("EXEC SYSADMIN.enableJobEmailNotification(\"jobIds\" => '*', \"jobStatuses\" => %s, " +
                        "\"recipients\" => %s,\"subjectTemplate\" => %s,\"messageTemplate\" => %s) OPTION $NOFAIL",
                ExportJDBCUtils.toSqlString(jobStatuses), ExportJDBCUtils.toSqlString(recipients),
                ExportJDBCUtils.toSqlString(subjectTemplate), ExportJDBCUtils.toSqlString(messageTemplate));
    }

    /**
     * Uses printStatement because the text has no arguments to format.
     */
    public void printDisableGlobalJobEmailNotification() {
        printStatement("EXEC SYSADMIN.disableJobEmailNotification(\"jobIds\" => '*') OPTION $NOFAIL");

    }

    /**
     * Refers to jobId<id>, which must be declared earlier in the same script.
     */
    public void printDisableJobEmailNotification(Long jobId) {
        printFormatStatement("EXEC SYSADMIN.disableJobEmailNotification(\"jobIds\" => jobId%d) OPTION $NOFAIL", jobId);
    }

    /**
     * Slack counterpart of the per-job email notification. The webhook, message and excluded jobs
     * are quoted with toSqlString, and the formatting flag is written with %b.
     */
    public void printEnableJobSlackNotification(Long jobId, String jobStatuses, String webHookURL, String message, String excludedJobs, boolean isFormattedSlackMessage) {
        printFormatStatement("EXEC SYSADMIN.enableJobSlackNotification(\"jobIds\" => jobId%d, \"jobStatuses\" => %s, "
                        + "\"webHookURL\" => %s, \"message\" => %s, \"excludedJobs\" => %s, \"isFormattedSlackMessage\" => %b) OPTION $NOFAIL",
                jobId, ExportJDBCUtils.toSqlString(jobStatuses), ExportJDBCUtils.toSqlString(webHookURL),
                ExportJDBCUtils.toSqlString(message), ExportJDBCUtils.toSqlString(excludedJobs), isFormattedSlackMessage);
    }

    /**
     * Same as the per-job Slack call but with '*' as the job list, so it does not depend on any
     * jobId variable.
     */
    public void printEnableGlobalJobSlackNotification(String jobStatuses, String webHookURL, String message, String excludedJobs, boolean isFormattedSlackMessage) {
        printFormatStatement("EXEC SYSADMIN.enableJobSlackNotification(\"jobIds\" => '*', \"jobStatuses\" => %s, "
                        + "\"webHookURL\" => %s, \"message\" => %s, \"excludedJobs\" => %s, \"isFormattedSlackMessage\" => %b) OPTION $NOFAIL",
                ExportJDBCUtils.toSqlString(jobStatuses), ExportJDBCUtils.toSqlString(webHookURL), ExportJDBCUtils.toSqlString(message),
                ExportJDBCUtils.toSqlString(excludedJobs), isFormattedSlackMessage);
    }

    public void printDisableJobSlackNotification(Long jobId) {
        printFormatStatement("EXEC SYSADMIN.disableJobSlackNotification(\"jobIds\" => jobId%d) OPTION $NOFAIL", jobId);
    }

    public void printDisableGlobalJobSlackNotification() {
        printStatement("EXEC SYSADMIN.disableJobSlackNotification(\"jobIds\" => '*') OPTION $NOFAIL");
    }

    /**
     * Unlike the other statements here, this one uses call UTILS.importSmtpConfiguration with
     * unquoted parameter names and ends without an OPTION clause. Port and the two flags are
     * written unquoted with %d and %b.
     */
    public void printSMTPCOnfiguration(String hostName, int port, boolean ssl, boolean starttls,
                                       String userName, String password, String fromAddr) {
        printFormatStatement("call UTILS.importSmtpConfiguration( hostname => %s, port => %d, ssl => %b, starttls => %b, " +
                        "username => %s, password => %s, fromAddr => %s)",
                ExportJDBCUtils.toSqlString(hostName), port, ssl, starttls, ExportJDBCUtils.toSqlString(userName),
                ExportJDBCUtils.toSqlString(password), ExportJDBCUtils.toSqlString(fromAddr));
    }

    /**
     * Turns a chain condition into a SQL string-concatenation expression so that the ids it names
     * become jobId or scheduleId variable references. chainString must not be null, because it is
     * upper-cased first. Text the regex does not match is dropped, except that the word ATOMIC
     * adds a prefix.
     */
    private String toSqlExpression(String chainString) {
        // Groups 1 and 2 can match empty text, so they are never null on a match. Group 5 is
        // likewise never null, while group 6 is null when no & or | follows the condition.
        String regex = "(\\!?\\(*)(J?)([0-9]+)=(SUCCESS|FAILURE|UNCONDITIONAL)(\\)*)\\s*(\\&|\\|)?\\s*";
        chainString = chainString.toUpperCase();
        StringBuilder result = new StringBuilder();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(chainString);

        boolean first = true;

        /*
         * Each match is one chain condition such as "!(J12=SUCCESS) &": optional negation and
         * opening brackets, optional J prefix for a job, the id, the status, closing brackets
         * and an optional & or | operator. The id is replaced by a jobId/scheduleId variable
         * reference concatenated into a SQL string.
         */
        while (matcher.find()) {
            // Becomes true only when the J prefix is present, which selects jobId over scheduleId.
            boolean job = false;

            // From the second condition on, the pieces are joined with the SQL || concatenation
            // operator.
            if (!first) {
                result.append(" || ");
            }

            boolean openQuote = false;

            // Group 1 always participates, so this branch always runs and opens a quoted literal.
            // That literal is just "'" when there is no negation or bracket.
            if (matcher.group(1) != null) {
                result.append(String.format("'%s", matcher.group(1)));
                openQuote = true;
            }
            // With a J prefix this writes "'J' || ", or for example "'!(J' || " after a negation
            // and bracket, and closes the open literal.
            if (matcher.group(2) != null && matcher.group(2).matches("J")) {
                if (!openQuote)
                    result.append("'");
                result.append(String.format("%s", matcher.group(2)));
                result.append("'");
                openQuote = false;
                job = true;
                result.append(" || ");
            }
            // Without J the open literal is closed here, so a bare condition starts with "'' || ".
            if (openQuote) {
                result.append("' || ");
            }
            if (job) {
                result.append("jobId");
            } else {
                result.append("scheduleId");
            }
            // After the id, a new literal holds "=STATUS", any closing brackets and the operator
            // padded with spaces, then is closed by the final quote.
            result.append(matcher.group(3));
            result.append(" || ");
            result.append("'");
            result.append(String.format("=%s", matcher.group(4)));
            if (matcher.group(5) != null) {
                result.append(String.format("%s", matcher.group(5)));
            }
            if (matcher.group(6) != null) {
                result.append(String.format(" %s ", matcher.group(6)));
            }
            result.append("'");
            first = false;
        }
        // Example: "j12=success & 5=failure" gives "'J' || jobId12 || '=SUCCESS & ' || '' ||
        // scheduleId5 || '=FAILURE'". If no condition matches, the loop appends nothing and the
        // result is empty.
        String resultString = result.toString();
        // The check runs on the upper-cased text, so "atomic" in any case and anywhere in the
        // input adds the prefix.
        if (chainString.contains("ATOMIC")) {
            resultString = "'atomic ' || " + resultString;
        }
        return resultString;
    }

    public boolean isSkipJobValidation() {
        return skipJobValidation;
    }

    /**
     * Affects only statements printed after this call, because getOptions reads the field at print
     * time; text already written keeps its suffix.
     */
    public void setSkipJobValidation(boolean skipJobValidation) {
        this.skipJobValidation = skipJobValidation;
    }
}
