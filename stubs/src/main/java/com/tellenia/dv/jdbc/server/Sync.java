package com.tellenia.dv.jdbc.server;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the server's sync_dv schema: the other server is another stand-in database in this
 * process, named host:port/database by the setting sync.otherServer. sync.sql works out the
 * differences from both servers' system tables; the procedures here turn them into the server's
 * statements and run those on the other server (a dry run only lists them). sync_dv counts as
 * installed on a server while it has a virtual schema of that name.
 */
public final class Sync {

    private static final Pattern CREATE = Pattern.compile("(?is)^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?");
    /** The first name of each side of a match descriptor ("a.b x JOIN \"c\".\"d\" y ON ..."). */
    private static final Pattern DESCRIPTOR_TABLE = Pattern.compile("(?i)(?:^|\\sJOIN\\s)\\s*((?:\"[^\"]*\"|[^\\s\"])+)");
    /** The job columns that a sync copies, besides its optimization (groupId) and its owner. */
    private static final String[] JOB_COLUMNS = {"jobName", "jobType", "description", "script", "parallelRunsAllowed", "retryCounter",
        "retryDelay", "runTimeout", "deletable", "disabled", "allowIndexCreation", "indexCreationByStatus", "gatherNativeStats", "incremental",
        "deleteOldData", "newRowCheckExpression", "identityExpression", "datasource", "gatherTableCardinalities", "gatherColumnCardinalities",
        "gatherNetworkStats", "excludeTables"};

    private Sync() {
    }

    /** The functions and views that sync.sql reads; the sync_dv procedures are not listed in SYS.Procedures. */
    static void create(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String f : new String[] {"otherServer", "otherServerHas", "syncDefinition"}) {
                st.execute("CREATE ALIAS STANDIN." + f + " FOR '" + Sync.class.getName() + "." + f + "'");
            }
            st.execute("CREATE VIEW STANDIN.SyncJobs AS SELECT j.jobType job_type, j.description, j.parallelRunsAllowed parallel_runs_allowed,"
                    + " j.retryCounter retry_counter, j.retryDelay retry_delay, j.incremental, j.deleteOldData delete_old_data,"
                    + " j.newRowCheckExpression new_row_check_expression, j.identityExpression identity_expression,"
                    + " j.gatherNativeStats gather_native_statistics, CAST(j.script AS VARCHAR) script, j.jobName job_name, j.runTimeout run_timeout,"
                    + " r.MatchDescriptor match_descriptor, j.id FROM SYSADMIN.ScheduleJobs j"
                    + " LEFT JOIN SYSADMIN.RecommendedOptimizations r ON j.jobType = 'recopt' AND r.ID = j.groupId WHERE j.jobName IS NOT NULL");
            st.execute("CREATE VIEW STANDIN.SyncSchedules AS SELECT s.type, s.intervl \"interval\", s.startDelay start_delay,"
                    + " s.cronExpression cron_expression, s.enabled, s.chainString chain_string, j.jobName job_name, s.scheduleName schedule_name,"
                    + " s.queueHandler queue_handler, s.cronTimezone cron_timezone, s.id"
                    + " FROM SYSADMIN.Schedules s JOIN SYSADMIN.ScheduleJobs j ON j.id = s.jobID WHERE j.jobName IS NOT NULL");
            st.execute("DELETE FROM STANDIN.ProcedureParams WHERE SchemaName = 'sync_dv'");
            st.execute("DELETE FROM STANDIN.Procedures WHERE SchemaName = 'sync_dv'");
        }
    }

    static Server other(Server server) throws SQLException {
        String[] at = server.setting("sync.otherServer").split("[:/]", 3);
        return Server.get(at[0], Integer.parseInt(at[1]), at[2]);
    }

    // ===== H2 functions (schema STANDIN)

    /** The other server's rows of a query of its tables; refused while this server has no sync_dv schema. */
    public static ResultSet otherServer(String query) throws SQLException {
        Session s = Session.current();
        try (Statement st = s.h2.createStatement();
                ResultSet rs = st.executeQuery("SELECT 1 FROM SYSADMIN.VirtualSchemas WHERE UPPER(name) = 'SYNC_DV'")) {
            Procedures.require(rs.next(), "The schema sync_dv is not installed on this server");
        }
        try (Connection o = other(s.server).h2(); Statement st = o.createStatement()) {
            return Rows.of(st.executeQuery(query)).toResultSet();
        }
    }

    /** Whether the other server has the tables that a match descriptor reads. */
    public static boolean otherServerHas(String descriptor) throws SQLException {
        Matcher m = DESCRIPTOR_TABLE.matcher(descriptor);
        try (Connection o = other(Session.current().server).h2();
                PreparedStatement ps = o.prepareStatement("SELECT 1 FROM SYS.Tables WHERE UPPER(SchemaName || '.' || Name) = UPPER(?)")) {
            while (m.find()) {
                ps.setString(1, m.group(1).replace("\"", ""));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                }
            }
        }
        return true;
    }

    /** A view's or procedure's definition as compared: "CREATE OR REPLACE" counts as "CREATE". */
    public static String syncDefinition(String definition) {
        return definition == null ? null : CREATE.matcher(definition).replaceFirst("CREATE ").trim();
    }

    // ===== procedures of sync_dv (see sync.sql for their parameters)

    static Rows sync_schemas(Session s, Map<String, Object> a) throws SQLException {
        Set<Object> include = names(a.get("schemas_to_include"));
        List<String> script = new ArrayList<>();
        for (Map<String, Object> r : table(s, "schemas_created")) {
            if (schema(include, r)) script.add("EXEC SYSADMIN.createVirtualSchema(\"name\" => " + Procedures.lit((String) r.get("schema")) + ")");
        }
        for (Map<String, Object> r : table(s, "schemas_dropped")) {
            if (schema(include, r)) script.add("EXEC SYSADMIN.dropVirtualSchema(\"id\" => (SELECT id FROM SYSADMIN.VirtualSchemas WHERE name = "
                    + Procedures.lit((String) r.get("schema")) + "))");
        }
        return apply(s, a, script);
    }

    private static boolean schema(Set<Object> include, Map<String, Object> r) {
        return !"sync_dv".equalsIgnoreCase((String) r.get("schema")) && (include == null || include.contains(r.get("schema")));
    }

    static Rows sync_objects(Session s, Map<String, Object> a) throws SQLException {
        List<String> script = new ArrayList<>();
        objects(s, a, "views", "View", "VIEW", script);
        objects(s, a, "procedures", "Proc", "VIRTUAL PROCEDURE", script);
        return apply(s, a, script);
    }

    /** The statements for the views or procedures of the schema: each one's definition, or its DROP. */
    private static void objects(Session s, Map<String, Object> a, String table, String kind, String drop, List<String> script) throws SQLException {
        Set<Object> include = names(a.get(table + "_to_include"));
        String schema = (String) a.get("schema");
        for (String change : new String[] {"created", "changed", "dropped"}) {
            for (Map<String, Object> r : table(s, table + "_" + change)) {
                if (!((String) r.get("schema")).equalsIgnoreCase(schema) || "sync_dv".equalsIgnoreCase(schema)
                        || include != null && !include.contains(r.get("name"))) {
                    continue;
                }
                String name = r.get("schema") + "." + r.get("name");
                if (change.equals("dropped")) {
                    script.add("DROP " + drop + " " + Sql.quote((String) r.get("schema")) + "." + Sql.quote((String) r.get("name")));
                    continue;
                }
                String definition = (String) one(s, "SELECT definition FROM SYSADMIN." + kind + "Definitions WHERE UPPER(name) = UPPER(?)", name)
                        .get("definition");
                script.add(change.equals("created") ? definition : CREATE.matcher(definition).replaceFirst("CREATE OR REPLACE "));
            }
        }
    }

    static Rows sync_recopts(Session s, Map<String, Object> a) throws SQLException {
        Set<Object> include = names(a.get("recopts_to_include"));
        List<String> script = new ArrayList<>();
        for (Map<String, Object> r : table(s, "recopts_enabled")) {
            if (include != null && !include.contains(r.get("name")) || !Boolean.TRUE.equals(r.get("match_descriptor_exists"))) continue;
            if (((Number) r.get("remote_id")).longValue() >= 0) {
                script.add("EXEC SYSADMIN.enableOptimization(\"id\" => " + r.get("remote_id") + ", \"enable\" => TRUE)");
                continue;
            }
            Map<String, Object> o = one(s, "SELECT * FROM SYSADMIN.RecommendedOptimizations WHERE MatchDescriptor = ? AND Enabled", r.get("name"));
            script.add("EXEC SYSADMIN.importOptimization(\"matchDescriptor\" => " + literal(o.get("MatchDescriptor")) + ", \"matTablePrefix\" => "
                    + literal(o.get("matTablePrefix")) + ", \"optType\" => " + literal(o.get("Type")) + ", \"enabled\" => TRUE, \"frequency\" => "
                    + o.get("Freq") + ", \"dwhState\" => 'OK', \"lastReplState\" => 'NOT_AVAILABLE', \"sourceState\" => 'OK')");
        }
        for (Map<String, Object> r : table(s, "recopts_disabled")) {
            if (include == null || include.contains(r.get("name"))) {
                script.add("EXEC SYSADMIN.enableOptimization(\"id\" => " + r.get("remote_id") + ", \"enable\" => FALSE)");
            }
        }
        return apply(s, a, script);
    }

    /** A created or changed job is copied with its settings, owned on the other server by the user who syncs. */
    static Rows sync_jobs(Session s, Map<String, Object> a) throws SQLException {
        Set<Object> include = names(a.get("jobs_to_include"));
        List<String> script = new ArrayList<>();
        for (String change : new String[] {"created", "changed", "dropped"}) {
            for (Map<String, Object> r : table(s, "jobs_" + change)) {
                String name = (String) r.get("job_name");
                if (include != null && !include.contains(name) || !Boolean.TRUE.equals(r.get("match_descriptor_exists"))) continue;
                if (change.equals("dropped")) {
                    script.add("EXEC SYSADMIN.deleteSchedulerJob(\"id\" => (SELECT id FROM SYSADMIN.ScheduleJobs WHERE jobName = " + literal(name) + "))");
                    continue;
                }
                Map<String, Object> job = one(s, "SELECT * FROM SYSADMIN.ScheduleJobs WHERE jobName = ?", name);
                List<String> values = new ArrayList<>();
                for (String column : JOB_COLUMNS) values.add(literal(job.get(column)));
                String group = r.get("match_descriptor") == null ? "-1"
                        : "(SELECT ID FROM SYSADMIN.RecommendedOptimizations WHERE MatchDescriptor = " + literal(r.get("match_descriptor")) + ")";
                if (change.equals("created")) {
                    script.add("INSERT INTO SYSADMIN.ScheduleJobs(" + String.join(", ", JOB_COLUMNS) + ", groupId, \"owner\", runAs) VALUES ("
                            + String.join(", ", values) + ", " + group + ", " + literal(s.user) + ", " + literal(s.user) + ")");
                } else {
                    StringBuilder set = new StringBuilder();
                    for (int i = 0; i < JOB_COLUMNS.length; i++) set.append(JOB_COLUMNS[i]).append(" = ").append(values.get(i)).append(", ");
                    script.add("UPDATE SYSADMIN.ScheduleJobs SET " + set + "groupId = " + group + " WHERE jobName = " + literal(name));
                }
            }
        }
        return apply(s, a, script);
    }

    static Rows sync_schedules(Session s, Map<String, Object> a) throws SQLException {
        Set<Object> include = names(a.get("schedules_to_include"));
        List<String> script = new ArrayList<>();
        for (String change : new String[] {"created", "changed", "dropped"}) {
            for (Map<String, Object> r : table(s, "schedules_" + change)) {
                if (include != null && !include.contains(r.get("schedule_name"))) continue;
                String id = "(SELECT MIN(s.id) FROM SYSADMIN.Schedules s JOIN SYSADMIN.ScheduleJobs j ON j.id = s.jobID WHERE j.jobName = "
                        + literal(r.get("job_name")) + " AND s.scheduleName " + (r.get("schedule_name") == null ? "IS NULL" : "= " + literal(r.get("schedule_name"))) + ")";
                if (change.equals("dropped")) {
                    script.add("EXEC SYSADMIN.deleteSchedule(\"id\" => " + id + ")");
                    continue;
                }
                String settings = "\"type\" => " + literal(r.get("type")) + ", \"intervl\" => " + r.get("interval") + ", \"startDelay\" => "
                        + r.get("start_delay") + ", \"cronExpression\" => " + literal(r.get("cron_expression")) + ", \"enabled\" => " + r.get("enabled")
                        + ", \"chainString\" => " + literal(r.get("chain_string")) + ", \"queueHandler\" => " + literal(r.get("queue_handler"))
                        + ", \"timezone\" => " + literal(r.get("cron_timezone"));
                script.add(change.equals("created") ? "EXEC SYSADMIN.createSchedule(\"jobId\" => (SELECT id FROM SYSADMIN.ScheduleJobs WHERE jobName = "
                        + literal(r.get("job_name")) + "), " + settings + ", \"scheduleName\" => " + literal(r.get("schedule_name")) + ")"
                        : "EXEC SYSADMIN.updateSchedule(\"id\" => " + id + ", " + settings + ")");
            }
        }
        return apply(s, a, script);
    }

    /** Runs the statements on the other server, as the user who syncs, unless dry_run; they are the result. */
    private static Rows apply(Session s, Map<String, Object> a, List<String> script) throws SQLException {
        if (!Boolean.TRUE.equals(a.get("dry_run"))) {
            Server other = other(s.server);
            try (Connection c = other.h2()) {
                Session o = new Session(other, c, s.user);
                for (String sql : script) {
                    Session.Result r = o.run(sql, new HashMap<>(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    if (r.statement != null) r.statement.close();
                }
            }
        }
        Rows rows = new Rows("script");
        for (String sql : script) rows.add(sql);
        return rows;
    }

    /** The rows of a sync_dv table, each by column name. */
    private static List<Map<String, Object>> table(Session s, String name) throws SQLException {
        return maps(s.server.procedures.call(s, "sync_dv." + name, List.of(), List.of()));
    }

    private static Map<String, Object> one(Session s, String sql, Object arg) throws SQLException {
        try (PreparedStatement ps = s.h2.prepareStatement(sql)) {
            ps.setObject(1, arg);
            List<Map<String, Object>> rows = maps(Rows.of(ps.executeQuery()));
            Procedures.require(!rows.isEmpty(), "Nothing on this server for " + arg);
            return rows.get(0);
        }
    }

    private static List<Map<String, Object>> maps(Rows rows) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object[] row : rows.rows) {
            Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < row.length; i++) map.put(rows.names.get(i), row[i]);
            maps.add(map);
        }
        return maps;
    }

    /** The names of an include parameter (an array), or null for all. */
    private static Set<Object> names(Object v) throws SQLException {
        if (v instanceof Array) v = ((Array) v).getArray();
        return v == null ? null : new HashSet<>(Arrays.asList((Object[]) v));
    }

    private static String literal(Object v) {
        return v == null ? "NULL" : v instanceof String ? Procedures.lit((String) v) : v.toString();
    }
}
