/*
 * Writes and reads SMTP settings through the backend. setSMTPConfiguration binds seven named,
 * typed inputs and returns nothing, while getSMTPConfiguration passes the given row processor to
 * the call so it receives the stored values.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.Api;

import java.sql.Types;

import javax.sql.DataSource;

public class UtilsApi extends Api {
    public UtilsApi(DataSource ds) {
        super(ds, "UTILS");
    }

    /**
     * The host is bound as "hostname", while SMTPConfigurationRowProcessor reads a "host" column.
     * That processor also reads no password, so the password set here is not handed back to it.
     */
    public void setSMTPConfiguration(String hostname, int port, boolean ssl, boolean starttls, String username, String password, String from) throws BackEndException {
        call("setSmtpConfiguration")
                        .in("hostname", Types.VARCHAR, hostname)
                        .in("port", Types.INTEGER, port)
                        .in("ssl", Types.BOOLEAN, ssl)
                        .in("starttls", Types.BOOLEAN, starttls)
                        .in("username", Types.VARCHAR, username)
                        .in("password", Types.VARCHAR, password)
                        .in("fromAddr", Types.VARCHAR, from)
                        .voidCall();

    }

    public void getSMTPConfiguration(SMTPConfigurationRowProcessor rowProcessor) throws BackEndException {
        call("getSmtpConfiguration").call(rowProcessor);
    }

}
