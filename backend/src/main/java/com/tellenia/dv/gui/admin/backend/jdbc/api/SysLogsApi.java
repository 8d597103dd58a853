/*
 * Clears stored logs and history older than a timestamp. Each method starts a call named after
 * itself, binds its arguments by parameter name with a java.sql.Types code, and runs it through
 * voidCall, returning nothing.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.Api;

import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.DataSource;

public class SysLogsApi extends Api {

    public SysLogsApi(DataSource ds) {
        super(ds, "SYSLOG");
    }

    public void clearFinishedJobLogs(Timestamp before) throws BackEndException {
        call("clearFinishedJobLogs").in("before", Types.TIMESTAMP, before).voidCall();
    }

    public void clearJobLogs(Timestamp before) throws BackEndException {
        call("clearJobLogs").in("before", Types.TIMESTAMP, before).voidCall();
    }

    public void clearQueryLogs(Timestamp before) throws BackEndException {
        call("clearQueryLogs").in("before", Types.TIMESTAMP, before).voidCall();
    }

    /**
     * tableName is bound as VARCHAR under "historyTableName" ahead of the "before" timestamp,
     * which the other methods bind on its own.
     */
    public void clearHistory(String tableName, Timestamp before) throws BackEndException {
        call("clearHistory").in("historyTableName", Types.VARCHAR, tableName).in("before", Types.TIMESTAMP, before).voidCall();
    }
}
