/*
 * Runs queries through QueryService on a live server: multi-statement scripts in a JDBC session,
 * error wrapping, the query log with its filter, kill and clear, and XML results. The log tests
 * first run a preview query so that the log holds a known entry to find.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.ServerTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryServiceTest extends ServerTestSupport {

    @Test
    void scriptRunsEachStatementAndPagesTheLastResult() throws Exception {
        QueryService service = backEnd.getQueryService();
        JdbcSession session = service.createJdbcSession(false);
        // ";;" is the statement separator, so the view is created first and the last statement's
        // rows are paged 10 at a time.
        GenericPageableResult result = service.executeScript(session,
                "CREATE VIEW views.nums AS SELECT 1 AS n UNION SELECT 2;; SELECT n FROM views.nums ORDER BY n", 10, ";;",
                new AtomicBoolean());
        assertEquals(Arrays.asList("n"), result.getColumnTitiles());
        assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("2")), result.getNextPage());
        // The script does not close the session; the test closes it.
        assertTrue(session.isValid());
        session.close();
        // A limit of 1 is enough for the single MAX row.
        assertEquals(Arrays.asList(Arrays.asList("2")), service.getRows("SELECT MAX(n) FROM views.nums", 1));
        // The lineage text names the view that the query reads.
        assertTrue(service.explainQueryLineage("SELECT n FROM views.nums").contains("<value>views.nums</value>"));
    }

    @Test
    void aFailedScriptCarriesTheServersErrorAsItsCause() throws Exception {
        // the SQL editor's Messages tab shows the cause
        JdbcSession session = backEnd.getQueryService().createJdbcSession(true);
        SQLException e = assertThrows(SQLException.class, () -> backEnd.getQueryService().executeScript(session,
                "SELEC Name FRM SYS.Tables", 10, ";", new AtomicBoolean()));
        session.close();
        // The thrown error repeats the server error's message and SQL state and keeps that error
        // as its cause.
        SQLException cause = assertInstanceOf(SQLException.class, e.getCause());
        assertEquals(e.getMessage(), cause.getMessage());
        assertEquals(e.getSQLState(), cause.getSQLState());
    }

    @Test
    void testQueryRefusesWhatTheServerCannotRun() {
        assertThrows(SQLException.class, () -> backEnd.getQueryService().testQuery("SELEKT nothing"));
    }

    @Test
    void queryLogListsKillsAndClears() throws Exception {
        QueryService service = backEnd.getQueryService();
        service.executePreviewQuery("SELECT 'logged me' AS x");
        QueryFilter filter = new QueryFilter();
        filter.setStatement("logged me");
        // A duration of 0 to 60_000 and no warnings keep the just-run preview query; the order
        // clause is passed as text.
        filter.setDuration(0, 60_000);
        filter.setWarnings(0, 0);
        filter.setOrder("order by warningCount DESC NULLS LAST");
        // the log's own query matches the filter too
        List<RunningQuery> queries = service.getBackEndQuries(filter).getNextPage();
        // The wanted entry is picked by the start of its SQL.
        RunningQuery query = queries.stream().filter(q -> q.getSql().startsWith("SELECT 'logged me'")).findFirst().get();
        assertEquals(ADMIN, query.getOwner());
        // exists looks the query up by id in the log.
        assertTrue(service.exists(query.getId()));

        // a finished query can't be killed
        assertThrows(BackEndException.class, () -> service.killQuery(query.getId()));
        // A cut-off a minute ahead clears the entry just logged.
        service.clearQueryLogs(new Date(System.currentTimeMillis() + 60_000));
        assertFalse(service.exists(query.getId()));
    }

    @Test
    void aWarningCountOutsideTheRangeKeepsTheOtherCriteria() throws Exception {
        QueryService service = backEnd.getQueryService();
        service.executePreviewQuery("SELECT 'by admin' AS x");
        QueryFilter filter = new QueryFilter();
        filter.setWarnings(1, Integer.MAX_VALUE);
        filter.setWarningCount(0);
        // A count of 0 lies outside the range 1 to Integer.MAX_VALUE; the issuer criterion
        // "nobody" still applies, so the query run as admin is not returned.
        filter.addIssuer("nobody");
        assertTrue(service.getBackEndQuries(filter).getNextPage().isEmpty());
    }

    @Test
    void aDocumentsExternalEntityDoesNotPullInALocalFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("local.txt"), "local text");
        // The DOCTYPE declares an external entity pointing at a local file, and the element text
        // references it.
        String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + file.toUri() + "\">]><r>row&e;</r>";
        // Only "row" comes back, so the file's text is not included.
        assertEquals("row", backEnd.getQueryService().getXML("SELECT '" + xml + "'").getDocumentElement().getTextContent());
    }
}
