package com.tellenia.dv.jdbc.server;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the server: the result of a server procedure (its rows; its out parameters are the
 * columns of the first row), kept so that it can be read as often as needed.
 */
final class Rows {

    final List<String> names = new ArrayList<>();
    final List<Integer> types = new ArrayList<>();
    final List<Object[]> rows = new ArrayList<>();

    Rows(String... names) {
        for (String name : names) {
            this.names.add(name);
            types.add(Types.VARCHAR);
        }
    }

    static Rows of(ResultSet rs) throws SQLException {
        Rows rows = new Rows();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            rows.names.add(md.getColumnLabel(i));
            rows.types.add(md.getColumnType(i) == Types.CLOB ? Types.VARCHAR : md.getColumnType(i));
        }
        while (rs.next()) {
            Object[] row = new Object[rows.names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rows.types.get(i) == Types.VARCHAR ? rs.getString(i + 1) : rs.getObject(i + 1);
            }
            rows.rows.add(row);
        }
        rs.close();
        return rows;
    }

    Rows add(Object... row) {
        for (int i = 0; i < row.length; i++) {
            if (types.get(i) == Types.VARCHAR && row[i] != null && !(row[i] instanceof String)) {
                types.set(i, row[i] instanceof Long ? Types.BIGINT : row[i] instanceof Integer ? Types.INTEGER
                        : row[i] instanceof Boolean ? Types.BOOLEAN : row[i] instanceof Timestamp ? Types.TIMESTAMP : Types.JAVA_OBJECT);
            }
        }
        rows.add(row);
        return this;
    }

    ResultSet toResultSet() {
        SimpleResultSet rs = new SimpleResultSet();
        for (int i = 0; i < names.size(); i++) {
            rs.addColumn(names.get(i), types.get(i), Integer.MAX_VALUE, 0);
        }
        for (Object[] row : rows) {
            rs.addRow(row);
        }
        return rs;
    }

    /** The first row as a result set positioned on it, for reading out parameters. */
    ResultSet first() throws SQLException {
        ResultSet rs = toResultSet();
        rs.next();
        return rs;
    }
}
