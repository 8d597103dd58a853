package com.tellenia.dv.jdbc.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Stand-in for the server's data lineage of a query: the lineage XML (nodes Select, Join, set operations and
 * Source, with OUTPUT_COLS, EXPOSED_OUTPUT_COLS and EXPOSED_SYMBOL_MAP for following a column) worked out from
 * the query's SQL, parsed with JSqlParser, and from the stand-in's tables: a view read by the query is followed
 * into its definition (SYSADMIN.ViewDefinitions) down to the tables it reads.
 */
final class Lineage {

    private final Session s;
    private final Set<String> following = new HashSet<>();

    /** A part of the lineage: its node, its output columns and what each of them is below the part. */
    private static final class Part {
        String xml;
        final List<String> names = new ArrayList<>();
        final List<String> targets = new ArrayList<>();
    }

    private Lineage(Session s) {
        this.s = s;
    }

    /** The lineage XML of a query. */
    static String of(Session s, String sql) throws SQLException {
        Statement st = parse(sql);
        if (!(st instanceof Select)) throw new SQLException("Data lineage is given for queries only");
        try {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + new Lineage(s).select((Select) st).xml;
        } catch (RuntimeException e) {
            throw new SQLException("Data lineage can't follow the query: " + e, e);
        }
    }

    private static Statement parse(String sql) throws SQLException {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new SQLException("Data lineage can't read the query: " + e.getMessage(), e);
        }
    }

    private Part select(Select select) throws SQLException {
        if (select instanceof ParenthesedSelect) return select(((ParenthesedSelect) select).getSelect());
        if (select instanceof SetOperationList) {
            SetOperationList set = (SetOperationList) select;
            Part part = new Part();
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < set.getSelects().size(); i++) {
                Part branch = select(set.getSelect(i));
                if (i == 0) {
                    part.names.addAll(branch.names);
                    part.targets.addAll(branch.targets);
                }
                children.append(child(i, branch.xml));
            }
            String op = set.getOperations().get(0).toString().toUpperCase();
            part.xml = node("SetOperation", property("SET_OPERATION", op.split("\\s+")[0]) + property("USE_ALL", String.valueOf(op.contains("ALL")))
                    + property("OUTPUT_COLS", part.names.toString()) + property("EXPOSED_OUTPUT_COLS", part.targets.toString()) + children);
            return part;
        }
        if (!(select instanceof PlainSelect)) throw new SQLException("Data lineage can't follow " + select);
        PlainSelect ps = (PlainSelect) select;
        Map<String, Part> sources = new LinkedHashMap<>();
        String xml = null;
        List<String> columns = new ArrayList<>();
        List<String> exposed = new ArrayList<>();
        List<FromItem> items = new ArrayList<>();
        if (ps.getFromItem() != null) items.add(ps.getFromItem());
        for (Join join : ps.getJoins() == null ? List.<Join>of() : ps.getJoins()) items.add(join.getRightItem());
        for (int i = 0; i < items.size(); i++) {
            FromItem item = items.get(i);
            Part source = item instanceof Table ? table((Table) item) : item instanceof Select ? select((Select) item) : null;
            if (source == null) throw new SQLException("Data lineage can't follow " + item);
            String alias = item.getAlias() != null ? item.getAlias().getName() : item instanceof Table ? ((Table) item).getName() : "";
            sources.put(Sql.name(alias).toUpperCase(), source);
            source.names.forEach(n -> columns.add(Sql.name(alias) + "." + n));
            exposed.addAll(source.targets);
            if (i == 0) {
                xml = source.xml;
            } else {
                Join join = ps.getJoins().get(i - 1);
                String type = join.isLeft() ? "LEFT OUTER" : join.isRight() ? "RIGHT OUTER" : join.isFull() ? "FULL OUTER"
                        : join.isCross() || join.isSimple() && join.getOnExpressions().isEmpty() ? "CROSS" : "INNER";
                List<String> on = new ArrayList<>();
                join.getOnExpressions().forEach(e -> on.add(e.toString()));
                xml = node("Join", property("JOIN_TYPE", type) + (on.isEmpty() ? "" : property("JOIN_CRITERIA", on.toString()))
                        + property("OUTPUT_COLS", columns.toString()) + property("EXPOSED_OUTPUT_COLS", exposed.toString()) + child(0, xml) + child(1, source.xml));
            }
        }
        Part part = new Part();
        List<String> map = new ArrayList<>();
        for (SelectItem<?> item : ps.getSelectItems()) {
            Expression e = item.getExpression();
            if (e instanceof AllColumns || e instanceof AllTableColumns) {
                for (Map.Entry<String, Part> source : sources.entrySet()) {
                    String table = e instanceof AllTableColumns ? Sql.name(((AllTableColumns) e).getTable().getName()).toUpperCase() : null;
                    for (int i = 0; (table == null || table.equals(source.getKey())) && i < source.getValue().names.size(); i++) {
                        part.names.add(source.getValue().names.get(i));
                        part.targets.add(source.getValue().targets.get(i));
                    }
                }
                continue;
            }
            String text = e.toString();
            part.names.add(item.getAlias() != null ? Sql.name(item.getAlias().getName()) : e instanceof Column ? Sql.name(((Column) e).getColumnName()) : text);
            part.targets.add(text);
            e.accept(new ExpressionVisitorAdapter() {
                @Override
                public void visit(Column column) {
                    String target = resolve(sources, column);
                    if (target != null && !text.contains(",") && !text.contains("=")) map.add(text + "=" + target);
                }
            });
        }
        String where = ps.getWhere() == null ? "" : property("SELECT_CRITERIA", ps.getWhere().toString());
        part.xml = node("Select", property("OUTPUT_COLS", part.names.toString()) + property("EXPOSED_OUTPUT_COLS", part.targets.toString())
                + property("EXPOSED_SYMBOL_MAP", "{" + String.join(", ", map) + "}") + where + (xml == null ? "" : child(0, xml)));
        return part;
    }

    /** What a column of the query is in the source that holds it: by the source's alias, else the first with that column. */
    private static String resolve(Map<String, Part> sources, Column column) {
        String name = Sql.name(column.getColumnName());
        String table = column.getTable() == null || column.getTable().getName() == null ? null : Sql.name(column.getTable().getName()).toUpperCase();
        for (Map.Entry<String, Part> source : sources.entrySet()) {
            for (int i = 0; (table == null || table.equals(source.getKey())) && i < source.getValue().names.size(); i++) {
                if (source.getValue().names.get(i).equalsIgnoreCase(name)) return source.getValue().targets.get(i);
            }
        }
        return null;
    }

    /** A table or view of the stand-in as a Source node; a view's node holds the lineage of its definition. */
    private Part table(Table t) throws SQLException {
        String written = (t.getSchemaName() == null ? "" : Sql.name(t.getSchemaName()) + ".") + Sql.name(t.getName());
        String[] name = written.contains(".") ? written.split("\\.", 2) : new String[] {null, written};
        Part part = new Part();
        String type = "TABLE";
        String owner = null;
        String definition = null;
        try (PreparedStatement ps = s.h2.prepareStatement("SELECT t.SchemaName, t.Name, t.Type, v.creator, v.definition, c.Name FROM SYS.Tables t"
                + " LEFT JOIN SYSADMIN.ViewDefinitions v ON UPPER(v.name) = UPPER(t.SchemaName || '.' || t.Name)"
                + " LEFT JOIN SYS.Columns c ON c.SchemaName = t.SchemaName AND c.TableName = t.Name"
                + " WHERE (CAST(? AS VARCHAR) IS NULL OR UPPER(t.SchemaName) = UPPER(?)) AND UPPER(t.Name) = UPPER(?) ORDER BY t.SchemaName, c.Position")) {
            ps.setString(1, name[0]);
            ps.setString(2, name[0]);
            ps.setString(3, name[1]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (part.names.isEmpty()) written = rs.getString(1) + "." + rs.getString(2);
                    if (!written.equals(rs.getString(1) + "." + rs.getString(2))) break;
                    type = rs.getString(3).toUpperCase();
                    owner = rs.getString(4);
                    definition = rs.getString(5);
                    if (rs.getString(6) != null) {
                        part.names.add(rs.getString(6));
                        part.targets.add(written + "." + rs.getString(6));
                    }
                }
            }
        }
        StringBuilder props = new StringBuilder(property("name", written) + property("type", type) + (owner == null ? "" : property("owner", owner))
                + property("OUTPUT_COLS", part.names.toString()) + property("EXPOSED_OUTPUT_COLS", part.targets.toString()));
        if (definition != null && following.add(written.toUpperCase())) {
            Statement view = parse(definition);
            Part inner = select(view instanceof CreateView ? ((CreateView) view).getSelect() : (Select) view);
            List<String> map = new ArrayList<>();
            for (int i = 0; i < part.targets.size() && i < inner.targets.size(); i++) {
                if (!inner.targets.get(i).contains(",") && !inner.targets.get(i).contains("=")) map.add(part.targets.get(i) + "=" + inner.targets.get(i));
            }
            props.append(property("EXPOSED_SYMBOL_MAP", "{" + String.join(", ", map) + "}")).append(child(0, inner.xml));
            following.remove(written.toUpperCase());
        }
        part.xml = node("Source", props.toString());
        return part;
    }

    static String node(String name, String content) {
        return "<node name=\"" + name + "\">" + content + "</node>";
    }

    static String child(int i, String node) {
        return "<property name=\"Child " + i + "\">" + node + "</property>";
    }

    static String property(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<property name=\"" + name + "\"><value>" + text + "</value></property>";
    }
}
