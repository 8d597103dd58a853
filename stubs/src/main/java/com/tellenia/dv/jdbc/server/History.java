package com.tellenia.dv.jdbc.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

/**
 * Stand-in for the server's audit tables SYSLOG.*History: each keeps the rows of one system table as
 * they were after each insert and update and before each delete, with the operation, its time and
 * the user; the row's own id is its parentId there. An H2 trigger (this class) on the system table,
 * named after the history table, writes them. Passwords are not kept.
 */
public final class History implements Trigger {

    /** Each history table and the table whose changes it keeps. */
    static final String[][] TABLES = {{"CliTemplateHistory", "SYSADMIN.CliTemplates"}, {"ConnectionHistory", "SYSADMIN.Connections"},
        {"DataSourceHistory", "SYSADMIN.DataSources"}, {"FunctionDefinitionHistory", "SYSADMIN.FunctionDefinitions"},
        {"OptHistory", "SYSADMIN.RecommendedOptimizations"}, {"PermissionHistory", "SYSADMIN.Permissions"},
        {"ProcDefinitionHistory", "SYSADMIN.ProcDefinitions"}, {"RoleHistory", "STANDIN.Roles"}, {"ScheduleHistory", "SYSADMIN.Schedules"},
        {"ScheduleJobHistory", "SYSADMIN.ScheduleJobs"}, {"UserHistory", "STANDIN.Users"}, {"UserRoleHistory", "STANDIN.UserRoles"},
        {"ViewDefinitionHistory", "SYSADMIN.ViewDefinitions"}, {"VirtualSchemaHistory", "SYSADMIN.VirtualSchemas"}};

    private String insert;
    private final List<Integer> kept = new ArrayList<>();

    /** Creates the history tables and their triggers. */
    static void create(Connection c) throws SQLException {
        for (String[] table : TABLES) {
            String[] base = table[1].split("\\.");
            StringBuilder columns = new StringBuilder();
            for (String[] column : columns(c, base[0], base[1])) {
                columns.append(", ").append(column[0].equalsIgnoreCase("id") ? "parentId" : Sql.quote(column[0])).append(' ').append(column[1]);
            }
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE SYSLOG." + table[0] + "(id BIGINT AUTO_INCREMENT PRIMARY KEY, operation VARCHAR, operationTime TIMESTAMP,"
                        + " operationUser VARCHAR" + columns + ")");
                st.execute("CREATE TRIGGER " + base[0] + "." + table[0] + " AFTER INSERT, UPDATE, DELETE ON " + table[1]
                        + " FOR EACH ROW CALL '" + History.class.getName() + "'");
            }
        }
    }

    /** Name, type and position (from 0) of each column kept. */
    private static List<String[]> columns(Connection c, String schema, String table) throws SQLException {
        List<String[]> columns = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, ORDINAL_POSITION - 1 FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (!rs.getString(1).equalsIgnoreCase("pwd")) columns.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
                }
            }
        }
        return columns;
    }

    @Override
    public void init(Connection c, String schema, String trigger, String table, boolean before, int type) throws SQLException {
        StringBuilder values = new StringBuilder();
        for (String[] column : columns(c, schema, table)) {
            kept.add(Integer.valueOf(column[2]));
            values.append(", ?");
        }
        insert = "INSERT INTO SYSLOG." + trigger + " VALUES (DEFAULT, ?, CURRENT_TIMESTAMP, ?" + values + ")";
    }

    @Override
    public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
        Object[] row = newRow != null ? newRow : oldRow;
        Session session = Session.current();
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            ps.setString(1, oldRow == null ? "INSERT" : newRow == null ? "DELETE" : "UPDATE");
            ps.setString(2, session == null ? "system" : session.user);
            for (int i = 0; i < kept.size(); i++) ps.setObject(i + 3, row[kept.get(i)]);
            ps.executeUpdate();
        }
    }
}
