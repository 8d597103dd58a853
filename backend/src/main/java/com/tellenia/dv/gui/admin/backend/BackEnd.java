package com.tellenia.dv.gui.admin.backend;

import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Queries.QueryService;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceService;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.dependecy.DependencyService;
import com.tellenia.dv.gui.admin.backend.export.ExportService;
import com.tellenia.dv.gui.admin.backend.fb.FacebookService;
import com.tellenia.dv.gui.admin.backend.google.GoogleService;
import com.tellenia.dv.gui.admin.backend.jdbc.BackEndGeneralApi;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.s3.S3Service;
import com.tellenia.dv.gui.admin.backend.twitter.TwitterService;
import com.tellenia.dv.gui.admin.backend.users.UserService;
import com.tellenia.dv.gui.admin.backend.utils.DatasourceFactory;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mchange.v2.c3p0.DataSources;

/**
 * The studio's connection to one server: a connection pool and the services working on it. The
 * services that read the server when they are made are made on first use. Before the first
 * connect and after a disconnect the services are there too and fail with a BackEndException, as
 * on a closed connection.
 */
public class BackEnd implements IBackEnd {

    private static Logger logger = LoggerFactory.getLogger(BackEnd.class);

    /**
     * The services' data source before the first connect: it gives no connection.
     */
    private static final DataSource NOT_CONNECTED = (DataSource) Proxy.newProxyInstance(BackEnd.class.getClassLoader(),
            new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
                // Every call on this proxy throws, toString, equals and hashCode included, so
                // don't log it or put it in a hash-based collection.
                throw new SQLException("Not connected to the server");
            });

    private IEventBroker eventBroker;

    /**
     * The settings of the last successful connect, kept for reconnect.
     */
    private ConnectionSettings settings;

    /**
     * Null exactly while not connected; isInitialized and connection() read it without taking the
     * lock.
     */
    private ManageableDatasource dataSource;
    private BackEndGeneralApi api;
    private String currentUser;

    private UserService userService;
    private ServerPreferencesService serverPreferencesService;
    private QueryService queryService;
    private ExportService exportService;
    private S3Service s3Service;
    private TwitterService twitterService;
    private JobService jobService;
    private DatasourceService datasourceService;
    private SchemaService schemaService;
    private DependencyService dependencyService;
    private GoogleService googleService;
    private FacebookService facebookService;

    private static class ConnectionSettings {
        final String host;
        final int port;
        final boolean ssl;
        final String user;
        final String password;
        final String database;
        final String serverName;
        /**
         * Held by reference, so later changes to the caller's map also reach a reconnect.
         */
        final Map<String, String> factoryProps;

        ConnectionSettings(String host, int port, boolean ssl, String user, String password, String database,
                String serverName, Map<String, String> factoryProps) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
            this.user = user;
            this.password = password;
            this.database = database;
            this.serverName = serverName;
            this.factoryProps = factoryProps;
        }
    }

    public void setEventBroker(IEventBroker eventBroker) {
        this.eventBroker = eventBroker;
    }

    @Override
    public void testConnection(String host, int port, boolean ssl, String user, String password, String database,
            Map<String, String> factoryProps) throws BackEndException {
        try {
            // Only proves that the settings work: the pool is destroyed at once and no field
            // changes. A failure to close it is only logged.
            DataSources.destroy(openPool(host, port, ssl, user, password, database, factoryProps));
        } catch (SQLException e) {
            logger.warn("Failed to close the test connection", e);
        }
    }

    /**
     * A connection already open is closed first; the current user's name is read from the server
     * once, on connect.
     */
    @Override
    public synchronized void connect(String host, int port, boolean ssl, String user, String password, String database,
            String serverName, Map<String, String> factoryProps) throws BackEndException {
        // Done first so the old pool is closed even if the new connect fails; the backend is then
        // left disconnected, with the old settings kept.
        disconnect();
        ManageableDatasource ds = new ManageableDatasource(openPool(host, port, ssl, user, password, database, factoryProps), this);
        BackEndGeneralApi generalApi = new BackEndGeneralApi(ds);
        // The new pool is not in any field yet, so on failure it has to be closed here or it would
        // stay open.
        try {
            currentUser = generalApi.getCurrentUser();
        } catch (BackEndException e) {
            ds.close();
            throw e;
        }
        // Fields are assigned only after the user query succeeded, so a failed connect never
        // leaves half-set state.
        api = generalApi;
        dataSource = ds;
        settings = new ConnectionSettings(host, port, ssl, user, password, database, serverName, factoryProps);
        // Services that don't read the server when they are made are built now on the new pool.
        userService = new UserService(ds);
        serverPreferencesService = new ServerPreferencesService(ds);
        queryService = new QueryService(ds, serverPreferencesService);
        exportService = new ExportService(ds);
        s3Service = new S3Service(ds);
        twitterService = new TwitterService();
        // The rest are cleared so their getters rebuild them on the new pool on first use.
        jobService = null;
        datasourceService = null;
        schemaService = null;
        dependencyService = null;
        googleService = null;
        facebookService = null;
        // Posted while still holding the lock, after every field is set.
        postInitialized(true);
    }

    /**
     * Makes the pool and takes one connection from it, so that wrong settings fail here.
     */
    private DataSource openPool(String host, int port, boolean ssl, String user, String password, String database,
            Map<String, String> factoryProps) throws BackEndException {
        // Stays null if the plain driver check fails, so the catch knows whether there is a pool
        // to destroy.
        DataSource pool = null;
        try {
            // The driver itself first, so that a refused sign-in shows the server's own error, not the pool's.
            DatasourceFactory.createDataSource(user, password, host, port, ssl, database, factoryProps).getConnection().close();
            pool = DatasourceFactory.createPooledDS(user, password, host, port, ssl, database, factoryProps);
            // Takes one pooled connection, so a pool that can't connect fails here and not in the
            // first service call.
            pool.getConnection().close();
            return pool;
        } catch (SQLException e) {
            if (pool != null) {
                try {
                    DataSources.destroy(pool);
                } catch (SQLException ignored) {
                }
            }
            // The message names only host and port; the driver's error is kept as the cause.
            throw new BackEndException(String.format("Unable to connect to %s:%d", host, port), e);
        }
    }

    @Override
    public boolean canReconnect() throws BackEndException {
        // Stays true after disconnect, because only a successful connect sets the settings and
        // nothing clears them.
        return settings != null;
    }

    @Override
    public void reconnect() throws BackEndException {
        ConnectionSettings s = settings;
        if (s == null) {
            throw new BackEndException("There is no connection to re-establish");
        }
        connect(s.host, s.port, s.ssl, s.user, s.password, s.database, s.serverName, s.factoryProps);
    }

    /**
     * Closes the pool; the settings stay for reconnect, the services stay on the closed pool.
     */
    @Override
    public void disconnect() {
        ManageableDatasource ds;
        // Only the field swap is locked. Closing the pool and posting the event happen outside the
        // lock, so a slow close doesn't block the synchronized getters.
        synchronized (this) {
            ds = dataSource;
            if (ds == null) {
                // Already disconnected: nothing to close and no second event.
                return;
            }
            dataSource = null;
            api = null;
            currentUser = null;
        }
        ds.close();
        postInitialized(false);
    }

    private void postInitialized(boolean initialized) {
        if (eventBroker != null) {
            eventBroker.post(EVENTTOPIC_BACKEND_INITIALIZED, initialized);
        }
    }

    @Override
    public boolean isInitialized() {
        return dataSource != null;
    }

    private DataSource connection() throws BackEndException {
        DataSource ds = dataSource;
        if (ds == null) {
            throw new BackEndException("Not connected to the server");
        }
        return ds;
    }

    @Override
    public synchronized ExportService getExportService() {
        if (exportService == null) {
            // Only reached before the first connect; connect builds this service on the real pool.
            exportService = new ExportService(NOT_CONNECTED);
        }
        return exportService;
    }

    @Override
    public synchronized DatasourceService getDatasourceService() throws BackEndException {
        if (datasourceService == null) {
            // Lazy services are made only while connected, and they stay bound to that pool until
            // the next connect clears them.
            datasourceService = new DatasourceService(connection());
        }
        return datasourceService;
    }

    @Override
    public synchronized SchemaService getSchemaService() throws BackEndException {
        if (schemaService == null) {
            // The nested getter call is fine because synchronized locks are reentrant.
            schemaService = new SchemaService(connection(), getDatasourceService(), eventBroker);
        }
        return schemaService;
    }

    @Override
    public synchronized DependencyService getDependencyService() throws BackEndException {
        if (dependencyService == null) {
            dependencyService = new DependencyService(connection(), getUserService());
        }
        return dependencyService;
    }

    @Override
    public synchronized GoogleService getGoogleService() throws BackEndException {
        if (googleService == null) {
            googleService = new GoogleService(connection(), getSchemaService());
        }
        return googleService;
    }

    @Override
    public synchronized FacebookService getFacebookService() throws BackEndException {
        if (facebookService == null) {
            facebookService = new FacebookService(connection());
        }
        return facebookService;
    }

    @Override
    public synchronized TwitterService getTwitterService() throws BackEndException {
        if (twitterService == null) {
            twitterService = new TwitterService();
        }
        return twitterService;
    }

    @Override
    public synchronized JobService getJobService() {
        if (jobService == null) {
            // Before connect, this binds the service to NOT_CONNECTED; the next connect clears it,
            // so it is rebuilt on the pool.
            jobService = new JobService(dataSource != null ? dataSource : NOT_CONNECTED);
        }
        return jobService;
    }

    @Override
    public boolean isJobServiceInitialized() {
        // True only after getJobService has run since the last connect.
        return jobService != null;
    }

    @Override
    public synchronized UserService getUserService() {
        if (userService == null) {
            userService = new UserService(NOT_CONNECTED);
        }
        return userService;
    }

    @Override
    public synchronized QueryService getQueryService() {
        if (queryService == null) {
            // Goes through the getter so both services share one preferences instance.
            queryService = new QueryService(NOT_CONNECTED, getServerPreferencesService());
        }
        return queryService;
    }

    @Override
    public synchronized ServerPreferencesService getServerPreferencesService() {
        if (serverPreferencesService == null) {
            serverPreferencesService = new ServerPreferencesService(NOT_CONNECTED);
        }
        return serverPreferencesService;
    }

    @Override
    public synchronized S3Service getS3Service() {
        if (s3Service == null) {
            s3Service = new S3Service(NOT_CONNECTED);
        }
        return s3Service;
    }

    /**
     * The distinct values of a column of the table (schema.table), rows limited by the optional
     * where clause.
     */
    @Override
    public Set<String> getDistinctValues(String tableFullName, String columnName, String whereClause)
            throws BackEndException {
        // The studio names the SYSADMIN tables (ScheduleJobs, RecommendedOptimizations) without their schema.
        if (!JDBCUtils.isFullTableName(tableFullName)) {
            // A bare name gets the SYSADMIN schema, e.g. "ScheduleJobs" becomes
            // "SYSADMIN.ScheduleJobs".
            tableFullName = "SYSADMIN." + tableFullName;
        }
        // LinkedHashSet keeps the server's order and drops duplicates.
        return new LinkedHashSet<String>(generalApi().getDistinctValues(JDBCUtils.getSchemaName(tableFullName),
                JDBCUtils.getTableSimpleName(tableFullName), columnName, whereClause));
    }

    /**
     * Null when the server has no licence installed or doesn't give it.
     */
    @Override
    public LicenseInfo getLicenseInfo() {
        try {
            return new LicenseInfo(generalApi().getInstalledLicense());
        } catch (BackEndException e) {
            // A failure is logged and turned into null instead of being thrown.
            logger.warn("Unable to read the installed licence", e);
            return null;
        }
    }

    @Override
    public String getServerName() {
        ConnectionSettings s = settings;
        return s == null ? null : s.serverName;
    }

    @Override
    public ServerVersion getVersionInfo() throws BackEndException {
        return generalApi().getServerVersion();
    }

    @Override
    public String getServerBuildDate() throws BackEndException {
        return generalApi().getServerBuildDate();
    }

    @Override
    public String getServerTimezone() throws BackEndException {
        return generalApi().getServerTimezone();
    }

    /**
     * The user of this connection, as the server named it on connect.
     */
    @Override
    public String getCurrentUser() {
        return currentUser;
    }

    private BackEndGeneralApi generalApi() throws BackEndException {
        // Local copy, so a concurrent disconnect can't null the field between the check and the
        // use.
        BackEndGeneralApi a = api;
        if (a == null) {
            throw new BackEndException("Not connected to the server");
        }
        return a;
    }
}
