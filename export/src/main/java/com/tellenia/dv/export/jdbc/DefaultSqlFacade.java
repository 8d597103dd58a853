/*
 * Supplies the default SQL text for each query the exporters run against the SYSADMIN, SYS and
 * related schemas, together with a few flags. Most methods return a fixed SELECT string.
 * getDefaultOptionValue and createOptimizationQuery return JDBC call escapes whose ? markers the
 * caller binds, and getSchemaResourceDescriptions takes one positional parameter. Every boolean
 * switch here returns false. The column labels in each string must match what the row processors
 * read, such as name in getConnectors, and schemaName and name in getDataShopObjects.
 */
package com.tellenia.dv.export.jdbc;

public class DefaultSqlFacade implements ISqlFacade {

    @Override
    public String getConnectionsAndDataSources() {
        // Inner join on name, so a connection with no data source row of the same name is left
        // out.
        return "SELECT C.name, C.properties, C.encryptedProperties, C.template, D.modelProperties, D.encryptedModelProperties, D.translator, D.translatorProperties, D.encryptedTranslatorProperties "
                + "FROM SYSADMIN.Connections C JOIN SYSADMIN.DataSources D ON C.name=D.name";
    }

    @Override
    public String getCurrentDwh() {
        // The CALL is wrapped as a derived table so the procedure's result is read through an
        // ordinary SELECT. getViewAndProcCreationOrder, getAuthMechanism,
        // getLdapAllowCreateTempTables and getServerBuildDate use the same form.
        return "SELECT * FROM (CALL SYSADMIN.getCurrentDWH()) a";
    }

    @Override
    public String getDefaultOptionValue() {
        // JDBC call escape with one input marker that must be bound before execution.
        return "{ call SYSADMIN.getDefaultOptionValue(?) }";
    }

    @Override
    public String getOptionValues() {
        return "SELECT name, optionType, setGloballyOnly, optionValue, defaultOptionValue, possibleValues, description, encrypted FROM SYSADMIN.OptionValues";
    }

    @Override
    public String getMaterializedTable() {
        return "SELECT accessState, creationTime, id, lastModified, name, recOptID, type FROM SYSADMIN.MaterializedTable";
    }

    @Override
    public String getPermissions() {
        // Ordered by role so that all rows for one role arrive next to each other.
        return "SELECT permission, resource, role, condition, isConstraint, mask, maskOrder, mappedToRole FROM SYSADMIN.Permissions ORDER BY role";
    }

    @Override
    public String getProcDefinitions() {
        return "SELECT definition, name, state FROM SYSADMIN.ProcDefinitions";
    }

    @Override
    public String getFunctionDefinitions() {
        return "SELECT definition, name, state FROM SYSADMIN.FunctionDefinitions";
    }

    @Override
    public String getRecommendedIndexes() {
        return "SELECT columnName, id, parentRecOptID, recOptID, type, kind, freq, status FROM SYSADMIN.RecommendedIndexes";
    }

    @Override
    public String getRecommendedOptimizations() {
        return "SELECT Enabled, Freq, ID, uuid, MatchDescriptor, Type, dwhState, dwhStateComment, "
                + "lastMaterialized, lastReplicationState, lastReplicationStateComment, lastUsed, matTablePrefix, "
                + "nextReplicationState, nextSelectState, sourceState, sourceStateComment, allowIndexCreationByType, "
                + "allowIndexCreationByStatus FROM SYSADMIN.RecommendedOptimizations";
    }

    @Override
    public String getRecOptSymbols() {
        return "SELECT ID, aggrFunction, alias, recOptId, symbol, type FROM SYSADMIN.RecOptSymbols";
    }

    @Override
    public String getRoles() {
        return "SELECT id, name, allowCreateTempTables, users FROM SYSADMIN.Roles";
    }

    @Override
    public String getScheduleJobs() {
        // Every job appears even without notifications or extra properties, with nulls in those
        // columns. The three aliases of ScheduleJobExtraProperties each match one property name,
        // turning those rows into the calendarFieldType, calendarFieldValue and frequency columns.
        // Columns present in both notification tables are renamed, for example emailJobStatuses
        // and slackEnabled, so their labels stay distinct. A job with several email or Slack rows
        // appears once per combination.
        return "SELECT j.allowIndexCreation, j.deletable, j.deleteOldData, j.description, j.jobName, j.gatherNativeStats, j.groupId, "
                + "j.parallelRunsAllowed, j.retryCounter, j.retryDelay, j.runTimeout, j.owner, j.runAs, j.id, "
                + "j.identityExpression, j.incremental, j.jobType, j.newRowCheckExpression, j.script, j.disabled, j.uuid, "

                + "e.jobStatuses as emailJobStatuses, e.recipients, e.subjectTemplate, e.messageTemplate, e.globalNotification, e.enabled as emailEnabled, "

                + "s.jobStatuses as slackJobStatuses, s.webHookURLs, s.message, s.isFormattedSlackMessage, s.excludedJobs, s.enabled as slackEnabled, "

                + "ep1.val AS calendarFieldType, ep2.val AS calendarFieldValue, ep3.val AS frequency "

                + "FROM SYSADMIN.ScheduleJobs j "
                + "LEFT JOIN SYSADMIN.JobEmailNotifications e ON j.id = e.jobId "
                + "LEFT JOIN SYSADMIN.JobSlackNotifications s ON j.id = s.jobId "
                + "LEFT JOIN SYSADMIN.ScheduleJobExtraProperties ep1 ON j.id = ep1.jobId AND ep1.name = 'CALENDAR_FIELD_TYPE' "
                + "LEFT JOIN SYSADMIN.ScheduleJobExtraProperties ep2 ON j.id = ep2.jobId AND ep2.name = 'CALENDAR_FIELD_VALUE' "
                + "LEFT JOIN SYSADMIN.ScheduleJobExtraProperties ep3 ON j.id = ep3.jobId AND ep3.name = 'FREQUENCY'";
    }

    @Override
    public String getSchedules() {
        return "SELECT chainString, cronExpression, enabled, id, intervl, jobID, nextFireTime, "
                + "startDelay, type, scheduleName, queueHandler, uuid, cronTimezone, \"owner\" FROM SYSADMIN.Schedules";
    }

    @Override
    public String getUsers() {
        // Users whose name ends in @SSO get NULL as the password column and are not passed to
        // getEncryptedUserPwd. Every other user takes the encrypted password from that procedure.
        // UNION rather than UNION ALL also drops duplicate rows.
        return "SELECT id, name, roles, loginAllowed, t.encryptedPwd, concurrentQueries, maxQueryTime, maxRows "
                + "FROM SYSADMIN.Users u, "
                + "TABLE(call SYSADMIN.getEncryptedUserPwd(u.name)) t "
                + "WHERE u.name NOT LIKE '%@SSO' "
                + "UNION "
                + "SELECT id, name, roles, loginAllowed, NULL, concurrentQueries, maxQueryTime, maxRows FROM SYSADMIN.Users u WHERE u.name LIKE '%@SSO'";
    }

    @Override
    public String getUserLimits() {
        // Unlike getUsers, this reads only the name and limit columns, and it returns SSO and
        // non-SSO users alike.
        return "SELECT name, concurrentQueries, maxQueryTime, maxRows FROM SYSADMIN.Users";
    }

    @Override
    public String getViewDefinitions() {
        return "SELECT definition, name, state FROM SYSADMIN.ViewDefinitions";
    }

    @Override
    public String getVirtualSchemas() {
        return "SELECT name FROM SYSADMIN.VirtualSchemas";
    }

    @Override
    public String getViewAndProcCreationOrder() {
        return "SELECT creationOrder FROM (CALL SYSADMIN.getViewAndProcCreationOrder()) C";
    }

    @Override
    public String createOptimizationQuery() {
        // A return-value marker comes first, then one input marker. The caller registers the first
        // as an out parameter and binds the second.
        return "{ ? = call SYSADMIN.createOptimizationQuery(?) }";
    }

    @Override
    public String getServerVersion() {
        return "SELECT version,build FROM TABLE(exec SYSADMIN.getServerVersion()) T;";
    }

    @Override
    public String getSchemaResourceDescriptions() {
        // Merges non-empty descriptions of tables, columns, procedures, functions and their
        // parameters into one fullName and Description list. Tables, procedures and functions give
        // schema.object, while columns and parameters give schema.parent.name. For example, schema
        // s, table t and column c give s.t.c. The single ? takes a schema name, and SYS.upper on
        // both sides makes the match case-insensitive.
        return "Select fullName, Description from ("
            + "SELECT concat(SchemaName,concat('.',Name)) as fullName, Description, SchemaName FROM SYS.Tables where Description is not null AND Description<>'' "
            + "UNION "
            + "SELECT concat(concat(SchemaName,'.'),concat(TableName,concat('.',Name))) as fullName, Description, SchemaName FROM SYS.Columns where Description is not null AND Description<>'' "
            + "UNION "
            + "SELECT concat(SchemaName,concat('.',Name)) as fullName, Description, SchemaName FROM SYS.Procedures where Description is not null AND Description<>'' "
            + "UNION "
            + "SELECT concat(SchemaName,concat('.',Name)) as fullName, Description, SchemaName FROM SYS.Functions where Description is not null AND Description<>'' "
            + "UNION "
            + "SELECT concat(concat(SchemaName,'.'),concat(ProcedureName,concat('.',Name))) as fullName, Description, SchemaName FROM SYS.ProcedureParams where Description is not null AND Description<>''"
            + "UNION "
            + "SELECT concat(concat(SchemaName,'.'),concat(FunctionName,concat('.',Name))) as fullName, Description, SchemaName FROM SYS.FunctionParams where Description is not null AND Description<>''"
            + ") Descriptions where SYS.upper(SchemaName)=SYS.upper(?)";
    }

    @Override
    public String getCreationParams() {
        return "SELECT recOptID, paramKey, paramValue FROM SYSADMIN.CreationParams";
    }

    @Override
    public String getAuthMechanism() {
        return "SELECT authMechanism FROM (CALL SYSADMIN.getAuthMechanism()) a";
    }

    @Override
    public String getLdapAllowCreateTempTables() {
        return "SELECT role, allowCreateTempTables FROM (CALL SYSADMIN.getCreateTempTablesPermissions()) a";
    }

    @Override
    public String getSystemPropertyValues() {
        return "SELECT  propKey, propType, properties FROM SYSADMIN.SystemProperties";
    }

    @Override
    public String getSshKeyPairs() {
        // Reads from SYSADMIN_VDB rather than SYSADMIN, as getSshTunnels also does.
        return "SELECT id, name, privateKey, publicKey FROM SYSADMIN_VDB.SSHCredentials";
    }

    @Override
    public String getSshTunnels() {
        return "SELECT name, localHost, localPort, remoteHost, remotePort, host, portForwardingType, sshPort, keyPairId, "
                + "sshProperties, password, passPhrase, privateKey, proxy, proxyHost, proxyPort, proxyUser, proxyPassword "
                + "FROM SYSADMIN_VDB.SSHTunnel";
    }

    /**
     * getWarning, getModuleName and getReadPathOfAsyncThreadCount are the only String methods in
     * this class that return null.
     */
    @Override
    public String getWarning() {
        return null;
    }

    @Override
    public String getGlobalJobEmailNotification() {
        return "SELECT jobStatuses, recipients, subjectTemplate, messageTemplate, globalNotification, enabled "
                + "FROM SYSADMIN.JobEmailNotifications where jobId is null";
    }

    @Override
    public String getGlobalJobSlackNotification() {
        return "SELECT jobStatuses, webHookURLs, message, isFormattedSlackMessage, globalNotification, enabled, excludedJobs "
                + "FROM SYSADMIN.JobSlackNotifications where jobId is null";
    }

    @Override
    public String getSMTPConfigurations() {
        return "select host, port, ssl, starttls, username, password, fromAddr from (EXEC UTILS.getSmtpConfiguration()) a";
    }

    @Override
    public boolean notEncryptedSshTunnelProxyPassword() {
        return false;
    }

    @Override
    public String getAttrs() {

        // The join keeps only attributes whose name equals an existing table's schemaName and name
        // joined with a dot through ||.
        return "SELECT a.name, a.attributes FROM SYSADMIN.DataCatalogAttributes a JOIN SYS.Tables t ON a.name = t.schemaName || '.' || t.name";

    }

    @Override
    public String getDataShopObjects() {

        // The inner join with SYS.Tables keeps only published entries whose table still exists.
        // DataShopExporter reads schemaName and name from each row.
        return "SELECT ds.schemaName, ds.name FROM SYSADMIN.WebBusinessDataShopPublished ds JOIN SYS.Tables t ON ds.schemaName = t.schemaName AND ds.name = t.name";

    }

    @Override
    public String getServerBuildDate() {

        return "SELECT * FROM (call SYSADMIN.getServerBuildInfo()) a";

    }

    /**
     * Every connector starts at level 1. A connector gains level+1 whenever its translator
     * matches, ignoring case, the base translator of a row already found. If connector A has base
     * translator b and connector B has translator b, A gets level 1 and B gets levels 1 and 2.
     * Each jar keeps only its highest level (idx = 1), and only names like dv-dvconnector-%.jar
     * survive. Those names are lowercased and have the prefix and .jar removed, so
     * dv-dvconnector-abc.jar becomes abc, and B is listed before A.
     */
    @Override
    public String getConnectors() {
        // Follows each connector's base translator chain recursively and lists
        // the deepest (base) connectors first.
        return "WITH RCTE AS ( "

                + "\tSELECT deploymentFile, translator, baseTranslator, 1 AS Lvl FROM SYSADMIN.DVConnectors "

                + "\tUNION ALL "

                + "\tSELECT dvc.deploymentFile, dvc.translator, dvc.baseTranslator, Lvl+1 AS Lvl FROM SYSADMIN.DVConnectors dvc "

                + "\t\tJOIN RCTE rc "

                + "\t\t\tON LCase (dvc.translator) = LCase (rc.baseTranslator) "

                + "\t\t), T AS ( "

                + "\tSELECT deploymentFile,lvl,Row_Number() Over (Partition BY deploymentFile ORDER BY lvl DESC) AS idx FROM RCTE r "

                + "\t\tWHERE lcase(deploymentFile) LIKE 'dv-dvconnector-%.jar' "
                + "    ) SELECT replace(replace(lcase(deploymentFile), 'dv-dvconnector-',  ''), '.jar',  '') AS name, lvl FROM T "

                + "\tWHERE idx = 1 ORDER By lvl DESC ";
    }

    @Override
    public String getReplaceDomainName() {
        return ",";
    }

    @Override
    public String getModuleName() {
        return null;
    }

    @Override
    public String getReadPathOfAsyncThreadCount() {
        return null;
    }

    @Override
    public String getQueueHandlers() {
        return "SELECT queueHandler, threadCount, maxQueueSize, currentlyRunning, totalRuns, estimatedInQueue "
                + "FROM SYSADMIN.JobQueueStats";
    }

    @Override
    public boolean exportFrom2421() {
        return false;
    }

    @Override
    public String getJobUuids() {
        return "SELECT id, uuid FROM SYSADMIN.ScheduleJobs";
    }

    @Override
    public String getScheduleUuids() {
        return "SELECT id, uuid FROM SYSADMIN.Schedules";
    }

    @Override
    public boolean addRoleSsoPostfix() {
        return false;
    }

}
