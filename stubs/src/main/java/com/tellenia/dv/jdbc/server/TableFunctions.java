package com.tellenia.dv.jdbc.server;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.h2.value.Value;
import org.h2.value.ValueNull;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

/**
 * Stand-in for the server's functions that turn a source's content into rows: to_chars(bytes, encoding),
 * XMLPARSE(DOCUMENT value [WELLFORMED]), JSONTOXML(rootName, json), and TEXTTABLE(text [SELECTOR s] COLUMNS ...
 * [DELIMITER, QUOTE, ESCAPE, HEADER, SKIP, ROW DELIMITER, NO ROW DELIMITER, NO TRIM]) and
 * XMLTABLE([XMLNAMESPACES(...),] query PASSING value COLUMNS ...) that read the tables before them in FROM
 * (or, for XMLTABLE, nothing). H2 can't pass a column of one table to a table function beside it, so such
 * a table function is worked out first, over the rows that those tables give, and read as one table
 * (STANDIN.result); their own columns are then not selected beside it. XML and JSON are handed to Saxon.
 */
public final class TableFunctions {

    private static final Processor PROCESSOR = new Processor(false);
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private TableFunctions() {
    }

    /** A column of a TEXTTABLE or XMLTABLE. */
    private static final class Column {
        String name;
        String header;
        int type = Types.VARCHAR;
        boolean ordinality;
        int width;
        boolean noTrim;
        String selector;
        int position;
        String path;
        String fallback;
    }

    /** What a TEXTTABLE or XMLTABLE says: its value's tokens, columns and options. */
    private static final class Spec {
        int valueFrom;
        int valueTo;
        final List<Column> columns = new ArrayList<>();
        String selector;
        String delimiter = ",";
        String quote = "\"";
        String escape;
        String rowDelimiter;
        int header;
        int skip;
        boolean noTrim;
        boolean noRowDelimiter;
        String prolog = "";
        String query;
    }

    /** Reads the tokens of a clause one by one, whitespace and comments left out. */
    private static final class Cursor {
        final List<String> t;
        final int end;
        int i;

        Cursor(List<String> t, int from, int end) {
            this.t = t;
            this.end = end;
            this.i = from < t.size() && Sql.isSpace(t.get(from)) ? Sql.next(t, from) : from;
        }

        boolean more() {
            return i < end;
        }

        boolean at(String word) {
            return i < end && t.get(i).equalsIgnoreCase(word);
        }

        boolean take(String word) {
            if (!at(word)) return false;
            i = Sql.next(t, i);
            return true;
        }

        String word() throws SQLException {
            if (!more()) throw new SQLException("The clause ends too early", "42000");
            String w = t.get(i);
            i = Sql.next(t, i);
            return w;
        }

        /** A string literal 'a''b', or E'\t' with backslash escapes. */
        String literal() throws SQLException {
            boolean escaped = at("E") && Sql.next(t, i) < end && t.get(Sql.next(t, i)).startsWith("'");
            if (escaped) i = Sql.next(t, i);
            String w = word();
            if (!w.startsWith("'") || w.length() < 2) throw new SQLException("A string was expected instead of " + w, "42000");
            String v = w.substring(1, w.length() - 1).replace("''", "'");
            return escaped ? v.replace("\\t", "\t").replace("\\n", "\n").replace("\\r", "\r").replace("\\'", "'").replace("\\\\", "\\") : v;
        }

        int number() throws SQLException {
            String w = word();
            try {
                return Integer.parseInt(w);
            } catch (NumberFormatException e) {
                throw new SQLException("A number was expected instead of " + w, "42000");
            }
        }

        /** A default value: a string, NULL or a number. */
        String value() throws SQLException {
            if (more() && t.get(i).startsWith("'") || at("E")) return literal();
            if (take("NULL")) return null;
            String w = word();
            return w.equals("-") ? w + word() : w;
        }
    }

    static void register(Statement st) throws SQLException {
        String name = TableFunctions.class.getName();
        st.execute("CREATE ALIAS to_chars FOR '" + name + ".toChars'");
        st.execute("CREATE ALIAS JSONTOXML FOR '" + name + ".jsonToXml'");
        st.execute("CREATE ALIAS STANDIN.xmlParse FOR '" + name + ".xmlParse'");
    }

    /** "XMLPARSE(" at i and open: becomes "STANDIN.xmlParse(value, wellFormed)". */
    static void xmlParse(List<String> t, int i, int open) {
        int close = Sql.close(t, open);
        int k = Sql.next(t, open);
        // DOCUMENT and CONTENT are both dropped, so the value is always parsed as one whole
        // document. A fragment with several top-level elements or bare text fails here, unlike
        // SQL/XML's XMLPARSE(CONTENT ...), which accepts it.
        if (Sql.is(t, k, "DOCUMENT") || Sql.is(t, k, "CONTENT")) t.set(k, "");
        int last = Sql.prev(t, close);
        boolean wellFormed = Sql.is(t, last, "WELLFORMED");
        if (wellFormed) t.set(last, "");
        t.set(i, "STANDIN.xmlParse");
        t.set(close, ", " + wellFormed + ")");
    }

    /**
     * Works out each TEXTTABLE or XMLTABLE that reads the tables before it in FROM ("FROM a f, TEXTTABLE(f.x
     * ...) t"), and each XMLTABLE that reads none, and puts STANDIN.result in place of it and of those tables.
     */
    static void lateral(Session s, List<String> t, Map<Integer, Object> params) throws SQLException {
        for (int i = 0; i < t.size(); i++) {
            boolean text = Sql.is(t, i, "TEXTTABLE");
            int open = Sql.next(t, i);
            if (!text && !Sql.is(t, i, "XMLTABLE") || !Sql.is(t, open, "(")) continue;
            int before = Sql.prev(t, i);
            int from = -1;
            if (Sql.is(t, before, ",")) {
                for (int k = before - 1, depth = 0; k >= 0 && depth >= 0 && from < 0; k--) {
                    depth += t.get(k).equals(")") ? 1 : t.get(k).equals("(") ? -1 : 0;
                    if (depth == 0 && Sql.is(t, k, "FROM")) from = k;
                }
            } else if (!text && Sql.is(t, before, "FROM")) {
                from = before;
            }
            if (from < 0) continue;
            int close = Sql.close(t, open);
            Spec spec = text ? textSpec(t, open, close) : xmlSpec(t, open, close);
            Map<Integer, Object> binds = new HashMap<>();
            String sql = "SELECT " + text(t, spec.valueFrom, spec.valueTo, params, binds)
                    + (from == before ? "" : " FROM " + text(t, from + 1, before, params, binds));
            Session.Result r = s.run(sql, binds, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            Rows values = r.rows != null ? r.rows : Rows.of(r.rs);
            if (r.statement != null) r.statement.close();
            Rows result = new Rows();
            for (Column column : spec.columns) {
                result.names.add(column.name);
                result.types.add(column.type);
            }
            for (Object[] row : values.rows) {
                Object value = row[0] instanceof byte[] && text ? new String((byte[]) row[0], StandardCharsets.UTF_8) : row[0];
                if (value != null) result.rows.addAll(text ? textRows(spec, value.toString()) : xmlRows(spec, value));
            }
            int id = s.results.size() + 1;
            s.results.put(id, result);
            // The tables before the function are blanked out along with it, so a WHERE or ON
            // condition naming them no longer resolves. In a standard SQL lateral join those
            // tables stay in scope beside the function.
            int at = from == before ? i : from + 1;
            for (int k = at; k <= close; k++) t.set(k, " ");
            t.set(at, " STANDIN.result(" + id + ")");
        }
    }

    /** The tokens from..to as SQL, each parameter taken over into binds. */
    private static String text(List<String> t, int from, int to, Map<Integer, Object> params, Map<Integer, Object> binds) {
        StringBuilder sb = new StringBuilder();
        for (String tok : t.subList(from, to)) {
            if (tok.startsWith("?#")) {
                binds.put(binds.size() + 1, params.get(Integer.valueOf(tok.substring(2))));
                tok = "?";
            }
            sb.append(tok);
        }
        return sb.toString();
    }

    /** Index of the first of the words outside parentheses between from and to, or to. */
    private static int find(List<String> t, int from, int to, String word) {
        for (int i = from, depth = 0; i < to; i++) {
            depth += t.get(i).equals("(") ? 1 : t.get(i).equals(")") ? -1 : 0;
            if (depth == 0 && t.get(i).equalsIgnoreCase(word)) return i;
        }
        return to;
    }

    private static Spec textSpec(List<String> t, int open, int close) throws SQLException {
        Spec spec = new Spec();
        int columns = find(t, open + 1, close, "COLUMNS");
        int selector = find(t, open + 1, columns, "SELECTOR");
        spec.valueFrom = open + 1;
        spec.valueTo = selector;
        if (selector < columns) spec.selector = new Cursor(t, Sql.next(t, selector), columns).literal();
        Cursor c = new Cursor(t, Sql.next(t, columns), close);
        columns(c, spec);
        while (c.more()) {
            if (c.take("NO")) {
                if (c.take("ROW")) {
                    c.take("DELIMITER");
                    spec.noRowDelimiter = true;
                } else if (c.take("TRIM")) {
                    spec.noTrim = true;
                } else {
                    throw new SQLException("TEXTTABLE does not take NO " + c.word(), "42000");
                }
            } else if (c.take("ROW")) {
                c.take("DELIMITER");
                spec.rowDelimiter = c.literal();
            } else if (c.take("DELIMITER")) {
                spec.delimiter = c.literal();
            } else if (c.take("QUOTE")) {
                spec.quote = c.literal();
            } else if (c.take("ESCAPE")) {
                spec.escape = c.literal();
                spec.quote = "";
            } else if (c.take("HEADER")) {
                spec.header = c.more() && Character.isDigit(t.get(c.i).charAt(0)) ? c.number() : 1;
            } else if (c.take("SKIP")) {
                spec.skip = c.number();
            } else {
                throw new SQLException("TEXTTABLE does not take " + c.word(), "42000");
            }
        }
        if (spec.delimiter.length() != 1 || spec.quote.length() > 1 || spec.escape != null && spec.escape.length() != 1) {
            throw new SQLException("The TEXTTABLE delimiter, quote and escape are single characters", "42000");
        }
        return spec;
    }

    private static Spec xmlSpec(List<String> t, int open, int close) throws SQLException {
        Spec spec = new Spec();
        int k = Sql.next(t, open);
        if (Sql.is(t, k, "XMLNAMESPACES") && Sql.is(t, Sql.next(t, k), "(")) {
            int ns = Sql.next(t, k);
            StringBuilder prolog = new StringBuilder();
            for (int[] part : Sql.split(t, ns, Sql.close(t, ns))) {
                Cursor c = new Cursor(t, part[0], part[1]);
                boolean isDefault = c.take("DEFAULT");
                String uri = '"' + c.literal().replace("\"", "\"\"") + '"';
                c.take("AS");
                prolog.append(isDefault ? "declare default element namespace " + uri : "declare namespace " + Sql.name(c.word()) + " = " + uri)
                        .append(";\n");
            }
            spec.prolog = prolog.toString();
            k = Sql.next(t, Sql.next(t, Sql.close(t, ns)));
        }
        Cursor c = new Cursor(t, k, close);
        spec.query = c.literal();
        if (!c.take("PASSING")) throw new SQLException("XMLTABLE needs PASSING and the document", "42000");
        spec.valueFrom = c.i;
        spec.valueTo = find(t, c.i, close, "COLUMNS");
        c = new Cursor(t, Sql.next(t, spec.valueTo), close);
        columns(c, spec);
        if (c.more()) throw new SQLException("XMLTABLE does not take " + c.word(), "42000");
        return spec;
    }

    /**
     * The column definitions: "name FOR ORDINALITY" or "name [HEADER 'h'] type [WIDTH n [NO TRIM]] [SELECTOR 's' n]
     * [DEFAULT value] [PATH 'p']", separated by commas.
     */
    private static void columns(Cursor c, Spec spec) throws SQLException {
        do {
            Column column = new Column();
            column.name = Sql.name(c.word());
            if (c.take("FOR")) {
                c.take("ORDINALITY");
                column.ordinality = true;
                column.type = Types.INTEGER;
            } else {
                if (c.take("HEADER")) column.header = c.literal();
                column.type = type(c.word());
                if (c.at("(")) c.i = Sql.next(c.t, Sql.close(c.t, c.i));
                while (c.more()) {
                    if (c.take("WIDTH")) {
                        column.width = c.number();
                        if (c.at("NO") && Sql.is(c.t, Sql.next(c.t, c.i), "TRIM")) {
                            c.i = Sql.next(c.t, Sql.next(c.t, c.i));
                            column.noTrim = true;
                        }
                    } else if (c.take("SELECTOR")) {
                        column.selector = c.literal();
                        column.position = c.number();
                    } else if (c.take("DEFAULT")) {
                        column.fallback = c.value();
                    } else if (c.take("PATH")) {
                        column.path = c.literal();
                    } else {
                        break;
                    }
                }
            }
            spec.columns.add(column);
        } while (c.take(","));
    }

    private static int type(String name) {
        switch (name.toLowerCase()) {
        case "boolean":
            return Types.BOOLEAN;
        case "byte":
        case "tinyint":
            return Types.TINYINT;
        case "short":
        case "smallint":
            return Types.SMALLINT;
        case "integer":
        case "int":
            return Types.INTEGER;
        case "long":
        case "bigint":
            return Types.BIGINT;
        case "biginteger":
        case "bigdecimal":
        case "decimal":
            return Types.DECIMAL;
        case "float":
        case "real":
            return Types.REAL;
        case "double":
            return Types.DOUBLE;
        case "date":
            return Types.DATE;
        case "time":
            return Types.TIME;
        case "timestamp":
            return Types.TIMESTAMP;
        default:
            return Types.VARCHAR;
        }
    }

    /** A text value as the column's type; an empty value is null for all but strings. */
    private static Object value(Column column, String text) throws SQLException {
        if (text == null || column.type != Types.VARCHAR && text.isBlank()) return null;
        String v = text.trim();
        try {
            switch (column.type) {
            case Types.BOOLEAN:
                return v.equalsIgnoreCase("true") || v.equals("1");
            case Types.TINYINT:
                return Byte.valueOf(v);
            case Types.SMALLINT:
                return Short.valueOf(v);
            case Types.INTEGER:
                return Integer.valueOf(v);
            case Types.BIGINT:
                return Long.valueOf(v);
            case Types.DECIMAL:
                return new BigDecimal(v);
            case Types.REAL:
                return Float.valueOf(v);
            case Types.DOUBLE:
                return Double.valueOf(v);
            case Types.DATE:
                return Date.valueOf(v);
            case Types.TIME:
                return Time.valueOf(v);
            case Types.TIMESTAMP:
                return Timestamp.valueOf(v);
            default:
                return text;
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("The value '" + text + "' of column " + column.name + " can't be converted", "22018");
        }
    }

    /** The rows of a text: fixed-width lines, or records of delimited fields as TEXTTABLE's options say. */
    private static List<Object[]> textRows(Spec spec, String text) throws SQLException {
        boolean fixed = spec.columns.stream().anyMatch(col -> col.width > 0);
        List<List<String>> records = new ArrayList<>();
        if (fixed && spec.noRowDelimiter) {
            int width = spec.columns.stream().mapToInt(col -> col.width).sum();
            for (int i = 0; i < text.length(); i += width) records.add(List.of(text.substring(i, Math.min(text.length(), i + width))));
        } else if (fixed) {
            String delimiter = spec.rowDelimiter == null ? "\r\n|\n|\r" : Pattern.quote(spec.rowDelimiter);
            for (String line : text.split(delimiter, -1)) records.add(List.of(line));
        } else {
            records = records(spec, text);
        }
        Map<String, Integer> header = new HashMap<>();
        if (spec.header > 0 && spec.header <= records.size() && !fixed) {
            List<String> names = records.get(spec.header - 1);
            for (int i = names.size() - 1; i >= 0; i--) header.put(names.get(i).toUpperCase(), i);
        }
        int[] index = new int[spec.columns.size()];
        for (int i = 0, position = 0; i < index.length; i++) {
            Column column = spec.columns.get(i);
            if (column.ordinality || column.selector != null || fixed) continue;
            String name = column.header != null ? column.header : column.name;
            Integer at = spec.header > 0 ? header.get(name.toUpperCase()) : Integer.valueOf(position++);
            if (at == null) throw new SQLException("The column " + name + " is not in the header of the text", "42000");
            index[i] = at;
        }
        List<Object[]> rows = new ArrayList<>();
        Map<String, List<String>> bySelector = new HashMap<>();
        for (int r = Math.max(spec.skip, spec.header); r < records.size(); r++) {
            List<String> record = records.get(r);
            if (record.size() == 1 && record.get(0).isEmpty()) continue;
            bySelector.put(record.get(0), record);
            if (spec.selector != null && !spec.selector.equals(record.get(0))) continue;
            Object[] row = new Object[spec.columns.size()];
            String line = record.get(0);
            for (int i = 0, offset = 0; i < row.length; i++) {
                Column column = spec.columns.get(i);
                String v;
                if (column.ordinality) {
                    row[i] = rows.size() + 1;
                    continue;
                } else if (fixed) {
                    v = offset < line.length() ? line.substring(offset, Math.min(line.length(), offset + column.width)) : null;
                    v = v == null || column.noTrim || spec.noTrim ? v : v.trim();
                    offset += column.width;
                } else {
                    List<String> from = column.selector == null ? record : bySelector.get(column.selector);
                    int at = column.selector == null ? index[i] : column.position - 1;
                    v = from != null && at >= 0 && at < from.size() ? from.get(at) : null;
                }
                row[i] = value(column, v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Delimited records: quoted values may hold delimiters and line ends; unquoted values are trimmed. */
    private static List<List<String>> records(Spec spec, String text) throws SQLException {
        char delimiter = spec.delimiter.charAt(0);
        char quote = spec.quote.isEmpty() ? 0 : spec.quote.charAt(0);
        char escape = spec.escape == null ? 0 : spec.escape.charAt(0);
        List<List<String>> records = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean inQuote = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inQuote) {
                if (ch != quote) {
                    sb.append(ch);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    sb.append(text.charAt(++i));
                } else {
                    inQuote = false;
                }
                continue;
            }
            boolean rowEnd = spec.rowDelimiter == null ? ch == '\n' || ch == '\r' : spec.rowDelimiter.indexOf(ch) == 0;
            if (escape != 0 && ch == escape && i + 1 < text.length()) {
                sb.append(text.charAt(++i));
            } else if (quote != 0 && ch == quote && sb.toString().isBlank()) {
                sb.setLength(0);
                inQuote = true;
                quoted = true;
            } else if (ch == delimiter || rowEnd) {
                fields.add(quoted || spec.noTrim ? sb.toString() : sb.toString().trim());
                sb.setLength(0);
                quoted = false;
                if (rowEnd) {
                    records.add(fields);
                    fields = new ArrayList<>();
                    if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                }
            } else {
                sb.append(ch);
            }
        }
        if (inQuote) throw new SQLException("A quoted value of the text is not closed", "22018");
        if (!fields.isEmpty() || sb.length() > 0) {
            fields.add(quoted || spec.noTrim ? sb.toString() : sb.toString().trim());
            records.add(fields);
        }
        return records;
    }

    /** The rows of a document: the items of the row query, each column's path evaluated on one of them. */
    private static List<Object[]> xmlRows(Spec spec, Object xml) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try {
            XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
            compiler.setErrorReporter(error -> { });
            XQueryEvaluator query = compiler.compile(spec.prolog + spec.query).load();
            query.setContextItem(document(xml));
            List<XQueryEvaluator> paths = new ArrayList<>();
            for (Column column : spec.columns) {
                paths.add(column.ordinality ? null : compiler.compile(spec.prolog + (column.path == null ? column.name : column.path)).load());
            }
            for (XdmItem item : query.evaluate()) {
                Object[] row = new Object[spec.columns.size()];
                for (int i = 0; i < row.length; i++) {
                    Column column = spec.columns.get(i);
                    if (column.ordinality) {
                        row[i] = rows.size() + 1;
                        continue;
                    }
                    paths.get(i).setContextItem(item);
                    XdmValue v = paths.get(i).evaluate();
                    if (v.size() > 1) throw new SQLException("The path of column " + column.name + " gives more than one value", "22018");
                    row[i] = value(column, v.size() == 0 ? column.fallback : v.itemAt(0).getStringValue());
                }
                rows.add(row);
            }
        } catch (SaxonApiException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return rows;
    }

    private static XdmNode document(Object xml) throws SaxonApiException {
        Source source = xml instanceof byte[] ? new StreamSource(new ByteArrayInputStream((byte[]) xml))
                : new StreamSource(new StringReader(xml.toString()));
        return PROCESSOR.newDocumentBuilder().build(source);
    }

    // ===== H2 functions

    /** The server's to_chars: the bytes as text in the encoding given. */
    public static String toChars(Value value, String encoding) throws SQLException {
        if (value == null || value == ValueNull.INSTANCE) return null;
        int type = value.getValueType();
        if (type != Value.VARBINARY && type != Value.BINARY && type != Value.BLOB) return value.getString();
        try {
            return new String(value.getBytes(), Charset.forName(encoding == null ? "UTF-8" : encoding));
        } catch (IllegalArgumentException e) {
            throw new SQLException("Unknown encoding " + encoding, "22018");
        }
    }

    /**
     * The server's XMLPARSE: a text is checked to be well-formed XML unless WELLFORMED says so, and given back
     * as it is; bytes are read as the document's own declaration says.
     */
    public static String xmlParse(Value value, boolean wellFormed) throws SQLException {
        if (value == null || value == ValueNull.INSTANCE) return null;
        int type = value.getValueType();
        boolean bytes = type == Value.VARBINARY || type == Value.BINARY || type == Value.BLOB;
        try {
            if (!bytes) {
                if (!wellFormed) document(value.getString());
                return value.getString();
            }
            StringWriter out = new StringWriter();
            Serializer serializer = PROCESSOR.newSerializer(out);
            serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
            serializer.serializeNode(document(value.getBytes()));
            return out.toString();
        } catch (SaxonApiException e) {
            throw new SQLException("The document is not well-formed XML: " + e.getMessage(), "22018", e);
        }
    }

    /**
     * The server's JSONTOXML: an object is an element named rootName holding an element for each of its
     * values; an array's values repeat the element of its name (a document that is an array is rootName
     * elements inside rootName); null is xsi:nil. Names that XML does not take have their characters
     * written _uXXXX_.
     */
    public static String jsonToXml(String rootName, String json) throws SQLException {
        if (json == null) return null;
        XdmNode top = json(json);
        StringBuilder sb = new StringBuilder();
        boolean array = top.getNodeName().getLocalName().equals("array");
        if (array) sb.append('<').append(xmlName(rootName)).append('>');
        boolean nil = element(sb, rootName, top);
        if (array) sb.append("</").append(xmlName(rootName)).append('>');
        if (nil) sb.insert(1 + xmlName(rootName).length(), " xmlns:xsi=\"" + XSI + "\"");
        return sb.toString();
    }

    /** Writes a JSON value (a node of json-to-xml) as element name; true if it wrote xsi:nil. */
    private static boolean element(StringBuilder sb, String name, XdmNode n) {
        String kind = n.getNodeName().getLocalName();
        boolean nil = false;
        if (kind.equals("array")) {
            for (XdmNode item : n.children()) {
                if (item.getNodeKind() == XdmNodeKind.ELEMENT) nil |= element(sb, name, item);
            }
            return nil;
        }
        String tag = xmlName(name);
        if (kind.equals("null")) {
            sb.append('<').append(tag).append(" xsi:nil=\"true\"/>");
            return true;
        }
        sb.append('<').append(tag).append('>');
        if (kind.equals("map")) {
            for (XdmNode child : n.children()) {
                if (child.getNodeKind() == XdmNodeKind.ELEMENT) nil |= element(sb, child.getAttributeValue(new QName("key")), child);
            }
        } else {
            sb.append(n.getStringValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</").append(tag).append('>');
        return nil;
    }

    private static String xmlName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean ok = Character.isLetter(ch) || ch == '_' || i > 0 && (Character.isDigit(ch) || ch == '-' || ch == '.');
            sb.append(ok ? String.valueOf(ch) : String.format("_u%04X_", (int) ch));
        }
        return sb.length() == 0 ? "_" : sb.toString();
    }

    /** The element that json-to-xml makes of a JSON text (map, array, string, number, boolean or null). */
    private static XdmNode json(String json) throws SQLException {
        try {
            XPathCompiler compiler = PROCESSOR.newXPathCompiler();
            compiler.declareVariable(new QName("json"));
            XPathSelector selector = compiler.compile("json-to-xml($json)/*").load();
            selector.setVariable(new QName("json"), new XdmAtomicValue(json));
            return (XdmNode) selector.evaluateSingle();
        } catch (SaxonApiException e) {
            throw new SQLException("The text is not JSON: " + e.getMessage(), "22018", e);
        }
    }

    /** The members of a JSON object, each value as text (invokeHTTP's request headers). */
    static Map<String, String> jsonObject(String json) throws SQLException {
        XdmNode map = json(json);
        if (!map.getNodeName().getLocalName().equals("map")) throw new SQLException("A JSON object was expected: " + json, "22018");
        Map<String, String> members = new LinkedHashMap<>();
        for (XdmNode child : map.children()) {
            if (child.getNodeKind() == XdmNodeKind.ELEMENT) members.put(child.getAttributeValue(new QName("key")), child.getStringValue());
        }
        return members;
    }
}
