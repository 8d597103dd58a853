package com.tellenia.dv.jdbc.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for a data source's own procedures that the import wizards call: "source.getFiles(pathAndPattern)"
 * of a file source (translator ufile) lists and reads the files under its connection's ParentDirectory on
 * this machine; "source.invokeHTTP(action, request, endpoint, stream, requestContentType, requestHeaders)" of
 * a web service source (translator ws) makes the HTTP request, its endpoint taken after the connection's
 * EndPoint when it is relative.
 */
final class Sources {

    private static final Pattern PROPERTY = Pattern.compile("([^=,]+)=(\"[^\"]*\"|[^,]*)");
    private static final List<String> GET_FILES = List.of("pathAndPattern");
    private static final List<String> INVOKE_HTTP = List.of("action", "request", "endpoint", "stream", "requestContentType", "requestHeaders");

    private Sources() {
    }

    /** The procedure's parameters when name is "source.getFiles" or "source.invokeHTTP", else null. */
    static List<String> find(String name) {
        String[] parts = name.split("\\.");
        if (parts.length != 2) return null;
        return parts[1].equalsIgnoreCase("getFiles") ? GET_FILES : parts[1].equalsIgnoreCase("invokeHTTP") ? INVOKE_HTTP : null;
    }

    /** Runs "source.getFiles" or "source.invokeHTTP" with positional (name null) or named arguments. */
    static Rows call(Session s, String name, List<String> names, List<Object> values) throws SQLException {
        List<String> params = find(name);
        String[] source = new String[3];
        try (PreparedStatement ps = s.h2.prepareStatement("SELECT d.translator, c.template, c.properties FROM SYSADMIN.DataSources d"
                + " LEFT JOIN SYSADMIN.Connections c ON c.name = d.name WHERE UPPER(d.name) = UPPER(?)")) {
            ps.setString(1, name.substring(0, name.indexOf('.')));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (int i = 0; i < 3; i++) source[i] = rs.getString(i + 1);
                }
            }
        }
        if (!(params == GET_FILES ? "ufile" : "ws").equalsIgnoreCase(source[0])) {
            throw new SQLException("Procedure " + name + " does not exist on the server stand-in", "42S02");
        }
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < values.size(); i++) {
            String param = names.get(i) == null && i < params.size() ? params.get(i) : null;
            for (String p : params) {
                if (p.equalsIgnoreCase(names.get(i))) param = p;
            }
            if (param == null) throw new SQLException("Procedure " + name + " has no parameter " + (names.get(i) == null ? i + 1 : names.get(i)), "42000");
            args.put(param, values.get(i));
        }
        Map<String, String> properties = properties(source[2]);
        if (params == INVOKE_HTTP) {
            return invokeHttp(properties.get("EndPoint"), args);
        }
        if (!"ufile".equalsIgnoreCase(source[1]) || properties.get("ParentDirectory") == null) {
            Server.update(s.h2, "INSERT INTO STANDIN.Recorded(what, detail) VALUES (?, ?)", "getFiles of data source " + name, "the source is not reached");
            return files(null, List.of());
        }
        return getFiles(Paths.get(properties.get("ParentDirectory")), args.get("pathAndPattern") == null ? null : args.get("pathAndPattern").toString());
    }

    /** A connection's properties "key=value,key2=\"value, with commas\"". */
    private static Map<String, String> properties(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = PROPERTY.matcher(text == null ? "" : text);
        while (m.find()) {
            String value = m.group(2).trim();
            map.put(m.group(1).trim(), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return map;
    }

    /**
     * The file that path names, the entries of the folder that it names, or the files of its folder that match
     * its last part's wildcards ("*", "?"), relative to the root; no rows when nothing is there.
     */
    private static Rows getFiles(Path root, String path) throws SQLException {
        Path base = root.toAbsolutePath().normalize();
        String relative = path == null ? "" : path.trim().replaceFirst("^(\\./|/)+", "");
        Path target = base.resolve(relative).normalize();
        if (!target.startsWith(base)) throw new SQLException("The path " + path + " is outside the data source's folder");
        PathMatcher pattern = null;
        if (target.getFileName() != null && target.getFileName().toString().matches(".*[*?].*")) {
            pattern = target.getFileSystem().getPathMatcher("glob:" + target.getFileName());
            target = target.getParent();
        }
        List<Path> found = new ArrayList<>();
        if (Files.isDirectory(target)) {
            try (Stream<Path> children = Files.list(target)) {
                children.sorted().forEach(found::add);
            } catch (IOException e) {
                throw new SQLException("Can't list " + path + ": " + e.getMessage(), e);
            }
            PathMatcher matcher = pattern;
            if (matcher != null) found.removeIf(p -> Files.isDirectory(p) || !matcher.matches(p.getFileName()));
        } else if (Files.exists(target) && pattern == null) {
            found.add(target);
        }
        return files(base, found);
    }

    /** Rows (file, filePath, isDirectory): the content and the path under the root of each file found. */
    private static Rows files(Path base, List<Path> found) throws SQLException {
        Rows rows = new Rows("file", "filePath", "isDirectory");
        rows.types.set(0, Types.VARBINARY);
        rows.types.set(2, Types.BOOLEAN);
        for (Path p : found) {
            boolean directory = Files.isDirectory(p);
            try {
                rows.rows.add(new Object[] {directory ? null : Files.readAllBytes(p), base.relativize(p).toString().replace('\\', '/'), directory});
            } catch (IOException e) {
                throw new SQLException("Can't read " + p + ": " + e.getMessage(), e);
            }
        }
        return rows;
    }

    /**
     * Makes the request: the action (GET by default) to the endpoint, the request body and its content type
     * when one is given, the headers of a JSON object; rows (result, contentType) of the response.
     */
    private static Rows invokeHttp(String endPoint, Map<String, Object> a) throws SQLException {
        String endpoint = (String) a.get("endpoint");
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = endPoint;
        } else if (!endpoint.matches("(?i)[a-z][a-z0-9+.-]*:.*") && endPoint != null) {
            endpoint = endPoint + (endPoint.endsWith("/") || endpoint.startsWith("/") ? "" : "/") + endpoint;
        }
        if (endpoint == null) throw new SQLException("invokeHTTP needs an endpoint", "42000");
        String action = a.get("action") == null ? "GET" : a.get("action").toString().toUpperCase();
        Object request = a.get("request");
        try {
            HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(endpoint.trim()));
            Object headers = a.get("requestHeaders");
            if (headers != null && !headers.toString().isBlank()) {
                for (Map.Entry<String, String> header : TableFunctions.jsonObject(headers.toString()).entrySet()) {
                    http.header(header.getKey(), header.getValue());
                }
            }
            if (request != null) {
                if (a.get("requestContentType") != null) http.header("Content-Type", a.get("requestContentType").toString());
                http.method(action, HttpRequest.BodyPublishers.ofString(request.toString()));
            } else {
                http.method(action, HttpRequest.BodyPublishers.noBody());
            }
            HttpResponse<byte[]> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(http.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() >= 400) {
                throw new SQLException("The web service answered " + response.statusCode() + " to " + action + " " + endpoint);
            }
            Rows rows = new Rows("result", "contentType");
            rows.types.set(0, Types.VARBINARY);
            rows.rows.add(new Object[] {response.body(), response.headers().firstValue("Content-Type").orElse(null)});
            return rows;
        } catch (IOException | IllegalArgumentException e) {
            throw new SQLException("Can't invoke " + action + " " + endpoint + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("The request to " + endpoint + " was interrupted", e);
        }
    }
}
