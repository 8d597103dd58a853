/*
 * Groups server-level lookups: whether the installed license has not expired yet, the current
 * user's "totp" property, the distinct values of a column rendered as strings, and the server
 * timezone. Each method builds an ApiQuery or ApiCall with the inherited helpers and runs it at
 * once, so each opens and closes its own connection.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;
import com.tellenia.dv.gui.admin.backend.jdbc.api.UserPropertyResult;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.apache.commons.lang3.mutable.MutableObject;
import org.joda.time.DateTime;

public class BackEndGeneralApi extends SysAdminApi {

    public BackEndGeneralApi(DataSource ds) {
        super(ds);
    }


    public boolean validateConnection() throws BackEndException {
        // Starts false, so a query returning no rows reports the license as not valid; if several
        // rows come back, the last row decides.
        final AtomicBoolean isLicenseValid = new AtomicBoolean(false);

        query("SELECT expDate FROM SYSADMIN.getInstalledLicense")
        .query(new IRowProcessor() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                DateTime expDate = new DateTime(rs.getTimestamp("expDate").getTime());
                isLicenseValid.set(expDate.isAfterNow());
            }
        });

        return isLicenseValid.get();
    }

    public String retrieveTwoFAKey() throws BackEndException {
        // The two out parameters become the map handed to UserPropertyResult's Map constructor,
        // and only the "result" value is returned.
        final UserPropertyResult result = call("getUserProperty")
            .in("propertyName", Types.VARCHAR, "totp")
            .out("name", Types.VARCHAR)
            .out("result", Types.VARCHAR)
            .call(UserPropertyResult.class);

        return result.getResult();
    }

    public List<String> getDistinctValues(String schemaName, String tableName, String columnName, String whereClause) throws BackEndException {
        // Names and whereClause go into the SQL text as given; for example, column c, schema s,
        // table t and where "x=1" give "SELECT DISTINCT(c) FROM s.t WHERE x=1".
        String sql = String.format("SELECT DISTINCT(%s) FROM %s.%s", columnName, schemaName, tableName);
        if (whereClause != null) {
            sql += " WHERE "+whereClause;
        }

        return query(sql).query(new IRowMapper<String>() {

            @Override
            public String processRow(ResultSet rs) throws SQLException {
                String val;
                // The type of the single selected column, taken from the result set metadata,
                // decides whether the value is formatted as a date/time or read as plain text.
                switch (rs.getMetaData().getColumnType(1)) {
                case Types.DATE:
                    val = DateFormatUtil.toShortDateTime(rs.getDate(1));
                    break;
                case Types.TIME:
                    val = DateFormatUtil.toShortDateTime(rs.getTime(1));
                    break;
                case Types.TIMESTAMP:
                    val = DateFormatUtil.toShortDateTime(rs.getTimestamp(1));
                    break;
                default:
                    val = rs.getString(1);
                }
                return val;
            }
        }, true);
    }

    public String getServerTimezone() throws BackEndException {
        // A mutable holder is needed because the lambda can only capture effectively final locals;
        // the value stays null if the query returns no rows.
        final MutableObject<String> timezone = new MutableObject<>();

        query("SELECT serverTimezone()")
        .query((IRowProcessor) rs -> timezone.setValue(rs.getString(1)));

        return timezone.getValue();
    }
}
