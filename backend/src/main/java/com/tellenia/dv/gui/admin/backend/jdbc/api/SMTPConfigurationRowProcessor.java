/*
 * Reads SMTP settings from the current row (columns "host", "port", "ssl", "starttls", "username"
 * and "fromAddr") and passes them to the abstract six-argument processRow.
 * UtilsApi.getSMTPConfiguration hands a subclass of this to its call; no password column is read.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SMTPConfigurationRowProcessor implements IRowProcessor {

    public abstract void processRow(String hostname, int port, boolean ssl, boolean starttls, String username, String from);

    public void processRow(ResultSet rs) throws SQLException {
        String hostname = rs.getString("host");
        int port = rs.getInt("port");
        boolean ssl = rs.getBoolean("ssl");
        boolean starttls = rs.getBoolean("starttls");
        String username = rs.getString("username");
        String from = rs.getString("fromAddr");
        processRow(hostname, port, ssl, starttls, username, from);
    }
}
