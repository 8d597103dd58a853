/*
 * Handles the kill-session command for the query monitoring view. For each selected query it reads
 * the other queries of the same session from the query log. If any of them is still active, it
 * asks the user to confirm before killing the session. Otherwise it kills the session at once when
 * the selected query itself is active, and notes the session as closed when it is not. A failed
 * lookup is logged and the loop moves on, and one warning after the loop covers every closed
 * session.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KillSessionHandler {
    private static final Logger logger = LoggerFactory.getLogger(KillSessionHandler.class);

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart activePart, final IBackEnd backEnd) {
        // The handler assumes the active part hosts a QueryMonitoringView; the cast fails for any
        // other part.
        final QueryMonitoringView queryView = (QueryMonitoringView) activePart.getObject();
        List<RunningQuery> selectedQueries = queryView.getSelectedQueries();

        if (selectedQueries.isEmpty()) {
            return;
        }

        // States that count as active; both the state column of log rows and the selected query's
        // own state are checked against this list.
        List<String> runningStates = Arrays.asList("RUNNING", "PARSING", "FETCHING");

        // Set only when a query has no other active queries in its session and is not active
        // itself; it is reported once after the loop, not per query.
        boolean isSessionAlreadyClosed = false;

        for (RunningQuery query : selectedQueries) {
            StringBuilder querySQL = new StringBuilder();
            try {
                // Each row has two columns in SELECT order: index 0 is the query text and index 1
                // its state. The selected query's own id is excluded by the WHERE clause.
                List<List<String>> queryRows =  backEnd.getQueryService().getRows(generateGetQueryRowsQuery(query), 2);
                for(List<String> queryRow : queryRows) {
                    if (runningStates.contains(queryRow.get(1))) {
                        querySQL.append(queryRow.get(0) + "\n");
                    }
                }

                // For example, if the session holds another query in FETCHING, its text is listed
                // and confirmation is asked; the wording depends on whether the selected query is
                // active too.
                if (querySQL.length() != 0 ) {
                    String killSessionMessage;
                    if (runningStates.contains(query.getState())) {
                        killSessionMessage = "Along with the current query, the following list of queries will be killed with the session:\n\n";
                    } else {
                        killSessionMessage = "The following list of queries will be killed with the session:\n\n";
                    }
                    // Declining skips only this query; the loop goes on with the next selection.
                    boolean killSession = MessageDialog.openQuestion(null, "Kill session", killSessionMessage + querySQL.toString() + "\n\nWould you like to proceed with killing the session?");
                    if (killSession) {
                        killSession(query, backEnd);
                    }
                } else {
                    // No other active query in the session, so an active selected query is killed
                    // without asking.
                    if (runningStates.contains(query.getState())) {
                        killSession(query, backEnd);
                    } else {
                        isSessionAlreadyClosed = true;
                    }
                }
            } catch (BackEndException e) {
                logger.error("Unable to retrieve query rows", e);
            }
        }

        if (isSessionAlreadyClosed) {
            // The wording follows the selection size, not how many sessions were found closed.
            MessageDialog.openWarning(null, "Session closed", selectedQueries.size() > 1 ? "Some sessions are already closed." : "The session is already closed.");
        }
    }

    /**
     * Runs the kill through UiTools.safeExecute with an error title and a server-version supplier,
     * so failures go to that helper rather than to the caller.
     */
    private void killSession(RunningQuery query, final IBackEnd backEnd) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getQueryService().killSession(query.getSessionId());
            }
        },"Can`t kill session.", () -> ServerVersion.getServerVersion(backEnd));
    }

    /**
     * For session s1 and query id 7 this gives "... where sessionId='s1' AND id !='7' order by
     * startTime DESC", so the dialog lists the newest queries first.
     */
    private String generateGetQueryRowsQuery(RunningQuery query) {
        StringBuilder querySQL = new StringBuilder();
        querySQL.append("SELECT query, state FROM SYSLOG.QueryLogs where sessionId='").append(escapeLiteral(query.getSessionId())).append("' AND id !='").append(escapeLiteral(query.getId())).append("' order by startTime DESC");
        return querySQL.toString();
    }

    // doubles single quotes so a value cannot break out of the SQL string literal
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
