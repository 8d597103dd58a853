/*
 * Collects published data shop objects as schema.name strings and writes one publish statement for
 * each object. The no-argument export runs the facade's query, builds the list, passes it to the
 * list overload and returns the count. The list overload can also be called directly with names
 * the caller has already prepared.
 */
package com.tellenia.dv.export.datashop;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataShopExporter {
    private Connection conn;
    private DataShopWriter writer;
    private ISqlFacade sql;

    public DataShopExporter(Connection conn, ISqlFacade sql, DataShopWriter writer) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    /**
     * An empty list writes nothing. Otherwise it writes the header, then one statement per entry
     * in list order, then a trailing newline.
     */
    public void export(List<String> dataShopObjects) throws SQLException {
        if (dataShopObjects.size() == 0) {
            return;
        }

        writer.printHeader();
        for (String obj : dataShopObjects) {
            writer.printPublishObject(obj);
        }
        writer.printNewline();
    }

    public int export() throws SQLException {
        final List<String> res = new ArrayList<String>();
        ExportJDBCUtils.executeQuery(conn, sql.getDataShopObjects(), new IRowProcessor() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String schemaName = rs.getString("schemaName");
                String resourceName = rs.getString("name");
                // A row with schemaName "s1" and name "t1" yields "s1.t1".
                String fullName = new StringBuilder(schemaName).append(".").append(resourceName).toString();
                res.add(fullName);
            }
        });
        export(res);

        // This is the number of rows read, which matches the number of publish statements written.
        return res.size();
    }
}
