package com.tellenia.dv.jdbc.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tellenia.dv.jdbc.DataSource;

/**
 * Stand-in for a connection to the server: wraps an H2 connection and takes the server's forms
 * (CALL/EXEC of procedures with named or positional arguments and out values read by name or
 * position, procedure calls inside queries, TABLE(...), TEXTTABLE(...), "SCHEMA.table" and "alias.column"
 * names, SYS.upper, ENCRYPT, XMLQUERY, SET/SHOW ALL, EXPLAIN (as plan XML), CREATE/DROP VIEW and virtual procedures);
 * other SQL goes to H2 as it is.
 * Every statement sent is logged in SYSLOG.QueryLogs.
 */
final class Session implements InvocationHandler {

    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    private static final Pattern NOFAIL = Pattern.compile("(?is)(.*?)\\s+OPTION\\s+\\$NOFAIL\\s*");
    private static final Pattern DEFINITION = Pattern.compile(
            "(?is)\\s*(CREATE|ALTER|DROP)\\s+(OR\\s+REPLACE\\s+)?(VIRTUAL\\s+)?(VIEW|PROCEDURE|FUNCTION)\\s+(IF\\s+EXISTS\\s+)?(.*)");
    /** A table that H2's plan reads: how it is joined, its schema and name, and H2's note on how it is read. */
    private static final Pattern PLAN_TABLE = Pattern.compile(
            "(?m)^\\s*(FROM|[A-Z ]*JOIN)\\s+\"((?:[^\"]|\"\")+)\"\\.\"((?:[^\"]|\"\")+)\"[^\\n]*(?:\\n\\s*/\\*\\s*([^\\n]*?)\\s*\\*/)?");
    private static final Set<String> NO_OPS = Set.of("setFetchSize", "setMaxRows", "setQueryTimeout", "setEscapeProcessing",
            "setFetchDirection", "setPoolable", "setCursorName", "clearWarnings", "closeOnCompletion", "setLargeMaxRows",
            "registerOutParameter");

    final Server server;
    final Connection h2;
    final String user;
    final String id;
    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<Integer, Rows> results = new HashMap<>();
    private Connection proxy;
    volatile Statement running;
    volatile long runningQuery;

    /** What a statement gave: a result set, an update count, or a procedure's rows. */
    static final class Result {
        ResultSet rs;
        Statement statement;
        int count = -1;
        Rows rows;
        String sql;
        List<Object> binds;
    }

    Session(Server server, Connection h2, String user) {
        this.server = server;
        this.h2 = h2;
        this.user = user;
        this.id = String.valueOf(server.requestIds.incrementAndGet());
    }

    static Session current() {
        return CURRENT.get();
    }

    Connection proxy() {
        proxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Connection.class}, this);
        server.sessions.put(id, this);
        return proxy;
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
        case "createStatement":
            return new Stmt(null, a).proxy();
        case "prepareStatement":
        case "prepareCall":
            return new Stmt((String) a[0], a).proxy();
        case "nativeSQL":
            return a[0];
        case "close":
            server.sessions.remove(id);
            break;
        case "unwrap":
            throw new SQLException("Not a wrapper");
        case "isWrapperFor":
            return false;
        case "equals":
            return p == a[0];
        case "hashCode":
            return System.identityHashCode(p);
        case "toString":
            return "Connection to the server stand-in, session " + id;
        default:
        }
        try {
            return m.invoke(h2, a);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? DataSource.fromServer((SQLException) e.getCause()) : e.getCause();
        }
    }

    /** Runs one statement of the client (logged) or of a procedure body (not logged). */
    Result run(String sql, Map<Integer, Object> params, int type, int concurrency) throws SQLException {
        Session outer = CURRENT.get();
        CURRENT.set(this);
        long logId = 0;
        try {
            if (outer == null) {
                logId = Server.insert(h2, "INSERT INTO SYSLOG.QueryLogs(sessionId, requestId, query, startTime, startRunningTime, state, vdbName, issuer)"
                        + " VALUES (?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'RUNNING', ?, ?)", id, server.requestIds.incrementAndGet(),
                        sql, server.database, user);
                runningQuery = logId;
            }
            Result r = exec(sql, params, type, concurrency);
            if (outer == null) {
                // with the session's showPlan set, the plan and the data lineage of a query are kept in its log
                String plan = null;
                String lineage = null;
                if (r.rs != null && r.sql != null && "true".equalsIgnoreCase(settings.get("showPlan"))) {
                    try {
                        plan = explain(r.sql, r.binds);
                        lineage = Lineage.of(this, sql);
                    } catch (SQLException e) {
                        // H2 plans queries and data changes only; lineage is given for queries only
                    }
                }
                Server.update(h2, "UPDATE SYSLOG.QueryLogs SET state = 'SUCCESS', startFetchingTime = CURRENT_TIMESTAMP, endTime = CURRENT_TIMESTAMP,"
                        + " queryPlan = ?, dataLineage = ? WHERE id = ?", plan, lineage, logId);
            }
            return r;
        } catch (SQLException e) {
            if (outer == null && !h2.isClosed()) {
                Server.update(h2, "UPDATE SYSLOG.QueryLogs SET state = 'FAILED', endTime = CURRENT_TIMESTAMP, failureReason = ? WHERE id = ?",
                        e.getMessage(), logId);
            }
            throw e;
        } finally {
            CURRENT.set(outer);
            if (outer == null) {
                results.clear();
                runningQuery = 0;
            }
        }
    }

    private Result exec(String text, Map<Integer, Object> params, int type, int concurrency) throws SQLException {
        String sql = text.trim();
        while (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
        if (sql.startsWith("{") && sql.endsWith("}")) sql = sql.substring(1, sql.length() - 1).trim();
        Matcher nofail = NOFAIL.matcher(sql);
        if (nofail.matches()) {
            try {
                return exec(nofail.group(1), params, type, concurrency);
            } catch (SQLException e) {
                return new Result();
            }
        }
        List<String> t = Sql.tokens(sql);
        int marker = 0;
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).equals("?")) t.set(i, "?#" + ++marker);
        }
        int i = Sql.next(t, -1);
        if (i >= t.size()) {
            return new Result();
        }
        if (t.get(i).equals("?#1") && Sql.is(t, Sql.next(t, i), "=")) {
            i = Sql.next(t, Sql.next(t, i));
        }
        Result r = new Result();
        String first = t.get(i).toUpperCase();
        if (first.equals("CALL") || first.equals("EXEC") || first.equals("EXECUTE") && !Sql.is(t, Sql.next(t, i), "IMMEDIATE")) {
            int[] call = parseCall(t, Sql.next(t, i));
            r.rows = call(t, call, params);
            r.rs = r.rows.names.isEmpty() ? null : r.rows.toResultSet();
            return r;
        }
        if (first.equals("SHOW") && Sql.is(t, Sql.next(t, i), "ALL")) {
            Rows rows = new Rows("NAME", "VALUE");
            settings.forEach((k, v) -> rows.add(k, v));
            r.rows = rows;
            r.rs = r.rows.toResultSet();
            return r;
        }
        int v = Sql.next(t, Sql.next(t, i));
        if (first.equals("SET") && v < t.size()) {
            String value = t.get(v);
            settings.put(t.get(Sql.next(t, i)), value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : Sql.name(value));
            return r;
        }
        if (first.equals("EXPLAIN")) {
            List<Object> binds = new ArrayList<>();
            String query = rewrite(t.subList(Sql.next(t, i), t.size()), params, binds);
            r.rows = new Rows("PLAN_XML").add(explain(query, binds));
            r.rs = r.rows.toResultSet();
            return r;
        }
        Matcher def = DEFINITION.matcher(sql);
        if (def.matches() && (!def.group(4).equalsIgnoreCase("VIEW") || def.group(3) != null)) {
            // virtual procedures and functions: the stand-in keeps their definitions, it does not run them
            String kind = def.group(4).equalsIgnoreCase("PROCEDURE") ? "Proc" : def.group(4).equalsIgnoreCase("VIEW") ? "View" : "Function";
            return define(kind, def.group(1), def.group(6), sql);
        }
        if (def.matches() && def.group(1).equalsIgnoreCase("ALTER")) {
            sql = "CREATE OR REPLACE VIEW " + def.group(6);
            return exec(sql, params, type, concurrency);
        }
        r = plain(t, params, type, concurrency);
        if (def.matches()) {
            define("View", def.group(1), def.group(6), sql);
        }
        return r;
    }

    /**
     * The server's plan XML for a statement, built from H2's plan of it: a node for the statement with an
     * access node for each table that H2's plan reads, joined as H2 joins them.
     */
    private String explain(String sql, List<Object> binds) throws SQLException {
        String plan;
        try (PreparedStatement ps = h2.prepareStatement("EXPLAIN " + sql)) {
            for (int i = 0; i < binds.size(); i++) ps.setObject(i + 1, binds.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                plan = rs.getString(1);
            }
        }
        List<String> children = new ArrayList<>();
        String current = null;
        Matcher m = PLAN_TABLE.matcher(plan);
        while (m.find()) {
            String access = Lineage.node("AccessNode", Lineage.property("Model Name", Sql.name('"' + m.group(2) + '"'))
                    + Lineage.property("Table", Sql.name('"' + m.group(2) + '"') + "." + Sql.name('"' + m.group(3) + '"'))
                    + (m.group(4) == null ? "" : Lineage.property("Access", m.group(4))));
            if (m.group(1).equals("FROM")) {
                if (current != null) children.add(current);
                current = access;
            } else {
                current = Lineage.node("JoinNode", Lineage.property("Join Type", m.group(1).trim()) + Lineage.child(0, current) + Lineage.child(1, access));
            }
        }
        if (current != null) children.add(current);
        StringBuilder node = new StringBuilder(Lineage.property("Query", plan));
        for (int i = 0; i < children.size(); i++) node.append(Lineage.child(i, children.get(i)));
        String verb = plan.trim().split("\\s+")[0];
        String name = verb.equals("SELECT") || verb.equals("WITH") || verb.equals("(") ? "Project" : verb.charAt(0) + verb.substring(1).toLowerCase();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + Lineage.node(name + "Node", node.toString());
    }

    /** Records the definition of a view, virtual procedure or function under "schema.name". */
    private Result define(String kind, String verb, String rest, String definition) throws SQLException {
        List<String> t = Sql.tokens(rest);
        int i = Sql.next(t, -1);
        String name = Sql.name(t.get(i));
        if (Sql.is(t, Sql.next(t, i), ".")) name += "." + Sql.name(t.get(Sql.next(t, Sql.next(t, i))));
        String[] parts = name.split("\\.", 2);
        if (parts.length < 2) throw new SQLException("The name " + name + " must be qualified by its schema");
        String schema = schemas().getOrDefault(parts[0].toUpperCase(), parts[0]);
        name = schema + "." + parts[1];
        String table = "SYSADMIN." + kind + "Definitions";
        String meta = kind.equals("Proc") ? "STANDIN.Procedures" : "STANDIN.Functions";
        String of = kind.equals("Proc") ? "ProcedureName" : "FunctionName";
        String paramTable = kind.equals("Proc") ? "STANDIN.ProcedureParams" : "STANDIN.FunctionParams";
        Server.update(h2, "DELETE FROM " + table + " WHERE UPPER(name) = UPPER(?)", name);
        if (!kind.equals("View")) {
            Server.update(h2, "DELETE FROM " + meta + " WHERE UPPER(SchemaName) = UPPER(?) AND UPPER(Name) = UPPER(?)", schema, parts[1]);
            Server.update(h2, "DELETE FROM " + paramTable + " WHERE UPPER(SchemaName) = UPPER(?) AND UPPER(" + of + ") = UPPER(?)", schema, parts[1]);
        }
        if (!verb.equalsIgnoreCase("DROP")) {
            definition = definition.replaceFirst("(?i)^\\s*ALTER", "CREATE");
            Server.update(h2, "INSERT INTO " + table + "(name, definition, creator) VALUES (?, ?, ?)", name, definition, user);
            if (!kind.equals("View")) {
                Server.update(h2, "INSERT INTO " + meta + "(SchemaName, Name) VALUES (?, ?)", schema, parts[1]);
                params(t, Sql.next(t, i), paramTable, of, schema, parts[1]);
            }
        }
        return new Result();
    }

    /**
     * The parameters of a virtual procedure or function from its definition (tokens from the one after its
     * name): "([IN|OUT|INOUT] name type [RESULT] ...) [RETURNS [TABLE] (name type, ...) | RETURNS type]".
     */
    private void params(List<String> t, int i, String table, String of, String schema, String name) throws SQLException {
        while (i < t.size() && !t.get(i).equals("(")) i = Sql.next(t, i);
        int close = Sql.close(t, i);
        List<String[]> params = new ArrayList<>();
        for (int[] part : i < t.size() ? Sql.split(t, i, close) : List.<int[]>of()) {
            int k = Sql.next(t, part[0] - 1);
            String type = "In";
            if (Sql.is(t, k, "IN") || Sql.is(t, k, "OUT") || Sql.is(t, k, "INOUT") || Sql.is(t, k, "VARIADIC")) {
                type = Sql.is(t, k, "OUT") ? "Out" : Sql.is(t, k, "INOUT") ? "InOut" : "In";
                k = Sql.next(t, k);
            }
            for (int j = k; j < part[1]; j++) {
                if (Sql.is(t, j, "RESULT")) type = "ReturnValue";
            }
            params.add(new String[] {Sql.name(t.get(k)), t.get(Sql.next(t, k)).toLowerCase(), type});
        }
        int returns = Sql.next(t, close);
        if (Sql.is(t, returns, "RETURNS")) {
            int r = Sql.next(t, returns);
            if (Sql.is(t, r, "TABLE")) r = Sql.next(t, r);
            if (Sql.is(t, r, "(")) {
                for (int[] part : Sql.split(t, r, Sql.close(t, r))) {
                    int k = Sql.next(t, part[0] - 1);
                    params.add(new String[] {Sql.name(t.get(k)), t.get(Sql.next(t, k)).toLowerCase(), "ResultSet"});
                }
            } else if (r < t.size()) {
                params.add(new String[] {"return", t.get(r).toLowerCase(), "ReturnValue"});
            }
        }
        boolean results = false;
        for (int p = 0; p < params.size(); p++) {
            String[] param = params.get(p);
            results |= param[2].equals("ResultSet");
            Server.update(h2, "INSERT INTO " + table + "(SchemaName, " + of
                    + ", Name, DataType, Position, Type) VALUES (?, ?, ?, ?, ?, ?)", schema, name, param[0], param[1], p + 1, param[2]);
        }
        if (table.endsWith("ProcedureParams")) {
            Server.update(h2, "UPDATE STANDIN.Procedures SET ReturnsResults = ? WHERE SchemaName = ? AND Name = ?", results, schema, name);
        }
    }

    /** Any other SQL: rewritten where the server's forms differ from H2's, then run by H2. */
    private Result plain(List<String> t, Map<Integer, Object> params, int type, int concurrency) throws SQLException {
        List<Object> binds = new ArrayList<>();
        String sql = rewrite(t, params, binds);
        Result r = new Result();
        r.sql = sql;
        r.binds = binds;
        PreparedStatement ps = h2.prepareStatement(sql, type, concurrency);
        r.statement = ps;
        for (int i = 0; i < binds.size(); i++) {
            ps.setObject(i + 1, binds.get(i));
        }
        running = ps;
        try {
            if (ps.execute()) {
                r.rs = ps.getResultSet();
            } else {
                r.count = ps.getUpdateCount();
                ps.close();
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        } finally {
            running = null;
        }
        return r;
    }

    private Map<String, String> schemas() throws SQLException {
        Map<String, String> schemas = new HashMap<>();
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")) {
            while (rs.next()) schemas.put(rs.getString(1).toUpperCase(), rs.getString(1));
        }
        return schemas;
    }

    private String rewrite(List<String> tokens, Map<Integer, Object> params, List<Object> binds) throws SQLException {
        TableFunctions.lateral(this, tokens, params);
        List<String> t = fullJoin(tokens);
        Map<String, String> schemas = schemas();
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            if (tok.startsWith("\"") && tok.contains(".") && schemas.containsKey(Sql.name(tok).split("\\.")[0].toUpperCase())) {
                String name = Sql.name(tok);
                int dot = name.indexOf('.');
                t.set(i, Sql.quote(schemas.get(name.substring(0, dot).toUpperCase())) + "." + Sql.quote(name.substring(dot + 1)));
            } else if (tok.startsWith("\"") && tok.contains(".") && !Sql.is(t, Sql.prev(t, i), "AS")) {
                // the server reads "alias.column" as a qualified name
                t.set(i, Sql.quote(Sql.name(tok)).replace(".", "\".\""));
            } else if (Sql.isName(tok) && Sql.is(t, Sql.next(t, i), ".") && !Sql.is(t, Sql.prev(t, i), ".")
                    && schemas.containsKey(Sql.name(tok).toUpperCase())) {
                t.set(i, Sql.quote(schemas.get(Sql.name(tok).toUpperCase())));
            }
        }
        recursive(t);
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            int n = Sql.next(t, i);
            if (tok.equals("\"SYS\"") && Sql.is(t, n, ".") && Sql.is(t, Sql.next(t, Sql.next(t, n)), "(")
                    && server.procedures.find("SYS." + Sql.name(t.get(Sql.next(t, n)))) == null) {
                blank(t, i, n);
            } else if (tok.equalsIgnoreCase("ENCRYPT") && Sql.is(t, n, "(")) {
                t.set(i, "STANDIN.encryptValue");
            } else if (tok.equalsIgnoreCase("TEXTTABLE") && Sql.is(t, n, "(")) {
                textTable(t, i, n);
            } else if (tok.equalsIgnoreCase("XMLQUERY") && Sql.is(t, n, "(")) {
                XmlQuery.rewrite(t, i, n);
            } else if (tok.equalsIgnoreCase("XMLPARSE") && Sql.is(t, n, "(")) {
                TableFunctions.xmlParse(t, i, n);
            } else if (tok.equalsIgnoreCase("SQL_TSI_FRAC_SECOND")) {
                t.set(i, "NANOSECOND");
            } else if (tok.equalsIgnoreCase("TABLE") && Sql.is(t, n, "(")
                    && (Sql.is(t, Sql.next(t, n), "SELECT") || Sql.is(t, Sql.next(t, n), "WITH"))) {
                t.set(i, "");
            } else if ((tok.equals("(") || tok.equalsIgnoreCase("TABLE") && Sql.is(t, n, "("))) {
                int open = tok.equals("(") ? i : n;
                int k = Sql.next(t, open);
                if (Sql.is(t, k, "CALL") || Sql.is(t, k, "EXEC") || Sql.is(t, k, "EXECUTE")) {
                    nested(t, i, Sql.close(t, open), parseCall(t, Sql.next(t, k)), params);
                }
            } else if ((tok.equalsIgnoreCase("FROM") || tok.equalsIgnoreCase("JOIN")) && n < t.size() && Sql.isName(t.get(n))) {
                int[] call = parseCall(t, n);
                if (server.procedures.find(callName(t, call)) != null) {
                    nested(t, n, call[3] > 0 ? call[3] : call[1], call, params);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String tok : t) {
            if (tok.startsWith("?#")) {
                binds.add(params.get(Integer.valueOf(tok.substring(2))));
                tok = "?";
            }
            sb.append(tok);
        }
        return sb.toString();
    }

    /**
     * The server's TEXTTABLE(text COLUMNS name type, ...) (tokens at..open..its close): STANDIN.textTable. Inside a
     * scalar subquery, where the text is a column of the row that the outer query reads (which H2 can't pass to a
     * table in FROM), the subquery becomes STANDIN.textQuery, run for each row with that text.
     */
    private static void textTable(List<String> t, int at, int open) {
        int close = Sql.close(t, open);
        int columns = open;
        while (columns < close && !Sql.is(t, columns, "COLUMNS")) columns++;
        StringBuilder names = new StringBuilder();
        for (int[] part : Sql.split(t, columns, close)) {
            names.append(names.length() > 0 ? "," : "").append(Sql.name(t.get(Sql.next(t, part[0] - 1))));
        }
        int depth = 0;
        int sub = at - 1;
        for (; sub >= 0 && (depth > 0 || !t.get(sub).equals("(")); sub--) {
            depth += t.get(sub).equals(")") ? 1 : t.get(sub).equals("(") ? -1 : 0;
        }
        // the clause that the subquery is in: not a derived table ("FROM a, (SELECT ...) x") nor "IN (SELECT ...)"
        int clause = Sql.prev(t, sub);
        for (depth = 0; clause >= 0 && (depth > 0 || !t.get(clause).equals("(") && !List.of("SELECT", "FROM", "JOIN", "WHERE", "ON", "BY",
                "HAVING", "SET", "IN", "EXISTS").contains(t.get(clause).toUpperCase())); clause--) {
            depth += t.get(clause).equals(")") ? 1 : t.get(clause).equals("(") ? -1 : 0;
        }
        boolean scalar = sub >= 0 && Sql.is(t, Sql.next(t, sub), "SELECT") && !(clause >= 0
                && List.of("FROM", "JOIN", "IN", "EXISTS").contains(t.get(clause).toUpperCase()));
        int from = scalar ? sub : at;
        int to = scalar ? Sql.close(t, sub) : close + 1;
        String call = "STANDIN.textTable(";
        if (scalar) {
            String inner = Sql.join(t, sub + 1, at) + "STANDIN.textTable(?, '" + names + "')" + Sql.join(t, close + 1, to);
            call = "STANDIN.textQuery(" + Procedures.lit(inner) + ", ";
        }
        // the text's tokens stay in place, so that its parameters are bound
        for (int i = from; i < to; i++) {
            if (i <= open || i >= columns) t.set(i, "");
        }
        t.set(from, call);
        t.set(columns, scalar ? "" : ", '" + names + "')");
    }

    /**
     * A common table expression that reads itself needs "WITH RECURSIVE name(columns)" in H2; the
     * columns are those of its first part.
     */
    private void recursive(List<String> t) throws SQLException {
        int with = Sql.next(t, -1);
        int name = Sql.next(t, with);
        int open = Sql.next(t, Sql.next(t, name));
        if (!Sql.is(t, with, "WITH") || !Sql.is(t, Sql.next(t, name), "AS") || !Sql.is(t, open, "(")) return;
        int close = Sql.close(t, open);
        int union = open;
        boolean self = false;
        for (int i = open + 1; i < close; i++) {
            if (Sql.is(t, i, "UNION") && union == open) union = i;
            self |= Sql.isName(t.get(i)) && Sql.name(t.get(i)).equalsIgnoreCase(Sql.name(t.get(name)));
        }
        if (!self || union == open) return;
        List<String> columns = new ArrayList<>();
        try (PreparedStatement ps = h2.prepareStatement(Sql.join(t, open + 1, union))) {
            for (int i = 1; i <= ps.getMetaData().getColumnCount(); i++) columns.add(Sql.quote(ps.getMetaData().getColumnLabel(i)));
        }
        t.set(with, "WITH RECURSIVE");
        t.set(name, t.get(name) + "(" + String.join(", ", columns) + ")");
    }

    /**
     * H2 has no FULL OUTER JOIN: "SELECT s FROM l FULL JOIN r ON c [WHERE w]" becomes
     * "SELECT s FROM l LEFT JOIN r ON c [WHERE w] UNION ALL SELECT s FROM r LEFT JOIN l ON c WHERE NOT EXISTS
     * (SELECT 1 FROM l WHERE c) [AND (w)]".
     */
    private static List<String> fullJoin(List<String> t) {
        int full = 0;
        while (full < t.size() && !(Sql.is(t, full, "FULL") && (Sql.is(t, Sql.next(t, full), "JOIN")
                || Sql.is(t, Sql.next(t, full), "OUTER") && Sql.is(t, Sql.next(t, Sql.next(t, full)), "JOIN")))) full++;
        if (full == t.size()) return t;
        int join = Sql.is(t, Sql.next(t, full), "JOIN") ? Sql.next(t, full) : Sql.next(t, Sql.next(t, full));
        int from = full;
        while (from > 0 && !Sql.is(t, from, "FROM")) from--;
        int on = join;
        while (on < t.size() && !Sql.is(t, on, "ON")) on++;
        int end = on;
        while (end < t.size() && !Sql.is(t, end, "WHERE")) end++;
        String select = Sql.join(t, 0, from);
        String left = Sql.join(t, from + 1, full);
        String right = Sql.join(t, join + 1, on);
        String cond = Sql.join(t, on + 1, end);
        String where = end < t.size() ? Sql.join(t, end + 1, t.size()) : null;
        return Sql.tokens(select + "FROM " + left + " LEFT JOIN " + right + " ON " + cond + (where == null ? "" : " WHERE " + where)
                + " UNION ALL " + select + "FROM " + right + " LEFT JOIN " + left + " ON " + cond + " WHERE NOT EXISTS (SELECT 1 FROM " + left
                + " WHERE " + cond + ")" + (where == null ? "" : " AND (" + where + ")"));
    }

    /**
     * A procedure called inside a query (tokens from..to). With constant arguments it is run now and
     * read through STANDIN.result; with arguments from other tables of the query (alias.column: a lateral call)
     * each use of its columns becomes a call of STANDIN.callValue for that row.
     */
    private void nested(List<String> t, int from, int to, int[] call, Map<Integer, Object> params) throws SQLException {
        boolean lateral = false;
        for (int i = call[2] + 1; call[2] > 0 && i < call[3]; i++) {
            String tok = t.get(i);
            if (Sql.isName(tok) && Sql.is(t, Sql.next(t, i), ".")) {
                lateral = true;
            }
        }
        if (!lateral) {
            int id = results.size() + 1;
            results.put(id, call(t, call, params));
            t.set(from, "STANDIN.result(" + id + ")");
            blank(t, from + 1, to);
            return;
        }
        int a = Sql.next(t, to);
        if (Sql.is(t, a, "AS")) a = Sql.next(t, a);
        String alias = Sql.name(t.get(a));
        StringBuilder names = new StringBuilder();
        StringBuilder args = new StringBuilder();
        for (int[] part : Sql.split(t, call[2], call[3])) {
            int k = Sql.next(t, part[0] - 1);
            boolean named = Sql.is(t, Sql.next(t, k), "=>");
            names.append(names.length() > 0 || args.length() > 0 ? "," : "").append(named ? Sql.name(t.get(k)) : "");
            args.append(", ").append(Sql.join(t, named ? Sql.next(t, Sql.next(t, k)) : part[0], part[1]));
        }
        String value = "STANDIN.callValue('" + callName(t, call) + "', '\u0001', '" + names + "'" + args + ")";
        int before = Sql.prev(t, from);
        if (Sql.is(t, before, ",")) {
            blank(t, before, a);
        } else {
            blank(t, from, Sql.is(t, Sql.next(t, a), ",") ? Sql.next(t, a) : a);
        }
        for (int i = 0; i < t.size(); i++) {
            int dot = Sql.next(t, i);
            if (!t.get(i).isEmpty() && Sql.name(t.get(i)).equalsIgnoreCase(alias) && Sql.is(t, dot, ".")) {
                int col = Sql.next(t, dot);
                boolean item = (Sql.is(t, Sql.prev(t, i), ",") || Sql.is(t, Sql.prev(t, i), "SELECT"))
                        && (Sql.is(t, Sql.next(t, col), ",") || Sql.is(t, Sql.next(t, col), "FROM"));
                t.set(i, value.replace("\u0001", Sql.name(t.get(col))) + (item ? " AS " + t.get(col) : ""));
                blank(t, i + 1, col);
            }
        }
    }

    static void blank(List<String> t, int from, int to) {
        for (int i = from; i <= to; i++) t.set(i, "");
    }

    /**
     * Finds a procedure call at i: {name start, name end, "(" index, ")" index}, the parentheses 0 when
     * absent.
     */
    private static int[] parseCall(List<String> t, int i) {
        int end = i;
        while (Sql.is(t, Sql.next(t, end), ".") && Sql.next(t, Sql.next(t, end)) < t.size()) {
            end = Sql.next(t, Sql.next(t, end));
        }
        int open = Sql.next(t, end);
        return Sql.is(t, open, "(") ? new int[] {i, end, open, Sql.close(t, open)} : new int[] {i, end, 0, 0};
    }

    private static String callName(List<String> t, int[] call) {
        StringBuilder sb = new StringBuilder();
        for (int i = call[0]; i <= call[1]; i++) {
            if (!Sql.isSpace(t.get(i))) sb.append(t.get(i).equals(".") ? "." : Sql.name(t.get(i)));
        }
        return sb.toString();
    }

    /** Evaluates the arguments of a call and runs the procedure. */
    private Rows call(List<String> t, int[] call, Map<Integer, Object> params) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<Object> binds = new ArrayList<>();
        for (int[] part : call[2] == 0 ? List.<int[]>of() : Sql.split(t, call[2], call[3])) {
            int k = Sql.next(t, part[0] - 1);
            boolean named = Sql.is(t, Sql.next(t, k), "=>");
            names.add(named ? Sql.name(t.get(k)) : null);
            int start = named ? Sql.next(t, Sql.next(t, k)) : k;
            StringBuilder expr = new StringBuilder();
            int array = -1;
            for (int i = start; i < part[1]; i++) {
                String tok = t.get(i);
                if (tok.equalsIgnoreCase("ARRAY") && Sql.is(t, Sql.next(t, i), "(")) {
                    // the server's array(a, b) is ARRAY[a, b] in H2
                    array = Sql.close(t, Sql.next(t, i));
                    i = Sql.next(t, i);
                    tok = "ARRAY[";
                } else if (i == start && tok.equals("(") && Sql.prev(t, part[1]) == Sql.close(t, i) && t.subList(i, part[1]).contains(",")) {
                    // so is a list (a, b) or (a,) given as the whole argument
                    array = Sql.close(t, i);
                    tok = "ARRAY[";
                } else if (tok.equals(",") && Sql.next(t, i) == array) {
                    tok = "";
                } else if (i == array) {
                    tok = "]";
                } else if (tok.startsWith("?#")) {
                    binds.add(params.get(Integer.valueOf(tok.substring(2))));
                    tok = "?";
                }
                expr.append(tok);
            }
            exprs.add(expr.toString().trim());
        }
        if (!exprs.isEmpty()) {
            try (PreparedStatement ps = h2.prepareStatement("SELECT " + String.join(", ", exprs))) {
                for (int i = 0; i < binds.size(); i++) ps.setObject(i + 1, binds.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    for (int i = 1; i <= exprs.size(); i++) values.add(rs.getObject(i));
                }
            }
        }
        return server.procedures.call(this, callName(t, call), names, values);
    }

    /** Stand-in for the server's Statement, PreparedStatement and CallableStatement. */
    private final class Stmt implements InvocationHandler {
        private final String sql;
        private final int type;
        private final int concurrency;
        private final Map<Integer, Object> params = new TreeMap<>();
        private Result result = new Result();
        private ResultSet out;
        private boolean wasNull;
        private boolean closed;

        Stmt(String sql, Object[] a) {
            this.sql = sql;
            int n = sql == null ? 0 : 1;
            boolean typed = a != null && a.length >= n + 2 && a[n] instanceof Integer;
            this.type = typed ? (Integer) a[n] : ResultSet.TYPE_FORWARD_ONLY;
            this.concurrency = typed ? (Integer) a[n + 1] : ResultSet.CONCUR_READ_ONLY;
        }

        Object proxy() {
            return Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {CallableStatement.class}, this);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.startsWith("execute")) {
                finish();
                String text = a != null && a.length > 0 && a[0] instanceof String ? (String) a[0] : sql;
                try {
                    result = run(text, params, type, concurrency);
                } catch (SQLException e) {
                    throw DataSource.fromServer(e);
                }
                out = result.rows != null ? result.rows.first() : null;
                if (name.equals("executeQuery")) return result.rs != null ? result.rs : new Rows().toResultSet();
                if (name.startsWith("executeUpdate")) return Math.max(result.count, 0);
                return result.rs != null;
            }
            switch (name) {
            case "getResultSet":
                return result.rs;
            case "getUpdateCount":
                return result.rs == null ? result.count : -1;
            case "getMoreResults":
                result = new Result();
                return false;
            case "getConnection":
                return proxy;
            case "getWarnings":
                return null;
            case "clearParameters":
                params.clear();
                return null;
            case "wasNull":
                return wasNull;
            case "cancel":
                Statement r = running;
                if (r != null) r.cancel();
                return null;
            case "isClosed":
                return closed;
            case "close":
                finish();
                closed = true;
                return null;
            case "hashCode":
                return System.identityHashCode(p);
            case "equals":
                return p == a[0];
            case "toString":
                return "Statement of the server stand-in: " + sql;
            default:
            }
            if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
                params.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
                return null;
            }
            if (name.startsWith("get") && a != null && a.length == 1 && out != null) {
                return outValue(m, a[0]);
            }
            if (NO_OPS.contains(name)) {
                return null;
            }
            throw new SQLFeatureNotSupportedException(name + " is not supported by the server stand-in");
        }

        /** An out value of the last call: a column of its first row, by name or by position. */
        private Object outValue(Method m, Object key) throws Throwable {
            Object arg = key instanceof String ? ((String) key).trim() : key;
            if (out.getRow() == 0) {
                wasNull = true;
                Class<?> r = m.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r == long.class ? (Object) 0L : r == int.class ? (Object) 0
                        : r == double.class ? (Object) 0d : r == float.class ? (Object) 0f : r == short.class ? (Object) (short) 0
                        : r == byte.class ? (Object) (byte) 0 : null;
            }
            try {
                Object v = ResultSet.class.getMethod(m.getName(), m.getParameterTypes()).invoke(out, arg);
                wasNull = out.wasNull();
                return v;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private void finish() throws SQLException {
            if (result.statement != null) result.statement.close();
            result = new Result();
            out = null;
        }
    }
}
