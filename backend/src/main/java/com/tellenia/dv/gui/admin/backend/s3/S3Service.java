/*
 * Loads the S3 regions the server supports from SYSADMIN.S3SupportedRegions into a map sorted by
 * display name. Each call opens and closes its own connection from the supplied data source.
 */
package com.tellenia.dv.gui.admin.backend.s3;

import com.tellenia.dv.gui.admin.backend.BackEndException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

public class S3Service {

    private DataSource ds;

    public S3Service(DataSource pooledDs) {
        ds = pooledDs;
    }


    public SortedMap<String, String> getRegions() throws BackEndException {
        SortedMap<String, String> result = null;
        Connection conn = null;
        Statement stm = null;
        ResultSet rs = null;
        try {
            result = new TreeMap<String, String>();
            conn = ds.getConnection();
            stm = conn.createStatement();
            rs = stm.executeQuery("SELECT regionId, name FROM SYSADMIN.S3SupportedRegions");
            while (rs.next()) {
                String name = rs.getString("name");
                String id = rs.getString("regionId");
                // Keying by name makes the TreeMap order regions alphabetically; a later row with
                // the same name replaces the earlier id, and a null id is stored as an empty
                // string.
                result.put(name, id == null ? "" : id);
            }
        } catch (Exception ex) {
            throw new BackEndException(ex.getMessage(), ex);
        } finally {
            // Each resource is closed in its own try, so a failure, or a null left by an earlier
            // failure, doesn't stop the rest from closing; the order is result set, then
            // statement, then connection.
            try {
                rs.close();
                rs = null;
            } catch (Exception ig) {
                // ignore
            }
            try {
                stm.close();
                stm = null;
            } catch (Exception ig) {
                // ignore
            }
            try {
                conn.close();
                conn = null;
            } catch (Exception ig) {
                // ignore
            }
        }
        return result;

    }
}
