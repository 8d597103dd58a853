/*
 * Reads SSH key pairs through the SQL facade and writes a standalone import call for each. Both
 * read methods run the same query and build one SshKeyPair per row from the id, name, privateKey
 * and publicKey columns; one keeps row order in a list, and the other indexes the pairs by id.
 */
package com.tellenia.dv.export.system;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SshKeyPairExporter {

    private Connection conn;
    private SshKeyPairWriter writer;
    private ISqlFacade sql;

    public SshKeyPairExporter(Connection conn, ISqlFacade sql, SshKeyPairWriter writer) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    public void exportKeyPairs(List<SshKeyPair> sshKeyPairs) throws SQLException {
        // An empty list prints nothing, not even the header.
        if(sshKeyPairs.isEmpty()){
            return;
        }
        writer.printHeader();

        for (SshKeyPair keyPair : sshKeyPairs) {
            // false picks the plain call, which assigns no variable and so needs no enclosing
            // BEGIN block.
            writer.printImportKeyPair(keyPair, false);
        }
    }

    public List<SshKeyPair> listSshKeyPairs() throws SQLException {
        List<SshKeyPair> keyPairs = new ArrayList<>();
        ExportJDBCUtils.executeQuery(conn, sql.getSshKeyPairs(), new IRowProcessor() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                keyPairs.add(new SshKeyPair(rs.getLong("id"),
                    rs.getString("name"),
                    rs.getString("privateKey"),
                    rs.getString("publicKey")));
            }
        });
        return keyPairs;
    }

    public Map<Long, SshKeyPair> getIdToSshKeyPairMap() throws SQLException {
        Map<Long, SshKeyPair> keyPairs = new HashMap<>();
        ExportJDBCUtils.executeQuery(conn, sql.getSshKeyPairs(), new IRowProcessor() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Rows that share an id overwrite each other, so the last row returned wins.
                keyPairs.put(rs.getLong("id"), new SshKeyPair(rs.getLong("id"),
                                                    rs.getString("name"),
                                                    rs.getString("privateKey"),
                                                    rs.getString("publicKey")));
            }
        });
        return keyPairs;
    }

    public void setWriterSeparator(String separator) {
        // With a null writer this does nothing.
        if(writer!= null) {
            writer.setSeparator(separator);
        }
    }
}
