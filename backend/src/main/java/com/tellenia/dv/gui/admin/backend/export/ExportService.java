/*
 * Builds an export script as text in a caller-supplied StringBuilder by pairing a writer, which
 * formats into that builder using the given separator, with an exporter that reads the database.
 * Each method that reads data takes a fresh connection from the DataSource, wraps any SQLException
 * in a BackEndException with a section-specific message, and closes the connection in a finally
 * block. The DataSource and one DefaultSqlFacade are the only state kept between calls. The caller
 * passes the same builder to successive methods, so the order of calls sets the order of sections
 * in the output. The one exception is the purge section, which is inserted at the front.
 */
package com.tellenia.dv.gui.admin.backend.export;

import com.tellenia.dv.export.InfoExporter;
import com.tellenia.dv.export.InfoWriter;
import com.tellenia.dv.export.MaintenanceModeExporter;
import com.tellenia.dv.export.MaintenanceModeWriter;
import com.tellenia.dv.export.PurgeSystemWriter;
import com.tellenia.dv.export.attr.Attr;
import com.tellenia.dv.export.attr.AttrExporter;
import com.tellenia.dv.export.attr.AttrWriter;
import com.tellenia.dv.export.connector.ConnectorExporter;
import com.tellenia.dv.export.connector.ConnectorWriter;
import com.tellenia.dv.export.datashop.DataShopExporter;
import com.tellenia.dv.export.datashop.DataShopWriter;
import com.tellenia.dv.export.jdbc.DefaultSqlFacade;
import com.tellenia.dv.export.job.FullOptimizationExporter;
import com.tellenia.dv.export.job.FullOptimizationWriter;
import com.tellenia.dv.export.job.JobExporter;
import com.tellenia.dv.export.job.JobNotificationsAndSMTPConfigurationExporter;
import com.tellenia.dv.export.job.JobWriter;
import com.tellenia.dv.export.job.OptimizationExporter;
import com.tellenia.dv.export.job.OptimizationWriter;
import com.tellenia.dv.export.job.QueueHandlerExporter;
import com.tellenia.dv.export.job.QueueHandlerWriter;
import com.tellenia.dv.export.option.OptionsExporter;
import com.tellenia.dv.export.option.OptionsWriter;
import com.tellenia.dv.export.props.PropertiesExporter;
import com.tellenia.dv.export.props.PropertiesWriter;
import com.tellenia.dv.export.schema.DatasourceCreateWriter;
import com.tellenia.dv.export.schema.DatasourceExporter;
import com.tellenia.dv.export.schema.DatasourceImportWriter;
import com.tellenia.dv.export.schema.DatasourceWriter;
import com.tellenia.dv.export.schema.VirtualSchemaCreateWriter;
import com.tellenia.dv.export.schema.VirtualSchemaExporter;
import com.tellenia.dv.export.schema.VirtualSchemaImportWriter;
import com.tellenia.dv.export.schema.VirtualSchemaWriter;
import com.tellenia.dv.export.system.SshKeyPair;
import com.tellenia.dv.export.system.SshKeyPairExporter;
import com.tellenia.dv.export.system.SshKeyPairWriter;
import com.tellenia.dv.export.system.SshTunnel;
import com.tellenia.dv.export.system.SshTunnelExporter;
import com.tellenia.dv.export.system.SshTunnelWriter;
import com.tellenia.dv.export.user.RoleDefinition;
import com.tellenia.dv.export.user.UserExporter;
import com.tellenia.dv.export.user.UserWriter;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class ExportService {

    /**
     * Source of connections. A connection is obtained inside each export call and closed before
     * that call returns, so no connection is held between calls.
     */
    private DataSource ds;
    /**
     * A single facade instance, handed to every exporter created here and also to the SSH tunnel
     * writer.
     */
    private DefaultSqlFacade sqlFacade = new DefaultSqlFacade();

    /**
     * Only stores the DataSource and opens no connection, so a DataSource that cannot connect
     * fails on the first export call rather than here.
     */
    public ExportService(DataSource ds) {
        this.ds = ds;
    }


    /**
     * The three build values are joined into one line of text, such as "Exported by Studio ver.5.1
     * (rev.42). Build date is T." for release 5.1, revision 42 and timestamp T. That line is
     * handed to InfoExporter together with the data it reads.
     */
    public void exportHeader(StringBuilder builder, String separator, String release, String revision,
                             String buildTimestamp) throws BackEndException {
        String uiVersion = String.format("Exported by Studio ver.%s (rev.%s). Build date is %s.",
                release, revision, buildTimestamp);
        InfoWriter writer = new InfoWriter(builder, separator);
        // Declared outside the try so the finally block can reach it. It stays null if
        // getConnection throws, and safeClose is still called with that value.
        Connection conn = null;
        try {
            conn = ds.getConnection();
            InfoExporter ie = new InfoExporter(conn, sqlFacade, writer, uiVersion);
            ie.exportInfo();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export version information.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Touches no database. The returned exporter keeps the writer bound to this builder and the
     * mode flag, and the caller must hold it until it is passed to stopMaintenanceMode.
     */
    public MaintenanceModeExporter createMaintenanceModeExporter(StringBuilder builder,
                                                                 String separator, boolean isMaintenanceMode) {
        MaintenanceModeWriter maintenanceModeWriter = new MaintenanceModeWriter(builder, separator);
        return new MaintenanceModeExporter(maintenanceModeWriter, isMaintenanceMode);
    }

    /**
     * Needs the exporter from createMaintenanceModeExporter. It gets its own connection, and the
     * list of option names is forwarded unchanged.
     */
    public void stopMaintenanceMode(MaintenanceModeExporter maintenanceModeExporter,
                                    List<String> exportedDefaulOptionsNames) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            maintenanceModeExporter.stopMaintenanceMode(conn, sqlFacade, exportedDefaulOptionsNames);
        } catch (SQLException e) {
            throw new BackEndException("Failed to stop export in the maintenance mode.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports data sources by the names passed in 'dsNames' list, optionally followed by the system schema remarks.
     * With 'validateOnImport' the data sources are written as create statements, otherwise as import statements.
     */
    public void exportDataSources(StringBuilder builder, List<String> dsNames, Set<String> funcNames, String separator,
                                  boolean validateOnImport, boolean exportSystemSchemaRemarks) throws BackEndException {
        // Create writers are used when the import should validate the sources, and import writers
        // otherwise. Both write into the same builder.
        DatasourceWriter writer = validateOnImport ? new DatasourceCreateWriter(builder, separator)
                : new DatasourceImportWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            DatasourceExporter exporter = new DatasourceExporter(conn, sqlFacade, writer);
            // The third argument is always false from this service.
            exporter.exportDataSourceConnections(dsNames, funcNames, false);
            // Runs on the same connection after the data sources, so the remarks follow them in
            // the builder.
            if (exportSystemSchemaRemarks) {
                exporter.exportSystemSchemaRemarks();
            }
        } catch (SQLException e) {
            throw new BackEndException("Failed to export data sources.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    public void exportConnectors(StringBuilder builder, String separator) throws BackEndException {
        ConnectorWriter writer = new ConnectorWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            ConnectorExporter exporter = new ConnectorExporter(conn, sqlFacade, writer);
            exporter.export();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export modular connectors.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * The maintenance flag is forwarded to OptionsExporter, so the same option list can produce
     * different output depending on the mode.
     */
    public void exportDefaultValues(StringBuilder builder, List<String> options, String separator,
                                    boolean isMaintenanceMode) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            OptionsWriter writer = new OptionsWriter(builder, separator);
            OptionsExporter exporter = new OptionsExporter(conn, sqlFacade, writer, isMaintenanceMode);
            exporter.exportOptions(options);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export default options.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    public void exportSshTunnels(StringBuilder builder, List<SshTunnel> sshTunnels,
                                 List<SshKeyPair> correspondingKeyPairs, String separator) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // Both writers append to the one builder, so key pair text and tunnel text land in a
            // single buffer in whatever order the exporter writes them.
            SshKeyPairWriter keyPairWriter = new SshKeyPairWriter(builder, separator);
            SshTunnelWriter tunnelWriter = new SshTunnelWriter(builder, separator, sqlFacade);
            SshTunnelExporter exporter = new SshTunnelExporter(conn, sqlFacade, tunnelWriter, keyPairWriter);
            // A null or empty key pair list takes the tunnels-only path. For example, two tunnels
            // with an empty pair list call exportTunnels, while two tunnels with one pair call
            // exportTunnelsWithKeyPairs.
            if (correspondingKeyPairs != null && !correspondingKeyPairs.isEmpty()) {
                exporter.exportTunnelsWithKeyPairs(sshTunnels, correspondingKeyPairs);
            } else {
                exporter.exportTunnels(sshTunnels);
            }
        } catch (SQLException e) {
            throw new BackEndException("Failed to export ssh tunnels.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports the given key pairs as a separate section, independent of any tunnels.
     */
    public void exportSshKeyPairs(StringBuilder builder, List<SshKeyPair> sshKeyPairs, String separator) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            SshKeyPairWriter writer = new SshKeyPairWriter(builder, separator);
            SshKeyPairExporter exporter = new SshKeyPairExporter(conn, sqlFacade, writer);
            exporter.exportKeyPairs(sshKeyPairs);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export ssh key pairs.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * A read-only lookup for the caller to choose tunnels. Both writers are null because nothing
     * is written, and the returned list comes straight from the exporter.
     */
    public List<SshTunnel> fetchSshTunnels() throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            SshTunnelExporter exporter = new SshTunnelExporter(conn, sqlFacade, null, null);
            return exporter.listSshTunnels();
        } catch (SQLException e) {
            throw new BackEndException("Failed to fetch ssh tunnels.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * As with tunnels, the writer is null because this call only lists key pairs.
     */
    public List<SshKeyPair> fetchSshKeyPairs() throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            SshKeyPairExporter exporter = new SshKeyPairExporter(conn, sqlFacade, null);
            return exporter.listSshKeyPairs();
        } catch (SQLException e) {
            throw new BackEndException("Failed to fetch ssh key pairs.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports jobs, including their schedules, and their email and slack notifications if requested.
     */
    public void exportJobs(StringBuilder builder, Map<Job, List<Schedule>> jobs, String separator,
                           boolean exportJobEmailNotifications, boolean exportJobSlackNotifications) throws BackEndException {
        // jobs
        List<Long> jobIds = new ArrayList<>();
        // Schedule ids from every job go into one flat list, so which job a schedule belonged to
        // is not passed on. For {job 1 -> [10, 11], job 2 -> null}, jobIds becomes [1, 2] and
        // scheduleIds becomes [10, 11]. Both lists follow the map's iteration order.
        List<Long> scheduleIds = new ArrayList<>();
        for (Map.Entry<Job, List<Schedule>> entry : jobs.entrySet()) {
            // add job id
            jobIds.add(entry.getKey().getId());
            // add schedule ids, if needed
            if (entry.getValue() != null) {
                // A job mapped to null contributes only its own id. An empty list has the same
                // effect.
                for (Schedule schedule : entry.getValue()) {
                    scheduleIds.add(schedule.getId());
                }
            }
        }

        Connection conn = null;
        try {
            conn = ds.getConnection();
            JobWriter writer = new JobWriter(builder, separator);
            JobExporter exporter = new JobExporter(conn, sqlFacade, writer);
            // The two notification flags are passed through, and the id lists are used here only
            // after the connection is open.
            exporter.exportJobs(jobIds, scheduleIds, exportJobEmailNotifications, exportJobSlackNotifications);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export jobs.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports only the global job email notifications.
     */
    public void exportGlobalJobEmailNotifications(StringBuilder builder, String separator) throws BackEndException {
        // Global notifications reuse the job writer, so their text is formatted the same way as
        // job output.
        JobWriter writer = new JobWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // This exporter also serves the Slack and SMTP methods below. Each call builds its own
            // instance on its own connection.
            JobNotificationsAndSMTPConfigurationExporter exporter = new JobNotificationsAndSMTPConfigurationExporter(conn, sqlFacade, writer);
            exporter.exportGlobalJobEmailNotifications();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export job global Email Notifications.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports only the global job slack notifications.
     */
    public void exportGlobalJobSlackNotifications(StringBuilder builder, String separator) throws BackEndException {
        JobWriter writer = new JobWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            JobNotificationsAndSMTPConfigurationExporter exporter =
                    new JobNotificationsAndSMTPConfigurationExporter(conn, sqlFacade, writer);
            // Writes only the global Slack notifications and no job definitions.
            exporter.exportGlobalJobSlackNotifications();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export job global Slack Notifications.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports only SMTP configuration.
     */
    public void exportSMTPCOnfiguration(StringBuilder builder, String separator) throws BackEndException {
        JobWriter writer = new JobWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            JobNotificationsAndSMTPConfigurationExporter exporter = new JobNotificationsAndSMTPConfigurationExporter(conn, sqlFacade, writer);
            // Writes only the SMTP configuration.
            exporter.exportSMTPConfiguration();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export SMTP Configuration.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Exports optimizations.
     */
    public void exportOptimizations(StringBuilder builder, List<Optimization> optimizationsToExport, String separator,
                                    boolean validateOnImport, boolean exportIndexes,
                                    boolean exportMatTablesInfo) throws BackEndException {
        // Only ids are passed to the exporters, in the order of the input list.
        List<Long> optIds = new ArrayList<>();
        for (Optimization optimization : optimizationsToExport) {
            optIds.add(optimization.getId());
        }

        Connection conn = null;
        try {
            conn = ds.getConnection();
            // Fixed to false here, so materialized aggregation optimizations are never skipped by
            // this service.
            boolean skipMatAggrOptimizations = false;
            // The validating path uses OptimizationExporter, which is not given
            // exportMatTablesInfo, so that flag only affects output when validateOnImport is
            // false.
            if (validateOnImport) {
                OptimizationWriter writer = new OptimizationWriter(builder, separator);
                OptimizationExporter exporter = new OptimizationExporter(conn, sqlFacade, writer);
                exporter.exportOptimizations(optIds, exportIndexes, skipMatAggrOptimizations);
            } else {
                FullOptimizationWriter writer = new FullOptimizationWriter(builder, separator);
                FullOptimizationExporter exporter = new FullOptimizationExporter(conn, sqlFacade, writer);
                exporter.exportOptimizations(optIds, exportIndexes, exportMatTablesInfo, skipMatAggrOptimizations);
            }
        } catch (SQLException e) {
            throw new BackEndException("Failed to export optimizations.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    public void exportPermissions(StringBuilder builder, List<Permission> permissions, String separator) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            UserWriter writer = new UserWriter(builder, separator);
            UserExporter exporter = new UserExporter(conn, sqlFacade, writer);
            // Groups resources by role name. Permissions (r1, a), (r2, b) and (r1, c) become {r1:
            // [a, c], r2: [b]}. A repeated pair adds the resource twice.
            Map<String, List<String>> roleResources = new HashMap<>();
            for (Permission permission : permissions) {
                String roleName = permission.getRole().getName();
                // Creates the list the first time a role name is seen, so the add below always
                // finds a list.
                if (!roleResources.containsKey(roleName)) {
                    roleResources.put(roleName, new ArrayList<String>());
                }
                roleResources.get(roleName).add(permission.getResource());
            }
            exporter.exportPermissions(roleResources);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export default options.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    public void exportRolesAndUsers(StringBuilder builder, List<Role> roles, List<User> users, String separator)
            throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            UserWriter writer = new UserWriter(builder, separator);
            UserExporter exporter = new UserExporter(conn, sqlFacade, writer);
            // Roles and users go to the exporter as plain values rather than model objects.
            List<RoleDefinition> roleDefinitions = new ArrayList<>();
            List<String> userNames = new ArrayList<>();
            for (Role role : roles) {
                // Only the name and the temp-table flag are carried over. Other fields on Role are
                // not exported.
                roleDefinitions.add(new RoleDefinition(role.getName(), role.getAllowCreateTempTables()));
            }
            for (User user : users) {
                // Users are identified by name alone.
                userNames.add(user.getName());
            }
            exporter.export(roleDefinitions, userNames);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export default options.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    public void exportVirtualSchemas(StringBuilder builder, List<VirtualSchema> virtualSchemas,
                                     List<String> procedures,
                                     List<String> functions,
                                     List<String> views, String separator,
                                     boolean validateOnImport) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // The same choice as for data sources: create writers when validating on import, and
            // import writers otherwise.
            VirtualSchemaWriter writer = validateOnImport ? new VirtualSchemaCreateWriter(builder, separator)
                    : new VirtualSchemaImportWriter(builder, separator);
            VirtualSchemaExporter exporter = new VirtualSchemaExporter(conn, sqlFacade, writer);
            // Schemas are reduced to names, while the procedure, function and view name lists are
            // forwarded unchanged.
            List<String> schemas = new ArrayList<>();
            for (VirtualSchema schema : virtualSchemas) {
                schemas.add(schema.getName());
            }
            exporter.export(schemas, procedures, functions, views);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export default options.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * The list of property names selects which system properties are read and written.
     */
    public void exportSystemProperties(StringBuilder builder, List<String> systemProperties, String separator) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            PropertiesWriter writer = new PropertiesWriter(builder, separator);
            PropertiesExporter exporter = new PropertiesExporter(conn, sqlFacade, writer);
            exporter.exportProperties(systemProperties);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export system properties.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * The given attributes are handed straight to the exporter on a fresh connection.
     */
    public void exportAttrs(StringBuilder builder, String separator, List<Attr> attrs) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            AttrWriter writer = new AttrWriter(builder, separator);
            AttrExporter exporter = new AttrExporter(conn, sqlFacade, writer);
            exporter.export(attrs);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export attributes.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }


    /**
     * The given Data Shop object names are handed straight to the exporter.
     */
    public void exportDataShop(StringBuilder builder, String separator, List<String> dataShopObjects) throws BackEndException {
        Connection conn = null;
        try {
            conn = ds.getConnection();
            DataShopWriter writer = new DataShopWriter(builder, separator);
            DataShopExporter exporter = new DataShopExporter(conn, sqlFacade, writer);
            exporter.export(dataShopObjects);
        } catch (SQLException e) {
            throw new BackEndException("Failed to export Data Shop objects.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }

    /**
     * Writes the purge statements at the very beginning of the already exported content.
     */
    public void exportPurgeSystemData(StringBuilder builder, String separator) {
        // The purge text is built in a separate buffer because PurgeSystemWriter only appends.
        StringBuilder purgeStringBuilder = new StringBuilder();
        PurgeSystemWriter purgeSystemWriter = new PurgeSystemWriter(purgeStringBuilder, separator);
        purgeSystemWriter.printPurgeSystemData();
        // Inserting at offset 0 places the purge statements ahead of everything already in the
        // builder, however many sections were written before this call. No database access
        // happens, so no BackEndException is thrown.
        builder.insert(0, purgeStringBuilder);
    }

    public void exportQueueHandlers(StringBuilder builder, String separator) throws BackEndException {
        // The writer exists before the connection is opened. Which queue handlers are written is
        // decided by the exporter alone, since no filter list is passed.
        QueueHandlerWriter writer = new QueueHandlerWriter(builder, separator);
        Connection conn = null;
        try {
            conn = ds.getConnection();
            QueueHandlerExporter exporter = new QueueHandlerExporter(conn, sqlFacade, writer);
            exporter.export();
        } catch (SQLException e) {
            throw new BackEndException("Failed to export queue handlers.", e);
        } finally {
            JDBCUtils.safeClose(conn);
        }
    }
}
