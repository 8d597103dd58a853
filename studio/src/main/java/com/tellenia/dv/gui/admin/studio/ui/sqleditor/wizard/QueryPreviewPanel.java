/*
 * Previews a query's results by running each new query on a background thread and replacing the
 * panel's content with a result table or a message label. Only one runner is current: a new query
 * stops the previous one, whose stop flag is also handed to executeQuery. Results reach the UI
 * thread through syncExec and are checked again under the runner's lock, so a stopped runner
 * disposes its result instead of drawing it.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.Queries.GenericPageableResult;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.GenericPageableResultListViewer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class QueryPreviewPanel extends Composite {

	private class AsyncPreview implements Runnable {

		/**
		 * Set by stop from the panel, by run when it finishes, and passed to executeQuery.
		 */
		private AtomicBoolean stopped = new AtomicBoolean(false);
		private QueryPreviewPanel preview;
		private String query;
		private GenericPageableResult pageableResult;
		private RequestManager requestManager;

		public AsyncPreview(QueryPreviewPanel preview, RequestManager requestManager, String query) {
			this.preview = preview;
			this.requestManager = requestManager;
			this.query = query;
		}
		public synchronized boolean isStopped() {
			return stopped.get();
		}

		@Override
		public void run() {
			display("Updating preview...", false);
			try {
				pageableResult = requestManager.executeQuery(query, stopped); 
				display(pageableResult);
			} catch (Exception e) {
				display(e.getMessage(), true);
			}
			// Marks the task as finished, so stopRunningTask leaves it alone afterwards.
			stopped.set(true);
		}

		/**
		 * Takes the runner's lock, so a display callback already running finishes before the flag
		 * is set; any result already fetched is then disposed.
		 */
		public synchronized void stop() {
			stopped.set(true);
			if (pageableResult != null) {
				pageableResult.dispose();
			}
		}

		private void display(final GenericPageableResult pageableResult) {
			// Checked twice, once to skip the trip to the UI thread and again under the lock
			// there, because stop may run in between; a result that is not shown is disposed.
			if (!stopped.get()) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						synchronized (AsyncPreview.this) {
							if (!stopped.get()) {
								preview.display(pageableResult);
							} else {
								pageableResult.dispose();
							}
						}
					}
				});
			} else {
				pageableResult.dispose();
			}
		}

		private void display(final String message, final boolean error) {
			// Uses the same double check; a skipped message needs no cleanup.
			if (!stopped.get()) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						synchronized (AsyncPreview.this) {
							if (!stopped.get()) {
								preview.display(message, error);
							}
						}
					}
				});
			}
		}
	}

	private String currentQuery = "";
	private AsyncPreview runner;
	private RequestManager requestManager;

	public QueryPreviewPanel(Composite parent, RequestManager requestManager) {
		super(parent, SWT.NONE);
		this.requestManager = requestManager;
		setLayout(new FillLayout());
	}

	@Override
	public void dispose() {
		// Stops the runner before the widgets go, so late callbacks find the flag set.
		this.currentQuery = "";
		if (this.runner != null) {
			this.runner.stop();
		}
		super.dispose();
	}

	public synchronized void modelChanged(String newQuery) {
		// The comparison ignores case, so a query that differs only in letter case does not start
		// a new run.
		if (newQuery.equalsIgnoreCase(this.currentQuery)) {
			return;
		}
		this.currentQuery = newQuery;
		stopRunningTask();

		this.runner = new AsyncPreview(this, requestManager, newQuery);
		new Thread(this.runner).start();
	}

	public synchronized void modelError(String message) {
		// Clearing the current query lets the next modelChanged call run even the same query
		// again.
		this.currentQuery = "";
		stopRunningTask();
		display(message, true);
	}

	private void stopRunningTask() {
		// A runner that finished on its own stays referenced but is not stopped again.
		if (this.runner != null && !this.runner.isStopped()) {
			this.runner.stop();
			this.runner = null;
		}
	}

	protected void checkSubclass() {
	}

	protected void display(GenericPageableResult pageableResult) {
		if (isDisposed()) {
			return;
		}

		// Both display methods remove the existing children first, so the panel holds one view at
		// a time.
		for (Control c : getChildren()) {
			if (!c.isDisposed()) {
				c.dispose();
			}
		}

		layout(true);

		GenericPageableResultListViewer resultViewer = new GenericPageableResultListViewer(this, null,
				requestManager.getBackEnd());
		resultViewer.display((PageableResult) pageableResult);
		resultViewer.resizeColumns();
		layout(true);
	}

	protected void display(String message, boolean error) {
		if (isDisposed()) {
			return;
		}

		for (Control c : getChildren()) {
			if (!c.isDisposed()) {
				c.dispose();
			}
		}

		layout(true);

		Label cLabel = new Label(this, SWT.WRAP);
		cLabel.setAlignment(SWT.CENTER);
		cLabel.setText(message);
		layout(true);
	}
}
