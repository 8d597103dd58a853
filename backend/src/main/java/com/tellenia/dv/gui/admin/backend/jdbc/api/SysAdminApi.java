/*
 * Wraps server administration procedures and a few system tables as typed Java methods, each built
 * through the call or query builder inherited from Api. A procedure method names the procedure and
 * binds each argument with a java.sql.Types code. It registers any out parameters, then ends with
 * one of three terminals: voidCall when nothing comes back, function when the single out value is
 * cast to the Java return type, or call with a result class or row handler when there are several
 * values or rows. The table-reading methods instead pass an IRowProcessor to query, fill a local
 * collection row by row, and return it after the query finishes. The class adds no fields of its
 * own, so any state lives in the Api base; each method declares BackEndException for failures.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.export.attr.Attr;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.Api;
import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Holds nothing beyond what the constructor hands to Api, so every method runs independently
 * through the inherited builders.
 */
public class SysAdminApi extends Api {

    /**
     * Passes the DataSource and the fixed name SYSADMIN to Api; the procedure names below are
     * given to call without a prefix, while the SQL in the query methods names SYSADMIN tables in
     * full.
     */
    public SysAdminApi(DataSource ds) {
        super(ds, "SYSADMIN");
    }

    /**
     * Sends recOptId as BIGINT and the setting as VARCHAR; no out parameter is registered, so the
     * only sign of failure is a BackEndException.
     */
    public void setRecOptAllowIndexCreationByType(Long recOptId,
            String allowIndexCreationByType) throws BackEndException {
        call("setRecOptAllowIndexCreationByType").in("recOptId", Types.BIGINT,
                recOptId).in("allowIndexCreationByType", Types.VARCHAR,
                allowIndexCreationByType).voidCall();
    }

    /**
     * Binds the template id as BIGINT and its name and two scripts as VARCHAR; addCliTemplate and
     * dropCliTemplate use the same parameter names for the create and delete cases.
     */
    public void editCliTemplate(Long id, String name, String createScript,
            String dropScript) throws BackEndException {
        call("editCliTemplate").in("id", Types.BIGINT, id)
                .in("name", Types.VARCHAR, name)
                .in("createScript", Types.VARCHAR, createScript)
                .in("dropScript", Types.VARCHAR, dropScript).voidCall();
    }

    /**
     * The only out parameter, val, becomes the method result, cast to String;
     * setDefaultOptionValue writes through the same opt parameter name.
     */
    public String getDefaultOptionValue(String opt) throws BackEndException {
        return (String) this.call("getDefaultOptionValue")
                .in("opt", Types.VARCHAR, opt).out("val", Types.VARCHAR)
                .function();
    }

    /**
     * Takes no input; the id out is returned, and the cast throws ClassCastException if the
     * builder yields anything but a Long.
     */
    public Long createCleanupTaskIfAbsent() throws BackEndException {
        return (Long) this.call("createCleanupTaskIfAbsent")
                .out("id", Types.BIGINT).function();
    }

    /**
     * Returns a boxed Boolean, so a caller that assigns it to a primitive boolean unboxes it and
     * gets a NullPointerException if the value is null.
     */
    public Boolean isLoggable(String level, String context)
            throws BackEndException {
        return (Boolean) this.call("isLoggable")
                .in("level", Types.VARCHAR, level)
                .in("context", Types.VARCHAR, context)
                .out("loggable", Types.BOOLEAN).function();
    }

    /**
     * Same shape as setRecOptAllowIndexCreationByType, but the VARCHAR is bound under
     * allowIndexCreationByStatus.
     */
    public void setRecOptAllowIndexCreationByStatus(Long recOptId,
            String allowIndexCreationByStatus) throws BackEndException {
        this.call("setRecOptAllowIndexCreationByStatus")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("allowIndexCreationByStatus", Types.VARCHAR,
                        allowIndexCreationByStatus).voidCall();
    }

    /**
     * Submits the whole text as one VARCHAR; importView has the same shape for its own procedure.
     */
    public void importProcedure(String text) throws BackEndException {
        this.call("importProcedure").in("text", Types.VARCHAR, text)
                .voidCall();
    }

    /**
     * The order comes back as one unparsed VARCHAR string, so any splitting into names is left to
     * the caller.
     */
    public String getViewAndProcCreationOrder() throws BackEndException {

        return (String) this.call("getViewAndProcCreationOrder")
                .out("creationOrder", Types.VARCHAR).function();
    }

    /**
     * Refreshes one schema by name; refreshAllSchemas is the separate no-argument procedure.
     */
    public void refreshSchema(String name) throws BackEndException {
        this.call("refreshSchema").in("name", Types.VARCHAR, name).voidCall();
    }

    /**
     * Binds two BIGINT ids and three VARCHAR values and returns the id out; createIndex takes the
     * same inputs plus tableName.
     */
    public Long importIndex(Long recOptId, String columnName,
            String indexType, Long parentRecOptID, String indexKind)
            throws BackEndException {
        return (Long) this.call("importIndex")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("columnName", Types.VARCHAR, columnName)
                .in("indexType", Types.VARCHAR, indexType)
                .in("parentRecOptID", Types.BIGINT, parentRecOptID)
                .in("indexKind", Types.VARCHAR, indexKind)
                .out("id", Types.BIGINT).function();

    }

    /**
     * Uses the parameter names nameInDv and nameInSource, the same names getCurrentDWH registers
     * as outputs.
     */
    public void setCurrentDWH(String nameInDv, String nameInSource)
            throws BackEndException {
        this.call("setCurrentDWH").in("nameInDv", Types.VARCHAR, nameInDv)
                .in("nameInSource", Types.VARCHAR, nameInSource).voidCall();
    }

    /**
     * One VARCHAR name; refreshAllDataSources calls its own procedure with no inputs.
     */
    public void refreshDataSource(String name) throws BackEndException {
        this.call("refreshDataSource").in("name", Types.VARCHAR, name)
                .voidCall();

    }

    /**
     * elementName is the only input and nothing is returned.
     */
    public void deleteStatistics(String elementName) throws BackEndException {
        this.call("deleteStatistics")
                .in("elementName", Types.VARCHAR, elementName).voidCall();
    }

    /**
     * Both the optimization id and the frequency are bound as BIGINT.
     */
    public void setOptimizationFrequency(Long optimizationId, Long frequency)
            throws BackEndException {
        this.call("setOptimizationFrequency")
                .in("optimizationId", Types.BIGINT, optimizationId)
                .in("frequency", Types.BIGINT, frequency).voidCall();

    }

    /**
     * Removes by name; recreateConnection and createConnection take the same name parameter.
     */
    public void removeConnection(String name) throws BackEndException {
        this.call("removeConnection").in("name", Types.VARCHAR, name)
                .voidCall();
    }

    /**
     * maxRows is bound as INTEGER. The result is not returned; the supplied
     * CheckSortOrderRowHandler is handed to call, so whatever it gathers stays in the handler.
     */
    public void checkSortOrder(String schemaName, String tableName,
            String columnName, Integer maxRows,
            CheckSortOrderRowHandler processor) throws BackEndException {
        this.call("checkSortOrder").in("schemaName", Types.VARCHAR, schemaName)
                .in("tableName", Types.VARCHAR, tableName)
                .in("columnName", Types.VARCHAR, columnName)
                .in("maxRows", Types.INTEGER, maxRows).call(processor);
    }

    /**
     * Same shape as importProcedure: one VARCHAR text, no result.
     */
    public void importView(String text) throws BackEndException {
        this.call("importView").in("text", Types.VARCHAR, text).voidCall();

    }

    /**
     * Identifies the index by its id; dropPhysical is bound as BOOLEAN, while dropIndexByName uses
     * table and index names and takes no such flag.
     */
    public void dropIndexById(Long indexId, Boolean dropPhysical)
            throws BackEndException {
        this.call("dropIndexById").in("indexId", Types.BIGINT, indexId)
                .in("dropPhysical", Types.BOOLEAN, dropPhysical).voidCall();
    }

    /**
     * Both names are VARCHAR; there is no physical-drop flag in this variant.
     */
    public void dropIndexByName(String tableName, String indexName)
            throws BackEndException {
        this.call("dropIndexByName").in("tableName", Types.VARCHAR, tableName)
                .in("indexName", Types.VARCHAR, indexName).voidCall();
    }

    /**
     * Takes only the optimization id as BIGINT.
     */
    public void deleteOptimization(Long id) throws BackEndException {
        this.call("deleteOptimization").in("id", Types.BIGINT, id).voidCall();

    }

    /**
     * Registers the version and build outs with no inputs and asks the builder for a ServerVersion
     * instance as the typed result.
     */
    public ServerVersion getServerVersion() throws BackEndException {
        return this.call("getServerVersion").out("version", Types.VARCHAR)
                .out("build", Types.VARCHAR).call(ServerVersion.class);

    }

    /**
     * Calls the getServerBuildInfo procedure, whose name differs from this method's; only its
     * buildDate out is registered and returned.
     */
    public String getServerBuildDate() throws BackEndException {
        return (String) this.call("getServerBuildInfo")
                .out("buildDate", Types.VARCHAR).function();
    }

    /**
     * The Java parameter runTimeOut is bound under the name runtimeOut, as in every job method
     * here, and the new job id arrives in the jobID out.
     */
    public Long createGatherStatisticsJob(String datasource,
            Boolean gatherTableCardinalities,
            Boolean gatherColumnCardinalities, Boolean gatherNetworkStats,
            String excludeTables, int retryCounter, int retryDelay,
            int runTimeOut) throws BackEndException {
        return (Long) this.call("createGatherStatisticsJob")
                .in("datasource", Types.VARCHAR, datasource)
                .in("gatherTableCardinalities", Types.BOOLEAN,
                        gatherTableCardinalities)
                .in("gatherColumnCardinalities", Types.BOOLEAN,
                        gatherColumnCardinalities)
                .in("gatherNetworkStats", Types.BOOLEAN, gatherNetworkStats)
                .in("excludeTables", Types.VARCHAR, excludeTables)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("jobID", Types.BIGINT)
                .function();
    }

    /**
     * The password is bound as given as a VARCHAR; the new user's id comes back from the id out.
     */
    public Long addUser(String name, String pwd, String role_name)
            throws BackEndException {

        return (Long) this.call("addUser").in("name", Types.VARCHAR, name)
                .in("pwd", Types.VARCHAR, pwd)
                .in("role_name", Types.VARCHAR, role_name)
                .out("id", Types.BIGINT).function();

    }

    /**
     * Takes a user name and a role name under user_name and role_name; deleteUserRole uses the
     * same two parameter names.
     */
    public void addUserRole(String user_name, String role_name)
            throws BackEndException {
        this.call("addUserRole").in("user_name", Types.VARCHAR, user_name)
                .in("role_name", Types.VARCHAR, role_name).voidCall();

    }

    /**
     * No inputs; every row goes to the supplied handler, and nothing is returned here.
     */
    public void getAllDataSourcesMetadataDiff(
            GetAllDataSourcesMetadataDiffRowHandler processor)
            throws BackEndException {
        this.call("getAllDataSourcesMetadataDiff").call(processor);

    }

    /**
     * Rows from dumpConfig go to the handler; backupConfig takes the same dbName plus a filePath
     * and returns nothing.
     */
    public void dumpConfig(String dbName, DumpConfigRowHandler processor)
            throws BackEndException {
        this.call("dumpConfig").in("dbName", Types.VARCHAR, dbName)
                .call(processor);

    }

    /**
     * Both the database name and the target path are plain VARCHAR values.
     */
    public void backupConfig(String dbName, String filePath)
            throws BackEndException {
        this.call("backupConfig").in("dbName", Types.VARCHAR, dbName)
                .in("filePath", Types.VARCHAR, filePath).voidCall();

    }

    /**
     * Identifies the index by recOptId, column name and index type rather than by its own id;
     * dropPhysical is BOOLEAN.
     */
    public void dropIndex(Long recOptId, String columnName, String indexType,
            Boolean dropPhysical) throws BackEndException {
        this.call("dropIndex").in("recOptId", Types.BIGINT, recOptId)
                .in("columnName", Types.VARCHAR, columnName)
                .in("indexType", Types.VARCHAR, indexType)
                .in("dropPhysical", Types.BOOLEAN, dropPhysical).voidCall();

    }

    /**
     * Binds the schedule id and the flag; a Boolean null is passed to the builder as is.
     */
    public void enableSchedule(Long id, Boolean enabled)
            throws BackEndException {
        this.call("enableSchedule").in("id", Types.BIGINT, id)
                .in("enabled", Types.BOOLEAN, enabled).voidCall();
    }

    /**
     * The whole script travels as one VARCHAR in a single call.
     */
    public void executeCli(String script) throws BackEndException {
        this.call("executeCli").in("script", Types.VARCHAR, script).voidCall();
    }

    /**
     * Binds the resource name and the remark text, both VARCHAR.
     */
    public void setRemark(String name, String remark) throws BackEndException {
        this.call("setRemark").in("name", Types.VARCHAR, name)
                .in("remark", Types.VARCHAR, remark).voidCall();

    }

    /**
     * Returns the query text from the query out, cast to String.
     */
    public String createOptimizationQuery(Long optimizationId)
            throws BackEndException {

        return (String) this.call("createOptimizationQuery")
                .in("optimizationId", Types.BIGINT, optimizationId)
                .out("query", Types.VARCHAR).function();
    }

    /**
     * Same three parameters as createConnection, sent to the importConnection procedure instead.
     */
    public void importConnection(String name, String jbossCLITemplateName,
            String connectionOrResourceAdapterProperties)
            throws BackEndException {
        this.call("importConnection").in("name", Types.VARCHAR, name)
                .in("jbossCLITemplateName", Types.VARCHAR, jbossCLITemplateName)
                .in("connectionOrResourceAdapterProperties", Types.VARCHAR,
                        connectionOrResourceAdapterProperties).voidCall();
    }

    /**
     * Takes the same nine settings as createSchedule, with id in place of jobId and no out;
     * intervl is the parameter name used by the procedure.
     */
    public void updateSchedule(Long id, String type, Long intervl,
            Long startDelay, String cronExpression, Boolean enabled,
            Long chainedToScheduleId, String chainCondition,
            String chainString) throws BackEndException {

        this.call("updateSchedule").in("id", Types.BIGINT, id)
                .in("type", Types.VARCHAR, type)
                .in("intervl", Types.BIGINT, intervl)
                .in("startDelay", Types.BIGINT, startDelay)
                .in("cronExpression", Types.VARCHAR, cronExpression)
                .in("enabled", Types.BOOLEAN, enabled)
                .in("chainedToScheduleId", Types.BIGINT, chainedToScheduleId)
                .in("chainCondition", Types.VARCHAR, chainCondition)
                .in("chainString", Types.VARCHAR, chainString).voidCall();
    }

    /**
     * Deletes a role by name; renameRole and addRole use the same name parameter.
     */
    public void deleteRole(String name) throws BackEndException {
        this.call("deleteRole").in("name", Types.VARCHAR, name).voidCall();
    }

    /**
     * Binds the current name and the new name, both VARCHAR.
     */
    public void renameUser(String name, String newName)
            throws BackEndException {
        this.call("renameUser").in("name", Types.VARCHAR, name)
                .in("newName", Types.VARCHAR, newName).voidCall();

    }

    /**
     * loginAllowed is a primitive boolean, so unlike the Boolean flags elsewhere it can never be
     * null.
     */
    public void allowUserLogin(String name, boolean loginAllowed)
            throws BackEndException {
        this.call("allowUserLogin").in("name", Types.VARCHAR, name)
                .in("loginAllowed", Types.BOOLEAN, loginAllowed).voidCall();

    }

    /**
     * Two VARCHAR inputs and six VARCHAR outs; the builder packs the outs into a
     * ResourceDependencies result.
     */
    public ResourceDependencies getResourceDependencies(String resourceName,
            String resourceType) throws BackEndException {
        return this.call("getResourceDependencies")
                .in("resourceName", Types.VARCHAR, resourceName)
                .in("resourceType", Types.VARCHAR, resourceType)
                .out("dependentResourceName", Types.VARCHAR)
                .out("dependentResourceType", Types.VARCHAR)
                .out("parentResourceName", Types.VARCHAR)
                .out("parentResourceType", Types.VARCHAR)
                .out("permissionRoleName", Types.VARCHAR)
                .out("permissionText", Types.VARCHAR)
                .call(ResourceDependencies.class);
    }

    /**
     * Reads back the two names that setCurrentDWH binds, as a CurrentDWH result.
     */
    public CurrentDWH getCurrentDWH() throws BackEndException {
        return this.call("getCurrentDWH").out("nameInDv", Types.VARCHAR)
                .out("nameInSource", Types.VARCHAR).call(CurrentDWH.class);
    }

    /**
     * Takes no arguments and returns nothing.
     */
    public void resetCliTemplates() throws BackEndException {
        this.call("resetCliTemplates").voidCall();

    }

    /**
     * Sends the same first five inputs as createGatherStatisticsJob but no retry or timeout
     * settings, and uses voidCall, so no job id is returned.
     */
    public void gatherStatistics(String datasource,
            Boolean gatherTableCardinalities,
            Boolean gatherColumnCardinalities, Boolean gatherNetworkStats,
            String excludeTables) throws BackEndException {

        this.call("gatherStatistics")
                .in("datasource", Types.VARCHAR, datasource)
                .in("gatherTableCardinalities", Types.BOOLEAN,
                        gatherTableCardinalities)
                .in("gatherColumnCardinalities", Types.BOOLEAN,
                        gatherColumnCardinalities)
                .in("gatherNetworkStats", Types.BOOLEAN, gatherNetworkStats)
                .in("excludeTables", Types.VARCHAR, excludeTables).voidCall();
    }

    /**
     * Deletes a schedule by its BIGINT id.
     */
    public void deleteSchedule(Long id) throws BackEndException {
        this.call("deleteSchedule").in("id", Types.BIGINT, id).voidCall();

    }

    /**
     * cardinality is bound as INTEGER, so values above Integer.MAX_VALUE cannot be passed here.
     */
    public void setTableStats(String tableName, Integer cardinality)
            throws BackEndException {
        this.call("setTableStats").in("tableName", Types.VARCHAR, tableName)
                .in("cardinality", Types.INTEGER, cardinality).voidCall();

    }

    /**
     * Same two-name shape as renameUser, for roles.
     */
    public void renameRole(String name, String newName)
            throws BackEndException {
        this.call("renameRole").in("name", Types.VARCHAR, name)
                .in("newName", Types.VARCHAR, newName).voidCall();

    }

    /**
     * Thirteen inputs, including two TIMESTAMP values; the new record's id is read from the
     * optimizationID out.
     */
    public Long importOptimization(String matchDescriptor,
            String matTablePrefix, String optType, Boolean enabled,
            Integer frequency, Timestamp lastUsed, Timestamp lastMaterialized,
            String dwhState, String dwhStateComment, String lastReplState,
            String lastReplStateComment, String sourceState,
            String sourceStateComment) throws BackEndException {
        return (Long) this.call("importOptimization")
                .in("matchDescriptor", Types.VARCHAR, matchDescriptor)
                .in("matTablePrefix", Types.VARCHAR, matTablePrefix)
                .in("optType", Types.VARCHAR, optType)
                .in("enabled", Types.BOOLEAN, enabled)
                .in("frequency", Types.INTEGER, frequency)
                .in("lastUsed", Types.TIMESTAMP, lastUsed)
                .in("lastMaterialized", Types.TIMESTAMP, lastMaterialized)
                .in("dwhState", Types.VARCHAR, dwhState)
                .in("dwhStateComment", Types.VARCHAR, dwhStateComment)
                .in("lastReplState", Types.VARCHAR, lastReplState)
                .in("lastReplStateComment", Types.VARCHAR, lastReplStateComment)
                .in("sourceState", Types.VARCHAR, sourceState)
                .in("sourceStateComment", Types.VARCHAR, sourceStateComment)
                .out("optimizationID", Types.BIGINT).function();
    }

    /**
     * allowIndexCreation and indexCreationByStatus go as VARCHAR, gatherNativeStats as BOOLEAN,
     * and the four int settings as INTEGER.
     */
    public Long createOptimizationJob(Long recOptId,
            String allowIndexCreation, Boolean gatherNativeStats,
            String indexCreationByStatus, int parallelRunsAllowed,
            int retryCounter, int retryDelay, int runTimeOut)
            throws BackEndException {
        return (Long) this.call("createOptimizationJob")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("allowIndexCreation", Types.VARCHAR, allowIndexCreation)
                .in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)
                .in("indexCreationByStatus", Types.VARCHAR,
                        indexCreationByStatus).out("id", Types.BIGINT)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut).function();
    }

    /**
     * refreshTarget is a primitive boolean; the job id is read from the jobid out, lower case
     * unlike jobID in createGatherStatisticsJob.
     */
    public Long createCopyOverSourceTableJob(String sourceTable,
            String targetTable, String cleanupMethod, String description,
            boolean refreshTarget, int retryCounter, int retryDelay,
            int runTimeOut) throws BackEndException {

        return (Long) this.call("createCopyOverSourceTableJob")
                .in("sourceTable", Types.VARCHAR, sourceTable)
                .in("targetTable", Types.VARCHAR, targetTable)
                .in("cleanupMethod", Types.VARCHAR, cleanupMethod)
                .in("description", Types.VARCHAR, description)
                .in("refreshTarget", Types.BOOLEAN, refreshTarget)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("jobid", Types.BIGINT).function();
    }

    /**
     * No inputs; refreshes through its own procedure rather than by looping over
     * refreshDataSource.
     */
    public void refreshAllDataSources() throws BackEndException {
        this.call("refreshAllDataSources").voidCall();

    }

    /**
     * The three names are bound under snake_case parameter names; result rows go to
     * BatchUpdateRowHandler and nothing is returned.
     */
    public void batchUpdate(String dwh_table, String source_table,
            String identity_expression, BatchUpdateRowHandler processor)
            throws BackEndException {
        this.call("batchUpdate").in("dwh_table", Types.VARCHAR, dwh_table)
                .in("source_table", Types.VARCHAR, source_table)
                .in("identity_expression", Types.VARCHAR, identity_expression)
                .call(processor);

    }

    /**
     * Identifies the schema by BIGINT id and binds the new name as VARCHAR.
     */
    public void renameVirtualSchema(Long id, String name)
            throws BackEndException {
        this.call("renameVirtualSchema").in("id", Types.BIGINT, id)
                .in("name", Types.VARCHAR, name).voidCall();
    }

    /**
     * Same four VARCHAR inputs as createDataSource, sent to importDataSource.
     */
    public void importDataSource(String name, String translator,
            String modelProperties, String translatorProperties)
            throws BackEndException {
        this.call("importDataSource").in("name", Types.VARCHAR, name)
                .in("translator", Types.VARCHAR, translator)
                .in("modelProperties", Types.VARCHAR, modelProperties)
                .in("translatorProperties", Types.VARCHAR, translatorProperties)
                .voidCall();
    }

    /**
     * Query ids are Long and bound as BIGINT, while killSession takes a String id.
     */
    public void killQuery(Long id) throws BackEndException {
        this.call("killQuery").in("id", Types.BIGINT, id).voidCall();

    }

    /**
     * The Java parameter id is bound under the procedure's parameter name sessionId as VARCHAR.
     */
    public void killSession(String id) throws BackEndException {
        this.call("killSession").in("sessionId", Types.VARCHAR, id).voidCall();

    }

    /**
     * Accepts either a match descriptor or a select query in one VARCHAR; both outs, id and type,
     * are packed into a CreateOptimization result.
     */
    public CreateOptimization createOptimization(
            String matchDescriptorOrSelectQuery) throws BackEndException {
        return this.call("createOptimization")
                .in("matchDescriptorOrSelectQuery", Types.VARCHAR,
                        matchDescriptorOrSelectQuery)
                .out("optimizationID", Types.BIGINT)
                .out("optimizationType", Types.VARCHAR)
                .call(CreateOptimization.class);
    }

    /**
     * Binds six inputs and returns the id out as Long.
     */
    public Long createIndex(Long recOptId, String columnName, String indexType,
            Long parentRecOptID, String indexKind, String tableName)
            throws BackEndException {
        return (Long) this.call("createIndex")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("columnName", Types.VARCHAR, columnName)
                .in("indexType", Types.VARCHAR, indexType)
                .in("parentRecOptID", Types.BIGINT, parentRecOptID)
                .in("indexKind", Types.VARCHAR, indexKind)
                .in("tableName", Types.VARCHAR, tableName)
                .out("id", Types.BIGINT).function();
    }

    /**
     * Calls the same createIndex procedure as the method above but binds only columnName,
     * indexKind and tableName, registers no out and ends with voidCall, so no id is returned.
     */
    public void createTableIndex(String columnName, String indexKind,
            String tableName) throws BackEndException {
        this.call("createIndex").in("columnName", Types.VARCHAR, columnName)
                .in("indexKind", Types.VARCHAR, indexKind)
                .in("tableName", Types.VARCHAR, tableName).voidCall();

    }

    /**
     * No inputs; the single-schema form is refreshSchema.
     */
    public void refreshAllSchemas() throws BackEndException {
        this.call("refreshAllSchemas").voidCall();
    }

    /**
     * Deletes a user by name.
     */
    public void deleteUser(String name) throws BackEndException {
        this.call("deleteUser").in("name", Types.VARCHAR, name).voidCall();
    }

    /**
     * The template name and the connection properties are each sent as a single VARCHAR.
     */
    public void createConnection(String name, String jbossCLITemplateName,
            String connectionOrResourceAdapterProperties)
            throws BackEndException {
        this.call("createConnection").in("name", Types.VARCHAR, name)
                .in("jbossCLITemplateName", Types.VARCHAR, jbossCLITemplateName)
                .in("connectionOrResourceAdapterProperties", Types.VARCHAR,
                        connectionOrResourceAdapterProperties).voidCall();

    }

    /**
     * Sets the status of one index, found by its BIGINT id.
     */
    public void setIndexStatus(Long indexId, String indexStatus)
            throws BackEndException {
        this.call("setIndexStatus").in("indexId", Types.BIGINT, indexId)
                .in("indexStatus", Types.VARCHAR, indexStatus).voidCall();
    }

    /**
     * The chain binds description before parallelRunsAllowed, unlike the signature order; the new
     * job id comes from the jobid out.
     */
    public Long createSQLJob(String script, int parallelRunsAllowed,
            String description, int retryCounter, int retryDelay, int runTimeOut)
            throws BackEndException {

        return (Long) this.call("createSQLJob")
                .in("script", Types.VARCHAR, script)
                .in("description", Types.VARCHAR, description)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("jobid", Types.BIGINT).function();
    }

    /**
     * jobid is a primitive long here, so it cannot be null, while changeSQLJob takes a Long.
     */
    public void changeJobParameters(long jobid, int parallelRunsAllowed,
            int retryCounter, int retryDelay, int runTimeOut)
            throws BackEndException {
        this.call("changeJobParameters").in("jobid", Types.BIGINT, jobid)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut).voidCall();
    }

    /**
     * Binds all ten settings, including jobName, which createCopyOverSourceTableJob does not take.
     */
    public void changeCopyOverSourceTableJob(long jobid, String cleanupMethod,
            String description, String jobName, boolean refreshTarget,
            int retryCounter, int retryDelay, int runTimeOut,
            String sourceTable, String targetTable) throws BackEndException {
        this.call("changeCopyOverSourceTableJob")
                .in("jobid", Types.BIGINT, jobid)
                .in("cleanupMethod", Types.VARCHAR, cleanupMethod)
                .in("description", Types.VARCHAR, description)
                .in("jobName", Types.VARCHAR, jobName)
                .in("refreshTarget", Types.BOOLEAN, refreshTarget)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .in("sourceTable", Types.VARCHAR, sourceTable)
                .in("targetTable", Types.VARCHAR, targetTable).voidCall();
    }

    /**
     * Passes the input to the md5 procedure and returns its hash out as a String.
     */
    public String md5(String param) throws BackEndException {
        return (String) this.call("md5").in("param", Types.VARCHAR, param)
                .out("hash", Types.VARCHAR).function();
    }

    /**
     * Three-input form; both overloads send the role under the role_name parameter.
     */
    public void setPermissions(String role_name, String resourceName,
            String permissions) throws BackEndException {
        this.call("setPermissions").in("role_name", Types.VARCHAR, role_name)
                .in("resourceName", Types.VARCHAR, resourceName)
                .in("permissions", Types.VARCHAR, permissions).voidCall();
    }

    /**
     * Adds condition, isConstraint, mask and maskOrder to the three inputs of the shorter
     * overload; maskOrder is INTEGER.
     */
    public void setPermissions(String roleName, String resourceName,
            String permissions, String condition, Boolean isConstraint,
            String mask, Integer maskOrder) throws BackEndException {

        this.call("setPermissions").in("role_name", Types.VARCHAR, roleName)
                .in("resourceName", Types.VARCHAR, resourceName)
                .in("permissions", Types.VARCHAR, permissions)
                .in("condition", Types.VARCHAR, condition)
                .in("isConstraint", Types.BOOLEAN, isConstraint)
                .in("mask", Types.VARCHAR, mask)
                .in("maskOrder", Types.INTEGER, maskOrder).voidCall();

    }

    /**
     * Returns the new schema's id; renameVirtualSchema and dropVirtualSchema later address it by
     * that id.
     */
    public Long createVirtualSchema(String name) throws BackEndException {
        return (Long) this.call("createVirtualSchema")
                .in("name", Types.VARCHAR, name).out("id", Types.BIGINT)
                .function();

    }

    /**
     * Writes through the same opt parameter name that getDefaultOptionValue reads.
     */
    public void setDefaultOptionValue(String opt, String val)
            throws BackEndException {
        this.call("setDefaultOptionValue").in("opt", Types.VARCHAR, opt)
                .in("val", Types.VARCHAR, val).voidCall();

    }

    /**
     * The parameter names here start with a capital letter, and the INTEGER out RowsUpdated is
     * returned as an Integer.
     */
    public Integer refreshMatView(String viewName, Boolean invalidate)
            throws BackEndException {
        return (Integer) this.call("refreshMatView")
                .in("ViewName", Types.VARCHAR, viewName)
                .in("Invalidate", Types.BOOLEAN, invalidate)
                .out("RowsUpdated", Types.INTEGER).function();
    }

    /**
     * Nine inputs matching updateSchedule, with jobId first; the new schedule id comes from the id
     * out.
     */
    public Long createSchedule(Long jobId, String type, Long intervl,
            Long startDelay, String cronExpression, Boolean enabled,
            Long chainedToScheduleId, String chainCondition,
            String chainString) throws BackEndException {
        return (Long) this.call("createSchedule")
                .in("jobId", Types.BIGINT, jobId)
                .in("type", Types.VARCHAR, type)
                .in("intervl", Types.BIGINT, intervl)
                .in("startDelay", Types.BIGINT, startDelay)
                .in("cronExpression", Types.VARCHAR, cronExpression)
                .in("enabled", Types.BOOLEAN, enabled)
                .in("chainedToScheduleId", Types.BIGINT, chainedToScheduleId)
                .in("chainCondition", Types.VARCHAR, chainCondition)
                .in("chainString", Types.VARCHAR, chainString)
                .out("id", Types.BIGINT).function();
    }

    /**
     * Single-source form of getAllDataSourcesMetadataDiff: the name is bound and rows go to the
     * handler.
     */
    public void getDataSourceMetadataDiff(String name,
            GetDataSourceMetadataDiffRowHandler processor)
            throws BackEndException {

        this.call("getDataSourceMetadataDiff")
                .in("name", Types.VARCHAR, name).call(processor);
    }

    /**
     * Removes a data source by name.
     */
    public void removeDataSource(String name) throws BackEndException {

        this.call("removeDataSource").in("name", Types.VARCHAR, name)
                .voidCall();

    }

    /**
     * Binds the optimization id and two BOOLEAN flags, enable and materializeNow.
     */
    public void enableOptimization(Long id, Boolean enable,
            Boolean materializeNow) throws BackEndException {
        this.call("enableOptimization").in("id", Types.BIGINT, id)
                .in("enable", Types.BOOLEAN, enable)
                .in("materializeNow", Types.BOOLEAN, materializeNow)
                .voidCall();

    }

    /**
     * Takes the same user_name and role_name pair as addUserRole.
     */
    public void deleteUserRole(String user_name, String role_name)
            throws BackEndException {
        this.call("deleteUserRole").in("user_name", Types.VARCHAR, user_name)
                .in("role_name", Types.VARCHAR, role_name).voidCall();
    }

    /**
     * Binds four VARCHAR values and recOptId, and returns the recOptSymbolID out.
     */
    public Long importRecOptSymbol(String aggrFunction, String alias,
            String symbol, String type, Long recOptId) throws BackEndException {
        return (Long) this.call("importRecOptSymbol")
                .in("aggrFunction", Types.VARCHAR, aggrFunction)
                .in("alias", Types.VARCHAR, alias)
                .in("symbol", Types.VARCHAR, symbol)
                .in("type", Types.VARCHAR, type)
                .in("recOptId", Types.BIGINT, recOptId)
                .out("recOptSymbolID", Types.BIGINT).function();
    }

    /**
     * The chain binds newRowCheckExpression through gatherNativeStats before parallelRunsAllowed,
     * a different order from the signature; the id out is returned.
     */
    public Long createIncrementalOptimizationJob(Long recOptId,
            int parallelRunsAllowed, String newRowCheckExpression,
            String identityExpression, Boolean deleteOldData,
            Boolean gatherNativeStats, int retryCounter, int retryDelay,
            int runTimeOut) throws BackEndException {
        return (Long) this.call("createIncrementalOptimizationJob")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("newRowCheckExpression", Types.VARCHAR,
                        newRowCheckExpression)
                .in("identityExpression", Types.VARCHAR, identityExpression)
                .in("deleteOldData", Types.BOOLEAN, deleteOldData)
                .in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("id", Types.BIGINT).function();
    }

    /**
     * Same inputs as createIncrementalOptimizationJob with jobId in place of recOptId, and it also
     * returns an id out as Long.
     */
    public Long changeIncrementalOptimizationJob(Long jobId,
            int parallelRunsAllowed, String newRowCheckExpression,
            String identityExpression, Boolean deleteOldData,
            Boolean gatherNativeStats, int retryCounter, int retryDelay,
            int runTimeOut) throws BackEndException {
        return (Long) this.call("changeIncrementalOptimizationJob")
                .in("jobId", Types.BIGINT, jobId)
                .in("newRowCheckExpression", Types.VARCHAR, newRowCheckExpression)
                .in("identityExpression", Types.VARCHAR, identityExpression)
                .in("deleteOldData", Types.BOOLEAN, deleteOldData)
                .in("gatherNativeStats", Types.BOOLEAN, gatherNativeStats)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut)
                .out("id", Types.BIGINT).function();
    }

    /**
     * Returns the new role id from the id out.
     */
    public Long addRole(String name) throws BackEndException {
        return (Long) this.call("addRole").in("name", Types.VARCHAR, name)
                .out("id", Types.BIGINT).function();

    }

    /**
     * jobid is a boxed Long here; the other six values are bound as in createSQLJob.
     */
    public void changeSQLJob(Long jobid, String script, String description,
            int parallelRunsAllowed, int retryCounter, int retryDelay,
            int runTimeOut) throws BackEndException {
        this.call("changeSQLJob").in("jobid", Types.BIGINT, jobid)
                .in("script", Types.VARCHAR, script)
                .in("description", Types.VARCHAR, description)
                .in("parallelRunsAllowed", Types.INTEGER, parallelRunsAllowed)
                .in("retryCounter", Types.INTEGER, retryCounter)
                .in("retryDelay", Types.INTEGER, retryDelay)
                .in("runtimeOut", Types.INTEGER, runTimeOut).voidCall();
    }

    /**
     * Drops a template by its BIGINT id.
     */
    public void dropCliTemplate(Long id) throws BackEndException {
        this.call("dropCliTemplate").in("id", Types.BIGINT, id).voidCall();
    }

    /**
     * Returns the new template id; editCliTemplate and dropCliTemplate address it by that id.
     */
    public Long addCliTemplate(String name, String createScript,
            String dropScript) throws BackEndException {
        return (Long) this.call("addCliTemplate")
                .in("name", Types.VARCHAR, name)
                .in("createScript", Types.VARCHAR, createScript)
                .in("dropScript", Types.VARCHAR, dropScript)
                .out("id", Types.BIGINT).function();
    }

    /**
     * max and min are bound as VARCHAR whatever the column type is; both counts are INTEGER.
     */
    public void setColumnStats(String tableName, String columnName,
            Integer distinctCount, Integer nullCount, String max, String min)
            throws BackEndException {
        this.call("setColumnStats").in("tableName", Types.VARCHAR, tableName)
                .in("columnName", Types.VARCHAR, columnName)
                .in("distinctCount", Types.INTEGER, distinctCount)
                .in("nullCount", Types.INTEGER, nullCount)
                .in("max", Types.VARCHAR, max).in("min", Types.VARCHAR, min)
                .voidCall();

    }

    /**
     * Deletes a scheduler job by its BIGINT id.
     */
    public void deleteSchedulerJob(Long id) throws BackEndException {
        call("deleteSchedulerJob").in("id", Types.BIGINT, id).voidCall();

    }

    /**
     * Registers eight outs, two TIMESTAMP, one BOOLEAN, one INTEGER and four VARCHAR, and asks the
     * builder for an InstalledLicense built from them.
     */
    public InstalledLicense getInstalledLicense() throws BackEndException {
        return call("getInstalledLicense").out("expDate", Types.TIMESTAMP)
                .out("trial", Types.BOOLEAN).out("holder", Types.VARCHAR)
                .out("startDate", Types.TIMESTAMP)
                .out("consumerType", Types.VARCHAR)
                .out("consumerAmount", Types.INTEGER).out("info", Types.VARCHAR)
                .out("limitInfo", Types.VARCHAR)
                .call(InstalledLicense.class);
    }

    /**
     * Same four VARCHAR inputs as importDataSource.
     */
    public void createDataSource(String name, String translator,
            String modelProperties, String translatorProperties)
            throws BackEndException {
        call("createDataSource").in("name", Types.VARCHAR, name)
                .in("translator", Types.VARCHAR, translator)
                .in("modelProperties", Types.VARCHAR, modelProperties)
                .in("translatorProperties", Types.VARCHAR, translatorProperties)
                .voidCall();

    }

    /**
     * Two TIMESTAMP inputs plus names and recOptId; the new table record's id comes from the id
     * out.
     */
    public Long importMatTable(String accessState, Timestamp creationTime,
            Timestamp lastModifiedTime, String name, Long recOptId,
            String matTableType) throws BackEndException {
        return (Long) this.call("importMatTable")
                .in("accessState", Types.VARCHAR, accessState)
                .in("creationTime", Types.TIMESTAMP, creationTime)
                .in("lastModifiedTime", Types.TIMESTAMP, lastModifiedTime)
                .in("name", Types.VARCHAR, name)
                .in("recOptId", Types.BIGINT, recOptId)
                .in("matTableType", Types.VARCHAR, matTableType)
                .out("id", Types.BIGINT).function();
    }

    /**
     * recOptId is a primitive long; the new parameter's id is returned as Long.
     */
    public Long createCreationParam(long recOptId, String paramKey,
            String paramValue) throws BackEndException {
        return (Long) this.call("createCreationParam")
                .in("recOptId", Types.BIGINT, recOptId)
                .in("paramKey", Types.VARCHAR, paramKey)
                .in("paramValue", Types.VARCHAR, paramValue)
                .out("id", Types.BIGINT).function();
    }

    /**
     * Edits by the id createCreationParam returned; key and value are both VARCHAR.
     */
    public void editCreationParam(long id, String paramKey, String paramValue)
            throws BackEndException {
        this.call("editCreationParam").in("id", Types.BIGINT, id)
                .in("paramKey", Types.VARCHAR, paramKey)
                .in("paramValue", Types.VARCHAR, paramValue).voidCall();
    }

    /**
     * Drops a creation parameter by its id.
     */
    public void dropCreationParam(long id) throws BackEndException {
        this.call("dropCreationParam").in("id", Types.BIGINT, id).voidCall();
    }

    /**
     * Takes only the connection name, with no template or properties.
     */
    public void recreateConnection(String name) throws BackEndException {
        this.call("recreateConnection").in("name", Types.VARCHAR, name)
                .voidCall();
    }

    /**
     * The new password is bound as given as a VARCHAR.
     */
    public void changeUserPwd(String name, String pwd)
            throws BackEndException {
        this.call("changeUserPwd").in("name", Types.VARCHAR, name)
                .in("pwd", Types.VARCHAR, pwd).voidCall();

    }

    /**
     * Drops a virtual schema by the id createVirtualSchema returned.
     */
    public void dropVirtualSchema(Long id) throws BackEndException {
        this.call("dropVirtualSchema").in("id", Types.BIGINT, id).voidCall();

    }

    /**
     * Reads the published-objects table rather than calling a procedure and returns its entries as
     * schema.name strings.
     */
    public Set<String> getPublishedObjects() throws BackEndException {
        // A HashSet means duplicate names collapse into one entry and the row order is not kept.
        final Set<String> publishedObjects = new HashSet<String>();
        // SELECT * is used, but only the schemaName and name columns are read from each row.
        query("SELECT * FROM SYSADMIN.WebBusinessDataShopPublished").query(
                new IRowProcessor() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        String schemaName = rs.getString("schemaName");
                        String objName = rs.getString("name");
                        // Joins schema and object with a dot; for example, schemaName views and
                        // name orders give views.orders. A null schemaName makes the StringBuilder
                        // constructor throw NullPointerException.
                        String fullName = new StringBuilder(schemaName)
                                .append(".").append(objName).toString();
                        publishedObjects.add(fullName);

                    }
                });
        // Returned only after query has run every row through the processor, so the set is
        // complete or an exception was thrown.
        return publishedObjects;
    }

    /**
     * Publishes one object by name; webBusinessDataShopUnpublish takes the same name parameter.
     */
    public void webBusinessDataShopPublish(String name) throws BackEndException {
        call("webBusinessDataShopPublish").in("name", Types.VARCHAR, name)
                .voidCall();
    }

    /**
     * Counterpart of the method above, with the same single VARCHAR name.
     */
    public void webBusinessDataShopUnpublish(String name)
            throws BackEndException {
        call("webBusinessDataShopUnpublish").in("name", Types.VARCHAR, name)
                .voidCall();
    }

    /**
     * Calls the getTypeOfResource procedure, binding resourceName under the parameter name name,
     * and returns the type out.
     */
    public String getResourceType(String resourceName)
            throws BackEndException {
        return (String) call("getTypeOfResource")
                .in("name", Types.VARCHAR, resourceName)
                .out("type", Types.VARCHAR).function();
    }

    /**
     * Returns the value of one attribute of a resource from the attrValue out.
     */
    public String getDataCatalogAttribute(String resourceName, String attribute)
            throws BackEndException {
        return (String) call("getDataCatalogAttribute")
                .in("name", Types.VARCHAR, resourceName)
                .in("attribute", Types.VARCHAR, attribute)
                .out("attrValue", Types.VARCHAR).function();
    }

    /**
     * Same name and attribute pair as the getter, plus the value to store.
     */
    public void setDataCatalogAttribute(String resourceName, String attribute,
            String attrValue) throws BackEndException {
        call("setDataCatalogAttribute")
                .in("name", Types.VARCHAR, resourceName)
                .in("attribute", Types.VARCHAR, attribute)
                .in("attrValue", Types.VARCHAR, attrValue).voidCall();

    }

    /**
     * Binds only the resource name and the attribute, with no value.
     */
    public void removeDataCatalogAttribute(String resourceName, String attribute)
            throws BackEndException {
        call("removeDataCatalogAttribute")
                .in("name", Types.VARCHAR, resourceName)
                .in("attribute", Types.VARCHAR, attribute).voidCall();
    }

    /**
     * Builds one flat list of Attr objects from the data catalog rows of resources that match an
     * existing table.
     */
    public List<Attr> getAttrs() throws BackEndException {
        final List<Attr> res = new ArrayList<Attr>();
        // The join compares the catalog name with schemaName || '.' || name from SYS.Tables, so
        // only catalog rows whose name equals a table's full dotted name are returned.
        query("SELECT a.name, a.attributes FROM SYSADMIN.DataCatalogAttributes a JOIN SYS.Tables t "
                        + "ON a.name = t.schemaName || '.' || t.name").query(
                new IRowProcessor() {

                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        String resourceName = rs.getString("name");
                        String attrs = rs.getString("attributes");
                        // Each row's attributes string is turned into a list by
                        // ExportJDBCUtils.convert together with the resource name, and all of them
                        // are appended to one list in row order.
                        res.addAll(ExportJDBCUtils.convert(resourceName, attrs));
                    }
                });
        return res;
    }

    /**
     * Returns the queueHandler column of every row in query order; an ArrayList keeps duplicates.
     */
    public List<String> getQueueHandlersList() throws BackEndException {
        final List<String> res = new ArrayList<String>();
        // Uses a lambda for the row processor, unlike the anonymous classes above; each call adds
        // exactly one value.
        query("SELECT queueHandler FROM SYSADMIN.JobQueueStats").query(
                rs -> {
                        res.add(rs.getString("queueHandler"));
                    });
        return res;
    }

    /**
     * Maps time zone names to their ids. The LinkedHashMap keeps the order in which rows arrive,
     * and the map is returned after all rows are read.
     */
    public LinkedHashMap<String, String> getTimeZones() throws BackEndException {
    	final LinkedHashMap<String,String> result = new LinkedHashMap<String,String>();
    	query("SELECT timezoneId, timezoneName FROM SYSADMIN.Timezones").query(
                rs -> {
                	// The name is the key and the id the value. A repeated name overwrites the
                	// earlier id but keeps its first position in the order.
                	result.put(rs.getString("timezoneName"), rs.getString("timezoneId"));
                	});
    	return result;
    }

    /**
     * No inputs; returns the username out as a String.
     */
    public String getCurrentUser() throws BackEndException {
        return (String) call("getCurrentUser").out("username", Types.VARCHAR)
                .function();
    }

}
