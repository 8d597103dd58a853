package com.tellenia.dv.jdbc.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the server's system procedures: those of procedures.sql, the ones written here in
 * Java (body "JAVA" there), and the H2 functions that both use (schema STANDIN).
 */
public final class Procedures {

    private static final Pattern HEADER = Pattern.compile("--\\s*(\\w+)\\.(\\w+)\\((.*?)\\)(?:\\s+RETURNS\\s+\\((.*)\\))?\\s*");
    private static final String[] FUNCTIONS = {"result", "callValue", "encryptValue", "pwdHash", "require", "currentUser", "qname", "lit",
        "textTable", "textQuery"};

    private final Server server;
    private final Map<String, Proc> procs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static final class Proc {
        String schema;
        String name;
        final List<String> params = new ArrayList<>();
        final List<String> body = new ArrayList<>();
        Method java;
    }

    Procedures(Server server, Connection c) throws SQLException {
        this.server = server;
        try (Statement st = c.createStatement()) {
            for (String f : FUNCTIONS) {
                st.execute("CREATE ALIAS STANDIN." + f + " FOR '" + Procedures.class.getName() + "." + f + "'");
            }
            st.execute("CREATE ALIAS serverTimezone FOR '" + Procedures.class.getName() + ".serverTimezone'");
            st.execute("CREATE ALIAS STANDIN.xmlQuery FOR '" + XmlQuery.class.getName() + ".xmlQuery'");
            TableFunctions.register(st);
        }
        Proc proc = null;
        StringBuilder body = new StringBuilder();
        for (String line : (Server.resource("procedures.sql") + Server.resource("sync.sql") + "\n-- END.end()").split("\n")) {
            Matcher m = HEADER.matcher(line);
            if (!m.matches()) {
                body.append(line).append('\n');
                continue;
            }
            if (proc != null) {
                proc.body.addAll(Sql.statements(body.toString()));
                if (proc.body.equals(List.of("JAVA"))) {
                    proc.java = method(proc.name);
                }
                procs.put(proc.schema + "." + proc.name, proc);
                Server.update(c, "INSERT INTO STANDIN.Procedures(SchemaName, Name, ReturnsResults) VALUES (?, ?, ?)",
                        proc.schema, proc.name, false);
            }
            body.setLength(0);
            proc = new Proc();
            proc.schema = m.group(1);
            proc.name = m.group(2);
            int position = 1;
            for (String p : m.group(3).split(",")) {
                if (!p.isBlank()) proc.params.add(p.trim());
                if (!p.isBlank()) param(c, proc, p.trim(), position++, "In");
            }
            for (String p : m.group(4) == null ? new String[0] : m.group(4).split(",")) {
                param(c, proc, p.trim(), position++, "ResultSet");
            }
        }
        Sync.create(c);
    }

    private static void param(Connection c, Proc proc, String name, int position, String type) throws SQLException {
        Server.update(c, "INSERT INTO STANDIN.ProcedureParams(SchemaName, ProcedureName, Name, Position, Type) VALUES (?, ?, ?, ?, ?)",
                proc.schema, proc.name, name, position, type);
        if (type.equals("ResultSet")) {
            Server.update(c, "UPDATE STANDIN.Procedures SET ReturnsResults = TRUE WHERE SchemaName = ? AND Name = ?", proc.schema, proc.name);
        }
    }

    private static Method method(String name) throws SQLException {
        try {
            return Procedures.class.getDeclaredMethod(name, Session.class, Map.class);
        } catch (NoSuchMethodException e) {
            try {
                return Sync.class.getDeclaredMethod(name, Session.class, Map.class);
            } catch (NoSuchMethodException e2) {
                throw new SQLException("The stand-in has no Java body for " + name, e);
            }
        }
    }

    /** The procedure "schema.name", or null. */
    Object find(String name) {
        return procs.containsKey(name) ? procs.get(name) : Sources.find(name);
    }

    /** Runs a procedure with positional (name null) or named arguments. */
    Rows call(Session s, String name, List<String> names, List<Object> values) throws SQLException {
        Proc p = procs.get(name);
        for (Proc each : procs.values()) {
            if (p == null && !name.contains(".") && each.name.equalsIgnoreCase(name)) p = each;
        }
        if (p == null && Sources.find(name) != null) {
            return Sources.call(s, name, names, values);
        }
        if (p == null) {
            throw new SQLException("Procedure " + name + " does not exist on the server stand-in", "42S02");
        }
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            String n = names.get(i);
            if (n == null && i >= p.params.size()) {
                throw new SQLException("Procedure " + name + " takes " + p.params.size() + " parameters", "42000");
            }
            String param = n == null ? p.params.get(i) : null;
            for (String declared : p.params) {
                if (declared.equalsIgnoreCase(n)) param = declared;
            }
            if (param == null) {
                throw new SQLException("Procedure " + name + " has no parameter " + n, "42000");
            }
            args.put(param.toLowerCase(), values.get(i));
        }
        if (p.java != null) {
            try {
                return (Rows) p.java.invoke(this, s, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new SQLException(e);
            }
        }
        Rows last = null;
        for (String statement : p.body) {
            List<String> t = Sql.tokens(statement);
            Map<Integer, Object> params = new HashMap<>();
            StringBuilder sql = new StringBuilder();
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).equals(":") && i + 1 < t.size() && Sql.isWord(t.get(i + 1))) {
                    Object v = args.get(t.get(++i).toLowerCase());
                    params.put(params.size() + 1, v);
                    sql.append(v instanceof Object[] || v instanceof java.sql.Array ? "?" : "CAST(? AS " + type(v) + ")");
                } else {
                    sql.append(t.get(i));
                }
            }
            try {
                last = rows(s.run(sql.toString(), params, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
            } catch (SQLException e) {
                for (Throwable c = e; c != null; c = c.getCause()) {
                    if (c instanceof Refused) throw (Refused) c;
                }
                throw e;
            }
        }
        return last == null ? new Rows() : last;
    }

    private static String type(Object v) {
        return v instanceof Long ? "BIGINT" : v instanceof Integer ? "INT" : v instanceof Boolean ? "BOOLEAN"
                : v instanceof java.util.Date ? "TIMESTAMP" : "VARCHAR";
    }

    private static Rows rows(Session.Result r) throws SQLException {
        Rows rows = r.rows != null ? r.rows : r.rs != null ? Rows.of(r.rs) : null;
        if (r.statement != null) r.statement.close();
        return rows;
    }

    /** Runs SQL of the stand-in itself (no rewriting) with positional values. */
    private static Rows query(Session s, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = s.h2.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps.execute() ? Rows.of(ps.getResultSet()) : new Rows();
        }
    }

    private static Map<String, Object> row(Rows rows) {
        Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; rows.rows.size() > 0 && i < rows.names.size(); i++) row.put(rows.names.get(i), rows.rows.get(0)[i]);
        return row;
    }

    private static String str(Map<String, Object> a, String name) {
        Object v = a.get(name.toLowerCase());
        return v == null ? null : v.toString();
    }

    private static boolean bool(Map<String, Object> a, String name) {
        return Boolean.parseBoolean(str(a, name));
    }

    private static void record(Session s, String what, String detail) throws SQLException {
        Server.update(s.h2, "INSERT INTO STANDIN.Recorded(what, detail) VALUES (?, ?)", what, detail);
    }

    // ===== procedures written in Java (see procedures.sql for their parameters)

    Rows getInstalledLicense(Session s, Map<String, Object> a) throws SQLException {
        throw new SQLException("No license is installed on the server.");
    }

    Rows getDataLineage(Session s, Map<String, Object> a) throws SQLException {
        return new Rows("dataLineage").add(Lineage.of(s, str(a, "query")));
    }

    Rows importView(Session s, Map<String, Object> a) throws SQLException {
        rows(s.run(str(a, "text"), new HashMap<>(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        return new Rows();
    }

    Rows importProcedure(Session s, Map<String, Object> a) throws SQLException {
        return importView(s, a);
    }

    Rows importFunction(Session s, Map<String, Object> a) throws SQLException {
        return importView(s, a);
    }

    Rows getResourceDependencies(Session s, Map<String, Object> a) throws SQLException {
        Rows all = query(s, "SELECT * FROM STANDIN.Dependencies");
        // a procedure depends on the tables and views that its definition names
        Rows tables = query(s, "SELECT SchemaName || '.' || Name, UPPER(Type) FROM SYS.Tables WHERE NOT IsSystem");
        for (Object[] proc : query(s, "SELECT name, definition FROM SYSADMIN.ProcDefinitions").rows) {
            Set<String> named = names((String) proc[1]);
            for (Object[] table : tables.rows) {
                if (named.contains(((String) table[0]).toUpperCase())) all.add(proc[0], "PROC", table[0], table[1], null, null);
            }
        }
        String name = str(a, "resourceName");
        if ("*".equals(name)) return all;
        String type = str(a, "dependencyType");
        boolean parents = "PARENTS".equalsIgnoreCase(type);
        // Asked for CHILDREN or PARENTS, a view or procedure is the parent of what it reads, as a schema is of its
        // members: CHILDREN go down to what a resource is built from, PARENTS up to what reads it (not to its schema).
        if (parents) all.rows.removeIf(r -> "SCHEMA".equals(r[3]) && !"PERMISSION".equals(r[1]));
        if (type != null) {
            all.rows.replaceAll(r -> "SCHEMA".equals(r[3]) || "PERMISSION".equals(r[1]) ? r : new Object[] {r[2], r[3], r[0], r[1], r[4], r[5]});
        }
        Rows result = new Rows(all.names.toArray(new String[0]));
        Deque<String> todo = new ArrayDeque<>(List.of(String.valueOf(name).toUpperCase()));
        Set<String> seen = new HashSet<>(todo);
        while (!todo.isEmpty()) {
            String next = todo.pop();
            for (Object[] row : all.rows) {
                if (String.valueOf(row[parents ? 0 : 2]).equalsIgnoreCase(next) && !result.rows.contains(row)) {
                    result.add(row);
                    String other = String.valueOf(row[parents ? 2 : 0]).toUpperCase();
                    if (!"PERMISSION".equals(row[1]) && seen.add(other)) todo.push(other);
                }
            }
        }
        return result;
    }

    /** The upper-cased names ("schema.name" or one name) that a definition's text names. */
    private static Set<String> names(String definition) {
        Set<String> names = new HashSet<>();
        List<String> t = Sql.tokens(definition);
        for (int i = 0; i < t.size(); i++) {
            if (!Sql.isName(t.get(i))) continue;
            int dot = Sql.next(t, i);
            boolean qualified = Sql.is(t, dot, ".") && Sql.next(t, dot) < t.size() && Sql.isName(t.get(Sql.next(t, dot)));
            names.add((Sql.name(t.get(i)) + (qualified ? "." + Sql.name(t.get(Sql.next(t, dot))) : "")).toUpperCase());
        }
        return names;
    }

    /** The attributes column: "key=value,key2=value2", commas inside values written as u002C. */
    private static Map<String, String> attributes(Session s, String name) throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        Object attrs = row(query(s, "SELECT attributes FROM SYSADMIN.DataCatalogAttributes WHERE name = ?", name)).get("attributes");
        for (String entry : attrs == null || attrs.toString().isEmpty() ? new String[0] : attrs.toString().split(",")) {
            String[] kv = entry.split("=", 2);
            map.put(kv[0], kv.length == 2 ? kv[1].replace("u002C", ",") : "");
        }
        return map;
    }

    private static Rows saveAttributes(Session s, String name, Map<String, String> map) throws SQLException {
        List<String> entries = new ArrayList<>();
        map.forEach((k, v) -> entries.add(k + "=" + v.replace(",", "u002C")));
        Server.update(s.h2, "DELETE FROM SYSADMIN.DataCatalogAttributes WHERE name = ?", name);
        if (!map.isEmpty()) {
            Server.update(s.h2, "INSERT INTO SYSADMIN.DataCatalogAttributes VALUES (?, ?)", name, String.join(",", entries));
        }
        return new Rows();
    }

    Rows setDataCatalogAttribute(Session s, Map<String, Object> a) throws SQLException {
        Map<String, String> map = attributes(s, str(a, "name"));
        map.put(str(a, "attribute"), String.valueOf(str(a, "attrValue")));
        return saveAttributes(s, str(a, "name"), map);
    }

    Rows removeDataCatalogAttribute(Session s, Map<String, Object> a) throws SQLException {
        Map<String, String> map = attributes(s, str(a, "name"));
        map.remove(str(a, "attribute"));
        return saveAttributes(s, str(a, "name"), map);
    }

    Rows getDataCatalogAttribute(Session s, Map<String, Object> a) throws SQLException {
        return new Rows("attrValue").add(attributes(s, str(a, "name")).get(str(a, "attribute")));
    }

    /** Counts the rows and values of the data source's own tables in the stand-in (a job may leave out those that have statistics). */
    Rows gatherStatistics(Session s, Map<String, Object> a) throws SQLException {
        String schema = str(a, "datasource");
        String exclude = str(a, "excludeTables");
        for (Object[] table : query(s, "SELECT Name FROM SYS.Tables WHERE SchemaName = ?", schema).rows) {
            String name = (String) table[0];
            String full = Sql.quote(schema) + "." + Sql.quote(name);
            if (exclude != null && !exclude.isEmpty() && Pattern.matches(exclude, name)) continue;
            if (bool(a, "gatherForOnlyTablesWithoutStats") && !query(s, "SELECT 1 FROM STANDIN.TableStats WHERE name = ?", schema + "." + name).rows.isEmpty()) continue;
            if (a.get("gathertablecardinalities") == null || bool(a, "gatherTableCardinalities")) {
                Server.update(s.h2, "MERGE INTO STANDIN.TableStats(name, cardinality) KEY(name) SELECT ?, COUNT(*) FROM " + full, schema + "." + name);
            }
            if (bool(a, "gatherColumnCardinalities")) {
                for (Object[] column : query(s, "SELECT Name FROM SYS.Columns WHERE SchemaName = ? AND TableName = ?", schema, name).rows) {
                    String c = Sql.quote((String) column[0]);
                    Server.update(s.h2, "MERGE INTO STANDIN.ColumnStats(name, distinctCount, nullCount, minValue, maxValue) KEY(name) SELECT ?, COUNT(DISTINCT " + c + "), COUNT(*) - COUNT(" + c
                            + "), CAST(MIN(" + c + ") AS VARCHAR), CAST(MAX(" + c + ") AS VARCHAR) FROM " + full, schema + "." + name + "." + column[0]);
                }
            }
        }
        if (bool(a, "gatherNetworkStats")) record(s, "network statistics of " + schema, "the source is not reached");
        return new Rows();
    }

    /** Rows whose place in the source's order of the column differs from their place in the server's (string) order. */
    Rows checkSortOrder(Session s, Map<String, Object> a) throws SQLException {
        String c = Sql.quote(str(a, "columnName"));
        List<Object[]> source = query(s, "SELECT CAST(" + c + " AS VARCHAR) FROM " + Sql.quote(str(a, "schemaName")) + "."
                + Sql.quote(str(a, "tableName")) + " ORDER BY " + c).rows;
        List<String> sorted = new ArrayList<>();
        source.forEach(r -> sorted.add((String) r[0]));
        sorted.sort(java.util.Comparator.nullsFirst(String::compareTo));
        Rows result = new Rows("nr", "rnr", "str");
        Object max = a.get("maxrows");
        for (int i = 0; i < source.size() && (max == null || result.rows.size() < ((Number) max).intValue()); i++) {
            if (!java.util.Objects.equals(source.get(i)[0], sorted.get(i))) {
                result.add(i + 1, sorted.indexOf(source.get(i)[0]) + 1, source.get(i)[0]);
            }
        }
        return result;
    }

    /** An index recommended for an optimization, or (no optimization) a real index on the table. */
    Rows createIndex(Session s, Map<String, Object> a) throws SQLException {
        if (a.get("recoptid") == null) {
            StringBuilder columns = new StringBuilder();
            for (String c : str(a, "columnName").split(",")) columns.append(columns.length() > 0 ? ", " : "").append(Sql.quote(c.trim()));
            Server.update(s.h2, "CREATE INDEX ON " + qname(str(a, "tableName")) + "(" + columns + ")");
            return new Rows();
        }
        Server.update(s.h2, "INSERT INTO SYSADMIN.RecommendedIndexes(recOptID, columnName, type, kind, parentRecOptID, tableName) VALUES (?, ?, ?, ?, ?, ?)",
                a.get("recoptid"), str(a, "columnName"), str(a, "indexType"), str(a, "indexKind"), a.get("parentrecoptid"), str(a, "tableName"));
        return query(s, "SELECT MAX(id) id FROM SYSADMIN.RecommendedIndexes");
    }

    /** Creates a schedule; a run-once schedule without delay runs its job at once. */
    Rows createSchedule(Session s, Map<String, Object> a) throws SQLException {
        Object jobId = a.get("jobid");
        require(!query(s, "SELECT id FROM SYSADMIN.ScheduleJobs WHERE id = ?", jobId).rows.isEmpty(), "Job " + jobId + " doesn't exist");
        String type = String.valueOf(str(a, "type")).toUpperCase();
        long delay = a.get("startdelay") == null ? 0 : ((Number) a.get("startdelay")).longValue();
        boolean enabled = a.get("enabled") == null || bool(a, "enabled");
        Server.update(s.h2, "INSERT INTO SYSADMIN.Schedules(jobID, type, intervl, startDelay, cronExpression, enabled, chainedToScheduleId, chainCondition,"
                + " chainString, queueHandler, cronTimezone, scheduleName, uuid, \"owner\", nextFireTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                jobId, str(a, "type"), a.get("intervl") == null ? 0L : a.get("intervl"), delay, str(a, "cronExpression"), enabled,
                a.get("chainedtoscheduleid"), str(a, "chainCondition"), str(a, "chainString"), a.get("queuehandler") == null ? "default" : str(a, "queueHandler"),
                str(a, "timezone"), str(a, "scheduleName"), a.get("uuid") == null ? java.util.UUID.randomUUID().toString() : str(a, "uuid"),
                a.get("owner") == null ? s.user : str(a, "owner"),
                type.startsWith("ONCE") || type.equals("INTERVAL") ? new Timestamp(System.currentTimeMillis() + delay * 60_000) : null);
        long id = ((Number) row(query(s, "SELECT MAX(id) id FROM SYSADMIN.Schedules")).get("id")).longValue();
        if (enabled && type.startsWith("ONCE") && delay == 0) {
            runJob(s, id);
            if (type.equals("ONCE_AND_REMOVE")) Server.update(s.h2, "DELETE FROM SYSADMIN.Schedules WHERE id = ?", id);
        }
        return new Rows("id").add(id);
    }

    /**
     * Runs a job: an SQL job's script on the server, a statistics job on the stand-in's tables; the
     * data copies of other jobs are only recorded. The run goes to SYSLOG.JobLogs.
     */
    private void runJob(Session s, long scheduleId) throws SQLException {
        Map<String, Object> sch = row(query(s, "SELECT * FROM SYSADMIN.Schedules WHERE id = ?", scheduleId));
        Map<String, Object> job = row(query(s, "SELECT * FROM SYSADMIN.ScheduleJobs WHERE id = ?", sch.get("jobID")));
        String type = (String) job.get("jobType");
        Server.update(s.h2, "UPDATE SYSADMIN.ScheduleJobs SET running = TRUE WHERE id = ?", job.get("id"));
        Server.update(s.h2, "INSERT INTO SYSLOG.JobLogs(jobId, jobUuid, scheduleId, scheduleUuid, groupId, jobType, jobdescr, details, datasource, startTime,"
                + " startExecTime, status, gatherTableCardinalities, gatherColumnCardinalities, gatherNetworkStats, excludeTables, incremental,"
                + " newRowCheckExpression, identityExpression, deleteOldData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'RUNNING',"
                + " ?, ?, ?, ?, ?, ?, ?, ?)", job.get("id"), job.get("uuid"), scheduleId, sch.get("uuid"), job.get("groupId"), type, job.get("description"),
                "sql".equals(type) ? job.get("script") : job.get("description"), job.get("datasource"), job.get("gatherTableCardinalities"),
                job.get("gatherColumnCardinalities"), job.get("gatherNetworkStats"), job.get("excludeTables"), job.get("incremental"),
                job.get("newRowCheckExpression"), job.get("identityExpression"), job.get("deleteOldData"));
        Object logId = row(query(s, "SELECT MAX(id) id FROM SYSLOG.JobLogs")).get("id");
        String status = "SUCCESS";
        String failure = null;
        try {
            if ("sql".equals(type)) {
                for (String statement : Sql.statements(String.valueOf(job.get("script")))) {
                    rows(s.run(statement, new HashMap<>(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
                }
            } else if ("stat".equals(type)) {
                Map<String, Object> args = new HashMap<>();
                job.forEach((k, v) -> args.put(k.toLowerCase(), v));
                gatherStatistics(s, args);
            } else {
                record(s, type + " job " + job.get("id"), "run without copying data: " + job.get("description"));
            }
        } catch (SQLException e) {
            status = "FAILED";
            failure = e.getMessage();
        }
        Server.update(s.h2, "UPDATE SYSLOG.JobLogs SET endTime = CURRENT_TIMESTAMP, status = ?, failureReason = ? WHERE id = ?", status, failure, logId);
        Server.update(s.h2, "UPDATE SYSADMIN.ScheduleJobs SET running = FALSE, lastExecutionStatus = ?, lastExecutionFailureReason = ? WHERE id = ?",
                status, failure, job.get("id"));
        Server.update(s.h2, "UPDATE SYSADMIN.JobQueueStats SET totalRuns = totalRuns + 1 WHERE queueHandler = ?", sch.get("queueHandler"));
        Server.update(s.h2, "INSERT INTO STANDIN.Recorded(what, detail) SELECT 'mail to ' || recipients, ? FROM SYSADMIN.JobEmailNotifications"
                + " WHERE enabled AND (jobId = ? OR jobId IS NULL) AND jobStatuses LIKE ?", "job " + job.get("id") + ": " + status, job.get("id"), "%" + status + "%");
        Server.update(s.h2, "INSERT INTO STANDIN.Recorded(what, detail) SELECT 'slack message to ' || webHookURLs, ? FROM SYSADMIN.JobSlackNotifications"
                + " WHERE enabled AND (jobId = ? OR jobId IS NULL) AND jobStatuses LIKE ?", "job " + job.get("id") + ": " + status, job.get("id"), "%" + status + "%");
    }

    /**
     * A backup job: its settings are kept in its description as "description: name='value' ...", the
     * form the job's readers take them from; running it is only recorded.
     */
    Rows createBackupJob(Session s, Map<String, Object> a) throws SQLException {
        Server.update(s.h2, "INSERT INTO SYSADMIN.ScheduleJobs(jobType, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, jobName, uuid,"
                + " \"owner\", runAs) VALUES ('backup', ?, ?, ?, ?, ?, ?, ?, ?, ?)", backupDescription(a), a.getOrDefault("parallelrunsallowed", 1),
                a.getOrDefault("retrycounter", 0), a.getOrDefault("retrydelay", 0), a.getOrDefault("runtimeout", -1), str(a, "jobName"),
                a.get("uuid") == null ? java.util.UUID.randomUUID().toString() : str(a, "uuid"), s.user, s.user);
        Server.update(s.h2, "UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL");
        return new Rows("jobid").add(row(query(s, "SELECT MAX(id) id FROM SYSADMIN.ScheduleJobs")).get("id"));
    }

    Rows editBackupJob(Session s, Map<String, Object> a) throws SQLException {
        require(Server.update(s.h2, "UPDATE SYSADMIN.ScheduleJobs SET description = ?, parallelRunsAllowed = COALESCE(?, parallelRunsAllowed),"
                + " retryCounter = COALESCE(?, retryCounter), retryDelay = COALESCE(?, retryDelay), runTimeout = COALESCE(?, runTimeout),"
                + " jobName = COALESCE(?, jobName) WHERE id = ? AND jobType = 'backup'", backupDescription(a), a.get("parallelrunsallowed"),
                a.get("retrycounter"), a.get("retrydelay"), a.get("runtimeout"), str(a, "jobName"), a.get("jobid")) == 1,
                "Backup job " + a.get("jobid") + " doesn't exist");
        return new Rows();
    }

    private static String backupDescription(Map<String, Object> a) throws SQLException {
        StringBuilder sb = new StringBuilder(a.get("description") == null ? "" : str(a, "description")).append(':');
        for (String name : new String[] {"exportMattables", "jarFileLocation", "backupFolder", "fileNamePattern", "additionalProperties"}) {
            Object v = a.get(name.toLowerCase());
            if (v instanceof java.sql.Array) v = ((java.sql.Array) v).getArray();
            if (v != null) sb.append(' ').append(name).append("='").append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v).append('\'');
        }
        return sb.toString();
    }

    /** Clears the history table named (all of them when none is named) of what was recorded before the time given. */
    Rows clearHistory(Session s, Map<String, Object> a) throws SQLException {
        String name = str(a, "historyTableName");
        boolean found = false;
        for (String[] table : History.TABLES) {
            if (name == null || table[0].equalsIgnoreCase(name) || ("SYSLOG." + table[0]).equalsIgnoreCase(name)) {
                found = true;
                Server.update(s.h2, "DELETE FROM SYSLOG." + table[0] + " WHERE CAST(? AS TIMESTAMP) IS NULL OR operationTime < ?", a.get("before"), a.get("before"));
            }
        }
        require(found, "History table " + name + " doesn't exist");
        return new Rows();
    }

    Rows killQuery(Session s, Map<String, Object> a) throws SQLException {
        long id = ((Number) a.get("id")).longValue();
        for (Session other : server.sessions.values()) {
            Statement running = other.running;
            if (other.runningQuery == id && running != null) {
                running.cancel();
                return new Rows();
            }
        }
        throw new SQLException("Query " + id + " is not running");
    }

    Rows killSession(Session s, Map<String, Object> a) throws SQLException {
        Session other = server.sessions.remove(str(a, "sessionId"));
        require(other != null, "Session " + str(a, "sessionId") + " doesn't exist");
        other.h2.close();
        return new Rows();
    }

    /** The server's configuration as SQL statements. */
    Rows dumpConfig(Session s, Map<String, Object> a) throws SQLException {
        Rows result = new Rows("sql");
        for (Object[] r : query(s, "SELECT 'EXEC SYSADMIN.createConnection(\"name\" => ' || STANDIN.lit(name) || ', \"jbossCLITemplateName\" => '"
                + " || STANDIN.lit(template) || ', \"connectionOrResourceAdapterProperties\" => ' || STANDIN.lit(properties) || ', \"encryptedProperties\" => '"
                + " || STANDIN.lit(encryptedProperties) || ');' FROM SYSADMIN.Connections UNION ALL"
                + " SELECT 'EXEC SYSADMIN.createDataSource(\"name\" => ' || STANDIN.lit(name) || ', \"translator\" => ' || STANDIN.lit(translator)"
                + " || ', \"modelProperties\" => ' || STANDIN.lit(modelProperties) || ', \"translatorProperties\" => ' || STANDIN.lit(translatorProperties)"
                + " || ', \"encryptedModelProperties\" => ' || STANDIN.lit(encryptedModelProperties) || ', \"encryptedTranslatorProperties\" => '"
                + " || STANDIN.lit(encryptedTranslatorProperties) || ');' FROM SYSADMIN.DataSources UNION ALL"
                + " SELECT 'EXEC SYSADMIN.createVirtualSchema(\"name\" => ' || STANDIN.lit(name) || ');' FROM SYSADMIN.VirtualSchemas WHERE deletable UNION ALL"
                + " SELECT * FROM (SELECT definition || ';' FROM SYSADMIN.ViewDefinitions ORDER BY id) UNION ALL"
                + " SELECT * FROM (SELECT definition || ';' FROM SYSADMIN.ProcDefinitions ORDER BY id) UNION ALL"
                + " SELECT 'EXEC SYSADMIN.addRole(\"name\" => ' || STANDIN.lit(name) || ', \"allowCreateTempTables\" => ' || allowCreateTempTables"
                + " || ');' FROM STANDIN.Roles WHERE creator <> 'system' UNION ALL"
                + " SELECT 'EXEC SYSADMIN.importUser(\"name\" => ' || STANDIN.lit(name) || ', \"encryptedPwd\" => ' || STANDIN.lit(pwd) || ');'"
                + " FROM STANDIN.Users WHERE creator <> 'system' UNION ALL"
                + " SELECT 'EXEC SYSADMIN.addUserRole(\"user_name\" => ' || STANDIN.lit(userName) || ', \"role_name\" => ' || STANDIN.lit(roleName)"
                + " || ');' FROM STANDIN.UserRoles"
                + " WHERE userName IN (SELECT name FROM STANDIN.Users WHERE creator <> 'system') UNION ALL"
                + " SELECT 'EXEC SYSADMIN.setPermissions(\"role_name\" => ' || STANDIN.lit(role) || ', \"resourceName\" => ' || STANDIN.lit(resource)"
                + " || ', \"permissions\" => ' || STANDIN.lit(permission) || ');' FROM SYSADMIN.Permissions").rows) {
            result.add(r[0]);
        }
        return result;
    }

    Rows backupConfig(Session s, Map<String, Object> a) throws SQLException {
        StringBuilder sb = new StringBuilder();
        dumpConfig(s, a).rows.forEach(r -> sb.append(r[0]).append('\n'));
        try {
            Files.write(Paths.get(str(a, "filePath")), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new SQLException("Can't write the backup to " + str(a, "filePath"), e);
        }
        return new Rows();
    }

    // ===== H2 functions (schema STANDIN)

    /** A procedure's rows that the statement being run reads (see Session.nested). */
    public static ResultSet result(int id) {
        return Session.current().results.get(id).toResultSet();
    }

    /** One column of the first row of a procedure called for each row of a query (a lateral call). */
    public static String callValue(String proc, String column, String names, String... args) throws SQLException {
        Session s = Session.current();
        List<String> argNames = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String[] n = names.split(",", -1);
            argNames.add(i < n.length && !n[i].isEmpty() ? n[i] : null);
        }
        Rows rows = s.server.procedures.call(s, proc, argNames, new ArrayList<>(List.of((Object[]) args)));
        Object v = row(rows).get(column);
        return v == null ? null : v.toString();
    }

    /** The server's ENCRYPT: AES with the key of this server, in Base64. */
    public static String encryptValue(Connection c, String value) throws SQLException {
        if (value == null) return null;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT val FROM STANDIN.Settings WHERE name = 'key'")) {
            rs.next();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(rs.getString(1)), "AES"));
            return "#" + Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    static String newKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** How the stand-in keeps a password: its SHA-256, in hex. */
    public static String pwdHash(String pwd) throws SQLException {
        if (pwd == null) return null;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new SQLException(e);
        }
    }

    /** Refuses the call with the message unless the condition holds. */
    public static boolean require(boolean condition, String message) throws SQLException {
        if (!condition) throw new Refused(message == null ? "The call was refused: an argument is missing" : message);
        return true;
    }

    /** The server's refusal of a call, passed on without H2's wording. */
    private static final class Refused extends SQLException {
        Refused(String message) {
            super(message, "42000");
        }
    }

    public static String currentUser() {
        return Session.current().user;
    }

    /** "schema.name" as a quoted identifier pair. */
    public static String qname(String name) {
        String[] parts = name.split("\\.", 2);
        return parts.length == 1 ? Sql.quote(name) : Sql.quote(parts[0]) + "." + Sql.quote(parts[1]);
    }

    /** A value as an SQL literal. */
    public static String lit(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /** The server's TEXTTABLE of a text: a row for each line, its columns the line's comma-separated fields. */
    public static ResultSet textTable(Connection c, String text, String columns) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        String[] names = columns.split(",");
        for (String name : names) rs.addColumn(name, java.sql.Types.VARCHAR, Integer.MAX_VALUE, 0);
        if (text != null && !c.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
            for (String line : text.split("\r?\n")) rs.addRow(Arrays.copyOf(line.split(",", -1), names.length, Object[].class));
        }
        return rs;
    }

    /** A subquery over STANDIN.textTable(?, ...) (see Session.textTable) for one text: its first value. */
    public static String textQuery(Connection c, String sql, String text) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, text);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static String serverTimezone() {
        return TimeZone.getDefault().getID();
    }
}
