/*
 * Runs SQL against the server's system procedures and tables, and maps the rows into file entries,
 * metadata items, plain string rows, query plans and lineage text. Every method builds a SQL
 * string, passes it to the inherited query helper and supplies a row mapper whose results come
 * back as a list. Most single-value methods then return the first element, or null when no row
 * came back.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Queries.MetadataItem;
import com.tellenia.dv.gui.admin.backend.Queries.MetadataSearchRequest;
import com.tellenia.dv.gui.admin.backend.Schemas.RemoteFile;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class QueryApi extends SysAdminApi {

    /**
     * Passed to JDBCUtils.getStringValue, together with the row and column 1, when the preview
     * value is read.
     */
    private static final long MAX_FETCH_SIZE = 64_536;

    public QueryApi(DataSource ds) {
        super(ds);
    }

    public List<RemoteFile> getFileList(Schema schema, final RemoteFile parent) throws BackEndException {
        // With no parent the pattern stays empty, so the call becomes getFiles() with no argument.
        // Otherwise the parent's full path is passed as a SQL string literal.
        String pattern = "";
        if (parent != null) {
            pattern = JDBCUtils.toSqlString(parent.getFullPath());
        }
        //for s3 the folder name is a part of the file name, need to have this check
        final String template = schema.getTemplateName().toLowerCase();
        // The schema name passes through JDBCUtils.escape. The result columns are aliased to name
        // and isDirectory, and the mapper below reads those two names.
        String sql = String.format("SELECT f.filePath as name, f.isDirectory FROM table( call %s.getFiles(%s)) f", JDBCUtils.escape(schema.getName()), pattern);
        return query(sql).query(new IRowMapper<RemoteFile>() {

            @Override
            public RemoteFile processRow(ResultSet rs) throws SQLException {
                // For s3 the name column is kept whole. For any other template only its last path
                // element is kept, so "data/in/a.csv" becomes "a.csv". The template was
                // lowercased, so "S3" matches too.
                return new RemoteFile((template.equals("s3") ? rs.getString("name") : new File(rs.getString("name")).getName()), rs.getBoolean("isDirectory"), parent);
            }
        });
    }

    public List<MetadataItem> searchMetadata(final MetadataSearchRequest request) throws BackEndException {
        return query(request.getSqlQuery()).query(new IRowMapper<MetadataItem>() {
            @Override
            public MetadataItem processRow(ResultSet row) throws SQLException {
                // The Type text is uppercased to match an enum constant. Enum.valueOf throws
                // IllegalArgumentException for text that matches no constant.
                MetadataItem.Type type = MetadataItem.Type.valueOf(row.getString("Type").toUpperCase());
                return new MetadataItem(type, row.getString("Name"), row.getString("FQN"), row.getString("Description"),
                        row.getString("SchemaName"), row.getString("ObjectName"));
            }
        });
    }

    public List<List<String>> getRows(String query, final int numberOfColumns) throws BackEndException {
        return query(query).query(new IRowMapper<List<String>>() {
            @Override
            public List<String> processRow(ResultSet row) throws SQLException {
                List<String> r = new ArrayList<>();
                // JDBC columns are 1-based, so this reads columns 1 through numberOfColumns. A
                // count of 0 gives an empty list for each row.
                for (int i = 1; i <= numberOfColumns; i++) {
                    r.add(row.getString(i));
                }
                return r;
            }
        });
    }

    public String getQueryPlan(long queryId) throws BackEndException {
        StringBuilder query = new StringBuilder();
        // The id is a long, so it is appended as a bare numeric literal without quoting.
        query.append("SELECT s.queryPlan FROM (call SYSLOG.getQueryLogPlan(").append(queryId).append(")) as s");
        List<String> planList = query(query.toString()).query(new IRowMapper<String>() {

            @Override
            public String processRow(ResultSet row) throws SQLException {
                return row.getString("queryPlan");
            }
        });
        return planList.isEmpty() ? null : planList.get(0);
    }

    public String explainQueryPlan(String query) throws BackEndException {
        StringBuilder queryExplain = new StringBuilder();
        // The query text is prefixed with EXPLAIN and run unchanged, and the plan is read from the
        // PLAN_XML column.
        queryExplain.append("EXPLAIN ").append(query);
        List<String> planList = query(queryExplain.toString()).query(new IRowMapper<String>() {

            @Override
            public String processRow(ResultSet row) throws SQLException {
                return row.getString("PLAN_XML");
            }
        });
        return planList.isEmpty() ? null : planList.get(0);
    }

    public String getDataLineage(long queryId) throws BackEndException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT s.dataLineage FROM (call SYSLOG.getQueryLogDataLineage(").append(queryId).append(")) as s");
        List<String> lineageList = query(query.toString()).query(row -> {
            return row.getString("dataLineage");
        });
        return lineageList.isEmpty() ? null : lineageList.get(0);
    }

    public String explainQueryLineage(String query) throws BackEndException {
        StringBuilder lineage = new StringBuilder();
        // Unlike explainQueryPlan, the query text is not prefixed here; it is passed as a SQL
        // string literal argument to getDataLineage.
        lineage.append("call SYSADMIN.getDataLineage(").append(JDBCUtils.toSqlString(query)).append(")");
        List<String> lineageList = query(lineage.toString()).query(row -> {
            return row.getString("dataLineage");
        });
        return lineageList.isEmpty() ? null : lineageList.get(0);
    }

    public boolean exists(long queryId) throws BackEndException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) as existing_count FROM SYSLOG.QueryLogs WHERE id=").append(queryId);
        List<Integer> exists = query(query.toString()).query(row -> {
            return row.getInt("existing_count");
        });
        // COUNT(*) with no GROUP BY returns exactly one row, so get(0) exists. The result is true
        // only for a count of exactly 1.
        return exists.get(0) == 1;
    }

    public String executePreviewQuery(String query) throws BackEndException {
        List<String> resultList = query(query).query(new IRowMapper<String>() {

            // return only first row
            private boolean finished = false;
            @Override
            public String processRow(ResultSet row) throws SQLException {
                if (!finished) {
                    // process first column only
                    finished = true;
                    return JDBCUtils.getStringValue(row, 1, MAX_FETCH_SIZE);
                }
                // Rows after the first map to null, so only element 0 carries a value: the first
                // column of the first row.
                return null;
            }
        });
        return resultList.isEmpty() ? null : resultList.get(0);
    }
}
