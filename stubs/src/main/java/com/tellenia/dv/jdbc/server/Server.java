package com.tellenia.dv.jdbc.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.util.JdbcUtils;
import org.h2.util.Utils;

/**
 * Stand-in for the data-virtualization server: one in-memory H2 database per host:port/database,
 * holding the server's system schemas (schema.sql) and procedures (procedures.sql, Procedures).
 * Its settings (first administrator, version, options) come from server.properties or from
 * system properties "dv.standin.KEY".
 */
public final class Server {

    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    static {
        // lets H2 find the stand-in's functions wherever the two are loaded from
        JdbcUtils.addClassFactory(new Utils.ClassFactory() {
            @Override
            public boolean match(String name) {
                return name.startsWith(Server.class.getPackageName());
            }

            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return Class.forName(name);
            }
        });
    }

    final String database;
    final String url;
    final Properties settings = new Properties();
    final Procedures procedures;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final AtomicLong requestIds = new AtomicLong();

    private Server(String database) throws SQLException {
        this.database = database;
        this.url = "jdbc:h2:mem:standin" + IDS.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY";
        try (InputStream in = Server.class.getResourceAsStream("server.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new SQLException("Can't read the stand-in's settings", e);
        }
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty("dv.standin." + key, settings.getProperty(key)));
        }
        try (Connection c = h2(); Statement st = c.createStatement()) {
            for (String sql : Sql.statements(resource("schema.sql"))) {
                st.execute(sql);
            }
            History.create(c);
            procedures = new Procedures(this, c);
            seed(c);
        }
    }

    /** The server behind host:port/database, started on first use. */
    public static Server get(String host, int port, String database) throws SQLException {
        String key = (host + ":" + port + "/" + database).toLowerCase();
        Server server = SERVERS.get(key);
        if (server == null) {
            synchronized (SERVERS) {
                server = SERVERS.get(key);
                if (server == null) {
                    server = new Server(database);
                    SERVERS.put(key, server);
                }
            }
        }
        return server;
    }

    /** Signs a user in; a wrong name or password is refused as the server refuses it. */
    public Connection connect(String user, String password) throws SQLException {
        Connection c = h2();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT loginAllowed FROM STANDIN.Users WHERE name = ? AND pwd = STANDIN.pwdHash(?)")) {
            ps.setString(1, user);
            ps.setString(2, password);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(1)) {
                    c.close();
                    throw new SQLException("The username \"" + user + "\" and/or password and/or payload token could not be "
                            + "authenticated by any membership domain.", "28000");
                }
            }
        }
        return new Session(this, c, user).proxy();
    }

    Connection h2() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        return new org.h2.Driver().connect(url, p);
    }

    String setting(String key) {
        return settings.getProperty(key);
    }

    static String resource(String name) throws SQLException {
        try (InputStream in = Server.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new SQLException("Can't read the stand-in's " + name, e);
        }
    }

    /** The first administrator, the options, time zones and queue handlers from the settings. */
    private void seed(Connection c) throws SQLException {
        update(c, "INSERT INTO STANDIN.Roles(name, allowCreateTempTables, creator) VALUES (?, TRUE, 'system')", setting("admin.role"));
        update(c, "INSERT INTO STANDIN.Users(name, pwd, creator) VALUES (?, STANDIN.pwdHash(?), 'system')",
                setting("admin.user"), setting("admin.password"));
        update(c, "INSERT INTO STANDIN.UserRoles VALUES (?, ?)", setting("admin.user"), setting("admin.role"));
        update(c, "INSERT INTO STANDIN.Settings VALUES ('key', ?)", Procedures.newKey());
        for (String key : settings.stringPropertyNames()) {
            update(c, "INSERT INTO STANDIN.Settings VALUES (?, ?)", key, setting(key));
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("option.")) {
                String[] v = settings.getProperty(key).split("\\|", 3);
                update(c, "INSERT INTO SYSADMIN.OptionValues(name, optionValue, defaultOptionValue, optionType, description) VALUES (?, ?, ?, ?, ?)",
                        key.substring(7), v[0], v[0], v[1], v[2]);
            }
        }
        for (String handler : setting("queueHandlers").split(",")) {
            String[] v = handler.split(":");
            update(c, "INSERT INTO SYSADMIN.JobQueueStats(queueHandler, threadCount) VALUES (?, ?)", v[0], Integer.valueOf(v[1]));
        }
        for (String zone : ZoneId.getAvailableZoneIds()) {
            update(c, "INSERT INTO SYSADMIN.Timezones VALUES (?, ?)", zone,
                    TimeZone.getTimeZone(zone).getDisplayName() + " (" + zone + ")");
        }
    }

    static long insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }
}
