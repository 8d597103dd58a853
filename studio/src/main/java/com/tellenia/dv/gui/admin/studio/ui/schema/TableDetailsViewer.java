/*
 * Shows the columns of one table, and optionally its indexes, in a tab folder, and loads them off
 * the UI thread. setInput(Table) cancels any earlier load and starts a ReadAction on a new thread.
 * That action marks the columns tab as loading, fetches the lists from the backend, and, unless
 * canceled meanwhile, hands them to the viewers through Display.syncExec. Subclasses change what
 * is loaded and shown by overriding getColumns, getIndexes, getCaption and createDetailsTabs. A
 * null table clears the viewers instead.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.BackEndDisconnectedException;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.handlers.datasources.SetRemarkDelegate;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.columns.ColumnsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.indexes.IndexViewer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class TableDetailsViewer extends Composite {

    private ColumnsViewer columnsViewer;
    private IndexViewer indexViewer;
    private SchemaViewerSettings settings;
    /**
     * Fixed at construction. When false, indexViewer stays null, and every method that uses it
     * checks this flag first.
     */
    private final boolean hasIndexTab;
    private ESelectionService selectionService;
    private SelectionAwareMenuManager menuManager;
    protected IBackEnd backEnd;


    /**
     * The latest load. Earlier ones are flagged canceled, so a thread that finishes late does not
     * overwrite newer results.
     */
    private ReadAction readAction;

    private TabFolder tabFolder;


    public TableDetailsViewer(Composite parent, boolean hasIndexTab,
            IBackEnd backEnd, ESelectionService selectionService,
            SelectionAwareMenuManager menuManager,
            SchemaViewerSettings settings) {
        super(parent, SWT.NONE);
        this.hasIndexTab = hasIndexTab;
        this.backEnd = backEnd;
        this.selectionService = selectionService;
        this.menuManager = menuManager;
        this.settings = settings;
        setLayout(new FillLayout());

        tabFolder = new TabFolder(this, SWT.NONE);
        UiTools.adjustPartBackground(parent, this);
        UiTools.adjustPartBackground(parent, tabFolder);
        // Runs only after every field is assigned, because tab creation uses the settings,
        // selection service, menu manager and backend. A subclass override runs here, inside the
        // base constructor, before the subclass's own constructor body.
        createDetailsTabs(tabFolder);
    }

    public TabFolder getTabFolder() {
        return tabFolder;
    }

    protected void createDetailsTabs(TabFolder tabFolder){
        createColumnsTab(tabFolder);
        if (hasIndexTab)
            createIndexTab(tabFolder);
    }

    protected void createIndexTab(TabFolder tabFolder) {
        TabItem indexTab = new TabItem(tabFolder, SWT.NONE);
        indexTab.setText("Indexes"); //$NON-NLS-1$
        indexViewer = new IndexViewer(tabFolder, selectionService);
        indexTab.setControl(indexViewer);
        indexViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    protected void createColumnsTab(TabFolder tabFolder) {
        TabItem columnsTab = new TabItem(tabFolder, SWT.NONE);
        columnsTab.setText(getCaption());
        this.columnsViewer = new ColumnsViewer(tabFolder, settings, selectionService, new SetRemarkDelegate(backEnd), backEnd);
        columnsTab.setControl(columnsViewer);
        columnsViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
        columnsViewer.setCaption(getCaption());
        columnsViewer.setMenuManager(menuManager);
    }

    protected String getCaption(){
        return "Columns"; //$NON-NLS-1$
    }

    protected void checkSubclass() {
        // allow subclassing of this composite
    }

    public void setInput(Table table) {
        if (table != null) {
            if (this.readAction != null) {
                // Canceling only sets a flag. The older thread still finishes its backend calls
                // but skips updating the viewers.
                this.readAction.setCanceled();
            }
            this.readAction = new ReadAction(table);
            // Each call starts a fresh thread, so quick selection changes can leave several reads
            // running at once.
            new Thread(readAction).start();
        } else {
            clearInput();
        }
    }

    /**
     * syncExec blocks the reading thread until the UI thread has applied the lists. The disposal
     * check covers a viewer closed while the read was running. For example, 12 columns give the
     * caption "Columns: 12".
     */
    private void setInput(final List<Column> columns, final List<Index> indexes) {
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                if (columnsViewer.isViewerDisposed()) {
                    return; // the viewer has been disposed
                }
                columnsViewer.setCaption(getCaption() + ": " + columns.size()); //$NON-NLS-1$

                columnsViewer.setInput(columns);
                if (hasIndexTab) {
                    indexViewer.setInput(indexes);
                }
            }
        });
    }

    /**
     * Restores the caption without a count and empties the columns viewer, plus the index viewer
     * when that tab exists.
     */
    private void clearInput() {
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                if (columnsViewer.isViewerDisposed()) {
                    return;
                }
                columnsViewer.setCaption(getCaption());
                columnsViewer.setInput(null);
                if (hasIndexTab) {
                    indexViewer.setInput(null);
                }
            }
        });
    }

    /**
     * Only the columns viewer is emptied and captioned here. The index viewer keeps its previous
     * contents until the load finishes or is cleared.
     */
    private void setLoading() {
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                if (columnsViewer.isViewerDisposed()) {
                    return;
                }
                columnsViewer.setInput(null);
                columnsViewer.setCaption(getCaption() + ": loading ..."); //$NON-NLS-1$
            }
        });
    }
    /**
     * Overridable hook; it is called on the background reading thread, not on the UI thread.
     */
    protected List<Column> getColumns(Table table) throws BackEndException {
        return this.backEnd.getSchemaService().getTableColumns(table);
    }
    /**
     * Called only when the index tab exists; otherwise the indexes list stays null.
     */
    protected List<Index> getIndexes(Table table) throws BackEndException {
        return this.backEnd.getSchemaService().getTableIndexes(table);
    }

    class ReadAction implements Runnable {

        /**
         * Atomic so that a flag set from the thread calling setInput is seen by the reading
         * thread.
         */
        private final AtomicBoolean canceled = new AtomicBoolean(false);
        private Table table;

        public ReadAction(Table table) {
            this.table = table;
        }

        public void setCanceled() {
            canceled.set(true);
        }

        @Override
        public void run() {
            // The loading state is shown even if this action was canceled before starting, since
            // the flag is checked only after both fetches.
            setLoading();
            List<Column> columns = null;
            List<Index> indexes = null;
            try {
                columns = getColumns(table);
                if (hasIndexTab)
                    indexes = getIndexes(table);

                // Checked after both fetches, so a canceled read still costs its backend calls but
                // never replaces a newer table's data.
                if (canceled.get()) {
                    return; // don't update the display
                }

                setInput(columns, indexes);
            } catch (BackEndDisconnectedException e) {
                // A lost connection is reported to the user, while other backend errors just clear
                // the view. In both cases the clear happens only if this read is still current, so
                // a newer load is not wiped.
                ExceptionUtils.handleException(e,
                        "Connection lost", //$NON-NLS-1$
                        "Unable to retrieve the list of columns", //$NON-NLS-1$
                        () -> ServerVersion.getServerVersion(backEnd));
                if (!canceled.get()) {
                    clearInput();
                }
            } catch (BackEndException e) {
                if (!canceled.get()) {
                    clearInput();
                }
            }
        }
    }

    /**
     * Delegates straight to the columns viewer on the caller's thread; it does not start a new
     * load.
     */
    public void setColumnFilter(String filterText) {
        columnsViewer.setFilter(filterText);

    }
}
