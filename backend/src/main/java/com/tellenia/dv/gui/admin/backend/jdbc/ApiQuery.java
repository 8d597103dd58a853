/*
 * Runs one SQL statement through a PreparedStatement, binding the values added by in() to its ?
 * markers. Results can be mapped into a list with an IRowMapper, streamed to an IRowProcessor, or
 * ignored through execute(). Every path goes through internalQuery, which opens a fresh connection
 * per run, logs any SQLException with the query text and wraps it, and closes the result set,
 * statement and connection in finally.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  Wrapper for SQL query/update execution. Each query/update should be created via API call.
 */
public class ApiQuery {
    private static Logger logger = LoggerFactory.getLogger(ApiQuery.class);

    private DataSource ds;
    private String query;
    private QueryParameters parameters = new QueryParameters();

    public ApiQuery (DataSource ds, String query) {
        this.ds = ds;
        this.query = query;
    }

    /**
     * Argument order is value first, then type, the reverse of ApiCall.in; the number of calls
     * must match the number of ? markers in query.
     */
    public ApiQuery in(Object value, int sqlType) {
        parameters.in(value, sqlType);
        return this;
    }

    public <T> List<T> query(IRowMapper<T> rowMapper) throws BackEndException {
        return query(rowMapper, false);
    }

    /**
     * Example: if the mapper yields "a", null and "b", skipNulls true returns [a, b] and false
     * returns [a, null, b].
     */
    public <T> List<T> query(final IRowMapper<T> rowMapper, boolean skipNulls) throws BackEndException {
        final List<T> result = new ArrayList<T> ();
        // Rows are added to result from inside the processor, so the list is complete only once
        // internalQuery returns.
        internalQuery(new IRowProcessor() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                T value = rowMapper.processRow(rs);

                if ( (!skipNulls) || (value != null) ) {
                    result.add(value);
                }
            }
        });

        return result;
    }

    public void query(IRowProcessor rowProcessor) throws BackEndException {
        internalQuery(rowProcessor);
    }

    public void execute() throws BackEndException {
        // A null processor makes internalQuery skip reading any result set, which suits updates
        // and DDL.
        internalQuery(null);
    }

    private void internalQuery(IRowProcessor rowProcessor) throws BackEndException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            conn = ds.getConnection();
            st = createStatement(conn);

            st.execute();
            if (rowProcessor != null) {
                rs = st.getResultSet();
                // processing rows until they are gone
                while (rs.next()) {
                    rowProcessor.processRow(rs);
                }
            }
        } catch (SQLException e) {
            logger.error(String.format("Failed to execute query '%s'", query), e);
            throw BackEndException.wrap(e);
        } finally {
            JDBCUtils.safeClose(rs, st, conn);
        }
    }

    private PreparedStatement createStatement(Connection conn) throws SQLException {
        PreparedStatement st = conn.prepareStatement(query);

        // setting parameter values first.
        int index = 1;
        for (QueryParameters.Parameter param : parameters.getParameters()) {
            setParam(st, index, param);
            index++;
        }

        return st;
    }

    private void setParam(PreparedStatement st, int index, QueryParameters.Parameter param) throws SQLException {
        // A null value is bound with setNull and the declared type; non-null values are cast to
        // the Java type matching sqlType, and types outside the switch throw
        // UnsupportedOperationException.
        if (param.value == null) {
            st.setNull(index, param.sqlType);
        } else {
            switch (param.sqlType) {
            case Types.BIGINT:
                st.setLong(index, (Long) param.value);
                break;
            case Types.INTEGER:
                st.setInt(index, (Integer) param.value);
                break;
            case Types.VARCHAR:
                st.setString(index, (String) param.value);
                break;
            case Types.BOOLEAN:
                st.setBoolean(index, (Boolean) param.value);
                break;
            case Types.TIMESTAMP:
                st.setTimestamp(index, (Timestamp) param.value);
                break;
            case Types.ARRAY:
                st.setArray(index, (Array) param.value);
                break;
            default:
                throw new UnsupportedOperationException("Unknown type: " + param.sqlType);
            }
        }
    }
}
