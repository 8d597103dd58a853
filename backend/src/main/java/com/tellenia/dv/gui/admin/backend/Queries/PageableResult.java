/*
 * Runs one SQL statement on a JdbcSession and hands its rows out in pages, with each row turned
 * into a T by a subclass's readRow. The constructor executes the query and keeps the statement and
 * result set open. getNextPage and getPrevPage then move one cursor forward or back, with
 * currentRow, lastRowsRetrieved and lastGetWasForward tracking where it stands between calls. Any
 * of these calls dispose, which closes the JDBC objects and releases the session: reading a page
 * shorter than pageSize, a failing row fetch, a query with no result set, or a constructor error.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PageableResult<T> {

    /**
     * Requested page sizes below this are raised to it: asking for 100 gives pages of 501 rows.
     */
    private static final int MIN_PAGE_SIZE = 501;

    private boolean closed = false;
    protected ResultSet rs = null;
    private Statement st = null;
    private int currentPage = 0;
    private int currentRow = 0;
    private int rowCount = 0;
    private boolean forwardOnly;
    private boolean hasNext = true;
    private boolean hasPrev = false;
    private boolean lastGetWasForward = true;
    private int lastRowsRetrieved = 0;
    private int pageSize;
    private String query;
    private JdbcSession session;

    private List<SQLWarning> warnings = new ArrayList<SQLWarning>();

    private SQLException nextRowException;

    public PageableResult(JdbcSession session, String query, int pageSize) throws SQLException {
        this.session = session;
        this.query = query;
        int effectivePageSize = pageSize < MIN_PAGE_SIZE ? MIN_PAGE_SIZE : pageSize;
        try {
            this.pageSize = effectivePageSize;
            try {
                // Try read-only + scrollable
                st = session.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } catch (Exception e1) {
                // Scrollable might not be supported.
                // try get read-only statement at least
                try {
                    st = session.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                } catch (Exception e2) {
                    // scrollable and read-only are not supported.
                    // get default statement
                    st = session.createStatement();
                }
            }

            // execute returns false for a statement that yields an update count rather than rows;
            // then there is nothing to page and the session is released at once.
            if (st.execute(query)) {
                rs = st.getResultSet();
                rs.setFetchSize(pageSize);
                forwardOnly = rs.getType() == ResultSet.TYPE_FORWARD_ONLY;
                collectWarnings();
            } else {
                collectWarnings();
                rs = null;
                // no data
                forwardOnly = true;
                dispose();
            }
        } catch (SQLException e) {
            // Releases the session before rethrowing, because the caller gets no object on which
            // to call dispose.
            dispose();
            throw e;
        }
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public String getWarningsMessages() {
        List<String> warningsMessages = new ArrayList<String>();
        for(SQLWarning warning : warnings) {
            String message = warning.getMessage();
            // The message falls back to the cause's text, then to the warning's own toString, so
            // each warning yields one line.
            if (message == null && warning.getCause()!=null) {
                message = warning.getCause().toString();
            }
            if (message == null) {
                message = warning.toString();
            }
            warningsMessages.add(message);
        }
        return Joiner.on("\n").join(warningsMessages);
    }

    private void collectWarnings() throws SQLException {
        if (st != null) {
            processWarnings(st.getWarnings());
        }
        if (rs != null) {
            processWarnings(rs.getWarnings());
        }
    }

    private void processWarnings(SQLWarning sqlWarnings) {
        SQLWarning warning = sqlWarnings;
        while (warning !=null) {
            warnings.add(warning);
            warning = warning.getNextWarning();
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * Once this has run, both page methods throw, and hasNextPage and hasPrevPage return false.
     */
    public void dispose() {
        closed = true;
        JDBCUtils.safeClose(rs, st);
        session.release();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<T> getNextPage() throws SQLException {
        if (closed)
            throw new SQLException("Can`t read next page, statement has been closed.");
        if (!hasNextPage() || rs == null)
            return Collections.emptyList();

        // make an adjustment in case we were prev'ing on a non-forwardOnly Resultset
        if (!lastGetWasForward) {
            // After a backward read the cursor sits on the first row of that page; this moves it
            // to the page's last row so rs.next continues after it. Example: re-reading page 1
            // leaves currentRow 1, and 1 + 501 - 1 = 501.
            moveCursor(currentRow + lastRowsRetrieved - 1);
        }

        lastGetWasForward = true;

        List<T> rows = new ArrayList<T>();
        int rowIndex = 0;
        while (rowIndex < pageSize) {
            try {
                if (!rs.next()) {
                    break;
                }
            } catch (SQLException e) {
                // A failing fetch is recorded rather than thrown, so the rows read so far are
                // returned; callers find the error through getNextRowException.
                this.nextRowException = e;
                break;
            }
            rowIndex++;
            rows.add(readRow(rs));
            currentRow++;
            // rowCount grows on every forward read, so rows fetched again after going back are
            // counted again.
            rowCount++;
        }
        // Only a full page with no fetch error may have more; with exactly 1002 rows and pages of
        // 501, the third call returns an empty list and then disposes.
        hasNext = this.nextRowException == null && rows.size() == pageSize;
        if (!hasNext)
            dispose();
        // True only once more than one page has been read forward.
        hasPrev = currentRow > pageSize;

        currentPage++;

        this.lastRowsRetrieved = rows.size();
        return rows;
    }

    public List<T> getPrevPage() throws SQLException {
        if (closed)
            throw new SQLException("Can`t read previous page, statement has been closed.");
        if (!hasPrevPage() || rs == null)
            return Collections.emptyList();

        // rewind the cursor if we were iterating forward over page previously
        if (lastGetWasForward) {
            // Moves back to the first row of the page just shown so the previous() loop starts on
            // the row before it. Example: after two full pages currentRow is 1002; moving to 502
            // lets 501 previous() calls read rows 501 down to 1.
            moveCursor(currentRow - lastRowsRetrieved + 1);
        }

        lastGetWasForward = false;

        List<T> rows = new ArrayList<T>();

        int rowIndex = 0;
        while (rowIndex < pageSize && rs.previous()) {
            rowIndex++;
            rows.add(readRow(rs));
            currentRow--;
        }
        hasPrev = rows.size() == pageSize && currentRow > 0;
        hasNext = true;

        this.lastRowsRetrieved = rows.size();
        currentPage--;
        // Rows were read last to first, so reversing restores ascending order.
        Collections.reverse(rows);
        return rows;
    }

    public boolean hasNextPage() {
        if (closed || rs == null)
            return false;

        return hasNext;
    }

    public boolean hasPrevPage() {
        if (closed || rs == null)
            return false;

        // Forward-only result sets cannot step back, and page 1 has nothing before it.
        return (hasPrev && !forwardOnly && currentPage > 1);
    }

    public int getPageSize() {
        return pageSize;
    }

    private boolean moveCursor(int pos) throws SQLException {
        // move the cursor to the given row position,
        // stepping backwards or forwards as needed
        if (pos < currentRow) {
            // a short last page leaves the cursor one row further,
            // step back once more before moving
            if ( this.lastRowsRetrieved != this.pageSize ) {
                rs.previous();
            }
            while (pos < currentRow && rs.previous()) {
                currentRow--;
            }
        } else if (pos > currentRow)
            while (pos > currentRow && rs.next()) {
                currentRow++;
            }
        if (currentRow == pos) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses map the current row to a T and must not move the cursor, since currentRow tracks
     * its position.
     */
    protected abstract T readRow(ResultSet rs) throws SQLException;

    public int getRowCount() {
        return rowCount;
    }

    public SQLException getNextRowException() {
        return nextRowException;
    }

    public void setNextRowException(SQLException nextRowException) {
        this.nextRowException = nextRowException;
    }
}
