/*
 * Builds and runs a JDBC CALL of schema.procName with named input arguments, collected through
 * chained in() and out() calls into a ProcedureParameters. Every way of running it goes through an
 * internalCall overload: call(Class), function() and voidCall() read the registered output
 * parameters into a map, while call(IRowProcessor) streams the statement's result set instead.
 * Each run opens its own connection, prepares the statement in createStatement, executes it and
 * closes everything in a finally block. Parameters are never cleared, so further in() or out()
 * calls on the same instance add to the previous ones.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.lang.reflect.Constructor;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Generic method of invoking SysAdmin API procedure.
 */
public class ApiCall {
    private static Logger logger = LoggerFactory.getLogger(ApiCall.class);

    private DataSource ds;
    private String schema;
    private String procName;
    /**
     * Order matters: the order of in parameters fixes which ? marker each value binds to, and the
     * order of out parameters is the order they are read back.
     */
    private ProcedureParameters parameters = new ProcedureParameters();

    ApiCall(DataSource ds, String schema, String procName) {
        this.ds = ds;
        this.schema = schema;
        this.procName = procName;
    }

    /**
     * Needs at least one out parameter. Finds a public constructor of clazz taking a single Map
     * and passes it the name-to-value map; for example, out("name") and out("result") give a
     * two-entry map to UserPropertyResult.
     */
    public <T> T call(Class<T> clazz) throws BackEndException {
        if (parameters.getOutParameters().isEmpty()) {
            throw new BackEndException("No output/return value parameters defined.");
        }

        @SuppressWarnings("rawtypes")
        Class[] paramTypes = { Map.class};

        try {
            Constructor<T> constrctor = clazz.getConstructor(paramTypes);
            return constrctor.newInstance(internalCall());
        } catch (Exception e) {
            throw BackEndException.wrap(e);
        }
    }

    /**
     * Needs no out parameters; each row of the statement's result set goes to processor while the
     * statement is still open.
     */
    public void call(IRowProcessor processor) throws BackEndException {
        internalCall(processor);
    }

    @SuppressWarnings("unchecked")
    public <T> T function() throws BackEndException {
        if (parameters.getOutParameters().isEmpty()) {
            throw new BackEndException("No output/return value parameters defined.");
        }

        Map<String, Object> results = internalCall();
        Collection<Object> values = results.values();
        if (values.size() > 1) {
            throw new BackEndException(String.format("Procedure %s returned more than one value", procName));
        }

        // The map cannot be empty here because extractResult adds one entry per out parameter.
        // Duplicate names collapse, though: out("a") twice gives a one-entry map, which passes the
        // size check above.
        Object result = values.iterator().next();
        return (T) result;
    }

    public ApiCall in(String name, int sqlType, Object value) {
        parameters.in(name, sqlType, value);
        return this;
    }

    public ApiCall out(String name, int sqlType) {
        parameters.out(name, sqlType);
        return this;
    }

    /**
     * Runs the procedure only for its effect; out values, if any were registered, are read and
     * then discarded.
     */
    public void voidCall() throws BackEndException {
        internalCall();
    }

    private CallableStatement createStatement(Connection conn) throws SQLException {
        // For schema S, procName p and in parameters a and b this gives "CALL S.p(a => ?,b => ?)";
        // out parameters have no marker in the text.
        String sql = String.format("CALL %s.%s(%s)", schema, procName, getParamsSqlDeclaration());
        CallableStatement st = conn.prepareCall(sql);
        // setting parameter values first.
        int index = 1;
        for ( ProcedureParameters.InParameter param: parameters.getInParameters() ) {
            // JDBC indexes start at 1, and this loop must walk the in parameters in the same order
            // getParamsSqlDeclaration used to emit the ? markers.
            setInputParam(st, index, param);
            index++;
        }

        // registering result parameters.
        for ( ProcedureParameters.Parameter param: parameters.getOutParameters() ) {
            // Registered by name rather than by index, because out parameters have no positional
            // marker in the CALL text.
            st.registerOutParameter(param.name, param.sqlType);
        }

        return st;
    }

    private Object getOutParam(CallableStatement st, ProcedureParameters.Parameter param) throws SQLException {
        // Only these five types can be read back; any other, ARRAY included, throws
        // UnsupportedOperationException, which internalCall does not catch. The primitive getters
        // return 0 or false for SQL NULL, and wasNull is not consulted.
        switch (param.sqlType) {
        case Types.BIGINT:
            return st.getLong(param.name);
        case Types.INTEGER:
            return st.getInt(param.name);
        case Types.VARCHAR:
            return st.getString(param.name);
        case Types.BOOLEAN:
            return st.getBoolean(param.name);
        case Types.TIMESTAMP:
            return st.getTimestamp(param.name);
        default:
            throw new UnsupportedOperationException("Unknown type: "+param.sqlType);
        }
    }

    private String getParamsSqlDeclaration() {

        List<String> names = new ArrayList<>();
        for ( ProcedureParameters.InParameter param: parameters.getInParameters() ) {
            names.add( param.name + " => ?");
        }

        // With no in parameters this is an empty string, giving "CALL S.p()".
        return Joiner.on(",").join(names);
    }

    private Map<String, Object> internalCall() throws BackEndException {
        CallableStatement st = null;
        Connection conn = null;

        try {
            conn = ds.getConnection();
            st = createStatement(conn);

            st.execute();

            // Out values must be read here, before the finally block closes the statement they
            // come from.
            return extractResult(st);
        } catch (SQLException e) {
            logger.error(String.format("Failed to execute procedure '%s.%s'", schema, procName), e);
            throw BackEndException.wrap(e);
        } finally {
            JDBCUtils.safeClose(st, conn);
        }
    }

    /**
     * Row-streaming variant: it does not check for out parameters, does not read them, and does
     * not log failures before wrapping them.
     */
    private void internalCall(IRowProcessor rowProcessor) throws BackEndException {
        Connection conn = null;
        CallableStatement st = null;
        ResultSet rs = null;

        try {
            conn = ds.getConnection();
            st = createStatement(conn);

            st.execute();

            rs = st.getResultSet();
            // processing rows until they are gone
            while(rs.next()) {
                rowProcessor.processRow(rs);
            }
        } catch (SQLException e) {
            throw BackEndException.wrap(e);
        } finally {
            JDBCUtils.safeClose(rs, st, conn);
        }
    }

    private Map<String, Object> extractResult(CallableStatement st) throws SQLException {
        Map<String, Object> result = new HashMap<String, Object>();

        for ( ProcedureParameters.Parameter param: parameters.getOutParameters() ) {
            result.put(param.name, getOutParam(st, param));
        }

        // move past any further results of the call.
        st.getMoreResults();

        return result;
    }

    private void setInputParam(CallableStatement st, int index, ProcedureParameters.InParameter param) throws SQLException {
        if (param.value == null) {
            // A null value is bound with setNull using the declared type, so null works for every
            // sqlType, including those the switch below rejects.
            st.setNull(index, param.sqlType);
        } else {
            switch (param.sqlType) {
            case Types.BIGINT:
                // Non-null values are cast to the Java type matching sqlType; for example,
                // Types.BIGINT with an Integer value throws ClassCastException.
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
                throw new UnsupportedOperationException("Unknown type: "+param.sqlType);
            }
        }
    }
}
