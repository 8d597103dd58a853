package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Panel responsible for displaying SQL results in form of raw text data.
 * 
 */
public class RawPreviewPanel extends Composite {

    /**
     * Class implementing request to server. Runs in separate thread to not
     * block the GUI. If query is changed then running task is stopped.
     * 
     */
    private class AsyncPreview implements Runnable {

        /** Indicates if request is stopped. */
        private AtomicBoolean stopped = new AtomicBoolean(false);

        /**
         * Panel displaying raw query results.
         * 
         */
        private RawPreviewPanel preview;

        /** Submitted query. */
        private String query;

        /** Allows to send request. */
        private RequestManager requestManager;

        /**
         * Instantiate task with given {@code preview}, {@code requestManager}
         * and {@code query}.
         * 
         * @param preview
         * @param requestManager
         * @param query
         */
        public AsyncPreview(RawPreviewPanel preview, RequestManager requestManager, String query) {
            this.preview = preview;
            this.requestManager = requestManager;
            this.query = query;
        }

        /**
         * Returns true if request was stopped either manually or request was
         * finished.
         * 
         * @return
         */
        public synchronized boolean isStopped() {
            return stopped.get();
        }

        @Override
        public void run() {

            // The flag is checked before and inside the UI-thread hop, so a task stopped while
            // waiting for the UI thread never overwrites the panel.
            display("Updating preview...", false);
            try {
                // The same flag is handed down so the request itself can observe a stop; it is
                // also what isStopped reports.
                String rawPreview = requestManager.executePreviewQuery(query, stopped);
                display(rawPreview);
            } catch (Exception e) {
                display(e.getMessage(), true);
            }
            // Set after displaying so that isStopped stays false until the result or error has
            // been shown; stopRunningTask then skips and keeps this finished runner.
            stopped.set(true);
        }

        /**
         * Stops running task (if any).
         */
        public synchronized void stop() {
            stopped.set(true);
        }

        /**
         * Displays result returned from performing query in separate thread.
         * 
         * @param rawPreview
         */
        private void display(String rawPreview) {
            if (!stopped.get()) {
                // syncExec blocks this worker until the UI thread has run the update, so display
                // calls from one task never reorder.
                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        // Locking the task here pairs with the synchronized stop(): once stop()
                        // returns, no later update from this task can reach the panel.
                        synchronized (AsyncPreview.this) {
                            if (!stopped.get()) {
                                preview.display(rawPreview);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Displays message.
         * 
         * @param message
         * @param error
         */
        private void display(String message, boolean error) {
            if (!stopped.get()) {
                Display.getDefault().syncExec(new Runnable() {

                    @Override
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

    /** Allows to send requests. */
    private RequestManager requestManager;

    /**
     * Currently previewed query.
     */
    private String currentQuery = "";

    /** Task to execute query. */
    private AsyncPreview runner;

    private ToolBar copyToolbar;

    private String sourceData;

    /**
     * Creates raw preview panel.
     * 
     * @param parent
     * @param requestManager
     */
    public RawPreviewPanel(Composite parent, RequestManager requestManager) {
        super(parent, SWT.NONE);
        this.requestManager = requestManager;
        setLayout(new FillLayout());
    }

    @Override
    public void dispose() {
        // Cleared so that a later modelChanged with the previous query is not taken as unchanged.
        currentQuery = "";
        if (runner != null) {
            // Stops the worker so it does not post updates to disposed controls; display also
            // returns early once disposed.
            runner.stop();
        }
        super.dispose();
    }

    /**
     * When model is changed we start a new preview query and update content of
     * panel.
     * 
     * @param newQuery
     */
    public synchronized void modelChanged(String newQuery) {

        // Comparison ignores case, so a query differing only in letter case starts no new request.
        // Throws NullPointerException on a null query.
        if (newQuery.equalsIgnoreCase(currentQuery))
            return;

        // set new content parameter - query was either changed or reloaded
        this.currentQuery = newQuery;
        // The old task must be stopped before a new one is created, otherwise both could write to
        // the panel and the older result could win.
        stopRunningTask();

        runner = new AsyncPreview(this, requestManager, newQuery);
        // A plain thread per change; the rate limit in RequestManager is what throttles rapid
        // edits.
        new Thread(runner).start();
    }

    /**
     * Returns the currently displayed raw text.
     * 
     * @return the currently displayed raw text
     */
    public String getSourceData() {
        return sourceData;
    }

    /**
     * Sets the toolbar whose first item is the copy button.
     * 
     * @param copyToolbar
     */
    public void setCopyToolbar(ToolBar copyToolbar) {
        this.copyToolbar = copyToolbar;
    }

    /**
     * Getter for {@link #copyToolbar}.
     * 
     * @return {@link #copyToolbar}
     */
    public ToolBar getCopyToolBar() {
        return copyToolbar;
    }

    public synchronized void modelError(String message) {
        // Cleared so that resubmitting the previous query after an error runs it again.
        this.currentQuery = "";
        stopRunningTask();
        display(message, true);
    }

    /**
     * Stops and releases the running task (if any and not yet stopped).
     */
    private void stopRunningTask() {
        // A finished runner is left in place; stopping it again would have no effect.
        if (runner != null && !runner.isStopped()) {
            runner.stop();
            runner = null;
        }
    }

    @Override
    protected void checkSubclass() {
    }

    protected void display(final String sourceData) {
        if (isDisposed()) {
            return;
        }

        // Remove all controls of panel
        for (Control child : this.getChildren()) {
            // Children are disposed rather than hidden so that only the newest text or label ever
            // fills the FillLayout.
            if (!child.isDisposed()) {
                child.dispose();
            }
        }
        layout(true);
        // Stored before tweakCopyItemEnable, which reads it to decide whether copying is allowed.
        this.sourceData = sourceData;

        Text text = new Text(this, SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setEditable(false);
        // Text.setText throws on null, so the preview query result is expected to be non-null.
        text.setText(sourceData);

        tweakCopyItemEnable();

        this.layout(true);
    }

    /**
     * When some text is loaded (or not) on the preview editor- the copy button
     * should be enabled (or disabled).
     */
    public void tweakCopyItemEnable() {
        if (this.copyToolbar == null) {
            return;
        }
        // The copy button must be item 0 of the toolbar; an empty toolbar makes getItem throw.
        ToolItem copyItem = this.copyToolbar.getItem(0);
        if (this.sourceData == null || this.sourceData.isEmpty()) {
            copyItem.setEnabled(false);
        } else {
            copyItem.setEnabled(true);
        }
    }

    /**
     * Displays a message in place of the preview.
     * 
     * @param message
     * @param error
     */
    protected void display(final String message, final boolean error) {
        if (isDisposed()) {
            return;
        }
        // Remove all controls of panel
        for (Control child : this.getChildren()) {
            if (!child.isDisposed()) {
                child.dispose();
            }
        }
        layout(true);
        // A message is not copyable data, so the source is reset to empty, which disables the copy
        // item.
        this.sourceData = "";

        Label cLabel = new Label(this, SWT.WRAP);
        cLabel.setAlignment(SWT.CENTER);
        cLabel.setText(message);

        tweakCopyItemEnable();

        this.layout(true);
    }
}
