/*
 * Reads the modular connector names from the server and writes one deploy statement for each name
 * through the writer. The query text comes from the SQL facade, and each result row adds the value
 * of its name column.
 */
package com.tellenia.dv.export.connector;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConnectorExporter {
    private Connection conn;
    private ISqlFacade sql;
    private ConnectorWriter writer;

    public ConnectorExporter(Connection conn, ISqlFacade sql, ConnectorWriter writer) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    /**
     * Returns the number of names fetched. When the list is empty nothing is written, not even the
     * header.
     */
    public int export() throws SQLException {
        List<String> connectors = fetch();
        if (connectors.size() > 0) {
            writer.printHeader();
            for (String connector : connectors) {
                writer.printDeployConnector(connector);
            }
        }
        return connectors.size();
    }

    public List<String> fetch() throws SQLException {
        final List<String> connectors = new ArrayList<String>();

        // Names are added in the order the query returns its rows, so the ordering in the
        // getConnectors query decides the deploy order.
        ExportJDBCUtils.executeQuery(conn, sql.getConnectors(), new IRowProcessor() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                connectors.add(rs.getString("name"));
            }
        });

        return connectors;
    }

}
