/*
 * Runs one SQL script on a background thread and hands its result to the editor view. run
 * optionally tests the script, takes a JDBC session and executes the script in pages while passing
 * the shared cancel flag. The result reaches the view on the UI thread only if no cancel happened,
 * and SQL errors are sent to the info bar, the message area and the exception handler unless the
 * run was canceled. cancel may be called from another thread while run is executing.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.GenericPageableResult;
import com.tellenia.dv.gui.admin.backend.Queries.IJdbcSessionProvider;
import com.tellenia.dv.gui.admin.backend.Queries.JdbcSession;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.mihalis.opal.utils.StringUtil;

public class SQLEditorQueryRunner implements Runnable {

	private String script;
	private final AtomicBoolean canceled = new AtomicBoolean(false);
	private GenericPageableResult pageableQuery;
	private ISQLExceptionHandler handler;
	private int pageSize;
	private SQLEditorPartView view;
	private IBackEnd backEnd;
	private IJdbcSessionProvider sessionProvider;
	private String separator;
	private int sortDirection;
	private int sortColumnIndex;
	private boolean testBeforeExecution;
	private JdbcSession session;
	private long startTime;

	public SQLEditorQueryRunner(String script, int pageSize, String separator, int sortColumnIndex, int sortDirection,
			boolean testBeforeExecution, IJdbcSessionProvider sessionProvider, IBackEnd backEnd,
			SQLEditorPartView view, ISQLExceptionHandler handler, long startTime) {
		this.script = script;
		this.pageSize = pageSize;
		this.separator = separator;
		this.sortColumnIndex = sortColumnIndex;
		this.sortDirection = sortDirection;
		this.testBeforeExecution = testBeforeExecution;
		this.sessionProvider = sessionProvider;
		this.backEnd = backEnd;
		this.view = view;
		// Without a handler, the shared default handler is used and given this backend.
		if (handler == null) {
			this.handler = DefaultSQLExceptionHandler.getHandler();
			DefaultSQLExceptionHandler.getHandler().setBackEnd(backEnd);
		} else {
			this.handler = handler;
		}
		this.startTime = startTime;
	}

	/**
	 * Sets the flag that executeScript and run check, and cancels the session's last statement if
	 * run has already obtained a session.
	 */
	public synchronized void cancel() {
		canceled.set(true);
		if (session != null) {
			session.cancelLastStatemnt();
		}
	}

	@Override
	public void run() {
		try {
			if (testBeforeExecution) {
				backEnd.getQueryService().testQuery(script);
			}
			session = sessionProvider.getSession();
			pageableQuery = backEnd.getQueryService().executeScript(session, script, pageSize, separator, canceled);

			synchronized (view) {
				// runs in the UI thread
				if (!canceled.get()) {
					displayResult();
				}
			}

		} catch (SQLException e) {
			// Errors raised after a cancel are not reported, so stopping a query shows no failure.
			if (!canceled.get()) {
				handleError(e);
			}
		}
	}

	private void handleError(SQLException e) {
		// The UI updates run inside syncExec, while the handler call runs on this background
		// thread between them; the view is set back to ACTIVE only after the handler returns.
		Display.getDefault().syncExec(() -> {
			if (view.shouldCreateInfoBar()) {
				view.getQueryInfoBar().showQueryFailed();
			}
			// Shows the stack trace of the cause when there is one, otherwise that of the
			// exception itself.
			view.showMessages(StringUtil.stackStraceAsString(e.getCause() != null ? e.getCause() : e));
		});
		handler.handleSQLException(e);
		Display.getDefault().syncExec(() -> view.setState(SQLEditorPart.State.ACTIVE));
	}

	private void displayResult() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				view.clearResultPanel();
				view.showResult(pageableQuery, sortColumnIndex, sortDirection, backEnd);
				view.setState(SQLEditorPart.State.ACTIVE);
			}
		});
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Disposes only while more pages remain; a result read to its end is left alone.
	 */
	public void closeConnection() {
		if (pageableQuery != null && pageableQuery.hasNextPage()) {
			pageableQuery.dispose();
		}
	}

	/**
	 * Null until executeScript has returned a result, and so also after a failed run.
	 */
	public Integer getRowCount() {
		if (pageableQuery == null) {
			return null;
		}
		return pageableQuery.getRowCount();
	}
}
