/*
 * Turns each row of a query listing into a RunningQuery object; readRow supplies this row mapping
 * to the PageableResult base class, which is given the session, query text and page size.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class RunningQueryPageableResult extends PageableResult<RunningQuery>
{

    public RunningQueryPageableResult(JdbcSession session, String query, int pageSize) throws SQLException
    {
        super(session, query, pageSize);
    }

    @Override
    protected RunningQuery readRow(ResultSet rs) throws SQLException
    {
        long id = rs.getLong("id");
        String sql = rs.getString("query");
        // Timestamp is a subclass of Date, so each timestamp is kept as a Date, and a SQL NULL
        // yields null.
        Date started  = rs.getTimestamp("startTime");
        Date startedRunning  = rs.getTimestamp("startRunningTime");
        Date startedFetching  = rs.getTimestamp("startFetchingTime");
        Date finished  = rs.getTimestamp("endTime");
        String state = rs.getString("state");
        String vdbName = rs.getString("vdbName");
        String owner = rs.getString("issuer");
        String sessionId = rs.getString("sessionId");
        // getLong returns 0, not null, when the column is SQL NULL.
        long requestId = rs.getLong("requestId");
        String failureReason = rs.getString("failureReason");
        List<String> warnings = JDBCUtils.getWarnings(rs, "warnings");
        // The arguments follow the constructor's order, not the order they were read in, so
        // finished comes after owner.
        RunningQuery q = new RunningQuery(id, sql, sessionId, requestId, started, startedRunning, startedFetching, state, vdbName, owner, finished, failureReason, warnings);
        
        return q;
    }
}
