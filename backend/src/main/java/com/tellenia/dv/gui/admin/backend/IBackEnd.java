/*
 * Contract for one back-end session: connecting, testing, reconnecting and disconnecting, reading
 * server metadata, and handing out the per-area service objects (queries, jobs, schemas,
 * datasources, users, exports, preferences, dependencies and more). Accessors that declare
 * BackEndException can fail just in obtaining the service, so callers must handle the exception
 * there and not only on later calls. ManageableDatasource calls disconnect through this interface
 * when a connection cannot be opened. The constants give shared event topic names, property keys,
 * log object names and authentication setting keys.
 */
package com.tellenia.dv.gui.admin.backend;

import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Queries.QueryService;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceService;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.dependecy.DependencyService;
import com.tellenia.dv.gui.admin.backend.export.ExportService;
import com.tellenia.dv.gui.admin.backend.fb.FacebookService;
import com.tellenia.dv.gui.admin.backend.google.GoogleService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.s3.S3Service;
import com.tellenia.dv.gui.admin.backend.twitter.TwitterService;
import com.tellenia.dv.gui.admin.backend.users.UserService;

import java.util.Map;
import java.util.Set;

public interface IBackEnd {
    /**
     * Topic strings for events about back-end state, UI progress, datasource dropping and
     * schedules. The STRUCTURE_CHANGED and VIRTUAL_SCHEMA_CHANGED values leave out the BACKEND
     * part of their constant names, so subscribers must use the constants rather than rebuild the
     * strings.
     */
    String EVENTTOPIC_BACKEND_INITIALIZED = "EVENTTOPIC_BACKEND_INITIALIZED";
    String EVENTTOPIC_BACKEND_STRUCTURE_CHANGED = "EVENTTOPIC_STRUCTURE_CHANGED";
    String EVENTTOPIC_BACKEND_VIRTUAL_SCHEMA_CHANGED = "EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED";
    String EVENTTOPIC_OPT_VIEWER_START_PROGRESS = "EVENTTOPIC_OPT_VIEWER_START_PROGRESS";
    String EVENTTOPIC_OPT_VIEWER_END_PROGRESS = "EVENTTOPIC_OPT_VIEWER_END_PROGRESS";
    String EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS = "EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS";
    String EVENTTOPIC_DATASOURCE_DROPPING_STARTED = "EVENTTOPIC_DATASOURCE_DROPPING_STARTED";
    String EVENTTOPIC_SCHEDULE_CREATED = "EVENTTOPIC_SCHEDULE_CREATED";
    String EVENTTOPIC_SCHEDULE_TOGGLED = "EVENTTOPIC_SCHEDULE_TOGGLED";

    /**
     * Property keys for the version, build, date and component entries.
     */
    String VERSION_PROPERTY = "version";
    String BUILD_PROPERTY = "build";
    String DATE_PROPERTY = "date";
    String INTERFACES_PROPERTY = "interfaces";
    String CORE_PROPERTY = "core";
    String INFRA_PROPERTY = "infrastructure";


    /**
     * Dotted names of the query-log and job-log objects, kept here so every caller refers to the
     * same ones.
     */
    String REF_QUERY_LOGS_FQN = "SYSLOG.QueryLogs";
    String REF_JOB_LOGS_FQN = "SYSLOG.JobLogs";

    /**
     * Key strings for authentication settings, among them secret, password and token entries, so
     * any map keyed by them can hold credentials.
     */
    String AUTH_TYPE = "authType";
    String CONFIGURATION_URL = "configurationUrl";
    String CLIENT_ID = "clientId";
    String CLIENT_SECRET = "clientSecret";
    String USER = "user";
    String PASSWORD = "password";
    String ACCESS_TOKEN = "accessToken";
    String REFRESH_TOKEN = "refreshToken";
    String USE_DV_ROLES = "useDvRoles";
	boolean canReconnect() throws BackEndException;

    ExportService getExportService();

	DatasourceService getDatasourceService() throws BackEndException;

	/**
	 * Takes physical schema, table and column names. Because the result is a Set, each distinct
	 * value appears once.
	 */
	Set<String> getDistinctValues(String physical_schema, String physical_table, String physical_column)
	        throws BackEndException;

	boolean isInitialized();

	void reconnect() throws BackEndException;

	/**
	 * Checks that the given settings can connect; the connect call takes the same settings plus the
	 * name the connection is shown under, which getServerName gives back.
	 */
	void testConnection(String url, int port, boolean domain, String name, String password, String mode,
	        Map<String, String> factoryProps) throws BackEndException;

    void connect(String url, int port, boolean domain, String name, String password, String mode,
            String serverName, Map<String, String> factoryProps) throws BackEndException;

	GoogleService getGoogleService() throws BackEndException;

	FacebookService getFacebookService() throws BackEndException;

	TwitterService getTwitterService() throws BackEndException;

	LicenseInfo getLicenseInfo();

	UserService getUserService();

	String getServerName();

	void disconnect();

	QueryService getQueryService();

	ServerVersion getVersionInfo() throws BackEndException;

	String getServerBuildDate() throws BackEndException;

	JobService getJobService();

	boolean isJobServiceInitialized();

    ServerPreferencesService getServerPreferencesService();

    SchemaService getSchemaService() throws BackEndException;

	S3Service getS3Service();
	
	DependencyService getDependencyService() throws BackEndException;
	
	String getServerTimezone() throws BackEndException;
	
	String getCurrentUser();
}
