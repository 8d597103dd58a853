/*
 * Serves as the base for dialogs that create a replication job: subclasses supply the title and
 * message, and may replace the tab views. The constructor collects the column names of the
 * optimization's matched tables for the incremental view, plus the analytical-storage table names
 * that carry the optimization's materialization prefix. createDialogArea builds one tab per
 * ReplicationView and an advanced settings panel. A change of view property or tab re-runs
 * updateUIState, which mirrors the current tab's error into the message area and the OK button.
 * okPressed takes the active tab's model, may ask for confirmation of the target table name, and
 * only then closes. getReplicationModel is meant for after OK, combining that model with the
 * advanced form values.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.CollapsibleDialogPanel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ICollapsiblePanelListener;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public abstract class AbstractCreateJobDialog extends TitleAreaDialog {

	/**
	 * Compared against the lower-cased table name, so "MAT_TABLE_X" triggers the reserved-name
	 * warning as well.
	 */
	private static final String MAT_TABLE_PREFIX = "mat_table"; //$NON-NLS-1$

    @Inject
    protected IHelpService helpService;

    /**
     * This injected instance is the one that isValidDWHTableName uses, separate from the
     * constructor's backEnd parameter, which is used only during construction.
     */
    @Inject
    private IBackEnd backEnd;

    /**
     * One shared listener, used for tab switches, so the error message and the OK state follow
     * whichever tab is shown.
     */
    protected SelectionAdapter updater = new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
            updateUIState();
        }
    };

    protected List<String> columnNames;
    protected List<String> tableNames;
    private ReplicationModel replicationModel;
	private Schema dwhSchema;
    private TabFolder tabFolder;
    private List<ReplicationView> views;
    private AdvancedJobForm advancedJobForm;
    private CollapsibleDialogPanel advancedPanel;
    /**
     * Height of the advanced panel right after it is built, used as the baseline when the panel is
     * later expanded.
     */
    private int advancedPanelInitialHeight;

    @Inject
    public AbstractCreateJobDialog(@Named("activeShell") Shell parentShell, Optimization opt, IBackEnd backEnd) throws BackEndException {
        super(parentShell);

        setShellStyle(SWT.CLOSE  | SWT.MIN  | SWT.MAX | SWT.TITLE | SWT.RESIZE);

        // Acts as a null check on opt. When opt is null, columnNames and tableNames remain null.
        if( opt instanceof Optimization) {
            columnNames = new ArrayList<String>();

            for (String tableFullName : opt.getMatchedTables()) {
                // Gathers the columns of every matched table into one flat list, with duplicate
                // names kept. Any BackEndException from the schema service aborts construction.
                columnNames.addAll(backEnd.getSchemaService().getTableColumnNames(tableFullName, true, false));
            }

            tableNames = new ArrayList<String>();
            // Refreshes the schema model before reading the DWH schema, so the prefix scan below
            // sees current tables.
            backEnd.getSchemaService().refreshModel();
            dwhSchema = backEnd.getSchemaService().getDwhSchema();
            if( opt.getType() == Optimization.MaterializationType.MAT_TABLE && dwhSchema != null ) {
                for(Table table : dwhSchema.getTables()) {
                    final String tableName = table.getName();
                    // The prefix is followed by an underscore. With prefix "sales", the table
                    // "sales_1" is collected while "sales2" is not.
                    if( tableName.startsWith( opt.getMatTablePrefix() +"_") ) { //$NON-NLS-1$
                        tableNames.add(tableName);
                    }
                }
            }
        }
    }

    /**
     * This setter and the ones after it delegate to advancedJobForm, which is assigned only when
     * the advanced panel runs renderControls. They need the dialog area to have been built first.
     */
    protected void setParallelRunsAllowed(int parallelRunsAllowed) {
        advancedJobForm.setParallelRunsAllowed(parallelRunsAllowed);
    }


    protected void setRetryCounter(int retryCounter) {
        advancedJobForm.setRetryCounter(retryCounter);
    }

    protected void setRetryDelay(int retryDelay) {
        advancedJobForm.setRetryDelay(retryDelay);
    }

    protected void setRunTimeOut(int runTimeOut) {
        advancedJobForm.setRunTimeOut(runTimeOut);
    }

    protected void setEnabled(boolean enabled) {
        advancedJobForm.setEnabled(enabled);
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        helpService.handleDialogHelpEvent(this);
        setTitleImage( UiTools.getPNGImage("newreplicationjob64")); //$NON-NLS-1$
        setTitle( getTitle() );
        setMessage(getDefaultMessage());
        helpService.handleDialogHelpEvent(this);

        Composite area = (Composite)super.createDialogArea(parent);

        tabFolder = new TabFolder(area, SWT.NONE);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        tabFolder.setLayout(new GridLayout(2,false));

        // Tab order follows the list order, which getCurrentView relies on to map the selected tab
        // index back to its view.
        views = createViews(tabFolder);

        for (ReplicationView view : views) {
            TabItem tabBatch = new TabItem(tabFolder, SWT.NONE);
            tabBatch.setText(view.getDisplayName());
            tabBatch.setControl( view.getComposite() );
            view.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateUIState();
                }
            });
        }

        tabFolder.addSelectionListener(updater);

        advancedPanel = new CollapsibleDialogPanel(this, area){
            @Override
            protected void renderControls(Composite panel) {
                panel.setLayout(new GridLayout());
                advancedJobForm = new AdvancedJobForm(panel);
            }
        };

        advancedPanelInitialHeight = advancedPanel.computeSize(-1, -1).y;
        advancedPanel.addCollapseListener(new ICollapsiblePanelListener() {
            @Override
            public void handleEvent(boolean expanded, boolean pre) {
                // Acts only after an expansion has completed (expanded and not pre). It takes the
                // fixed initial size and adds how much taller the panel has grown since creation.
                if (expanded && !pre) {
                    final Point size = getInitialSize();
                    final Point advancedPanelSize = advancedPanel.computeSize(-1, -1);
                    size.y = size.y + advancedPanelSize.y - advancedPanelInitialHeight;
                }
            }
        });
        return area;
    }

    protected abstract String getDefaultMessage();

    protected abstract String getTitle();

    protected ReplicationView getCurrentView() {
        // Assumes that the tab folder has a selection and that tabs and views were created in the
        // same order.
        return views.get( tabFolder.getSelectionIndex() );
    }

    protected List<ReplicationView> createViews(Composite parent) {
        List<ReplicationView> views = new ArrayList<ReplicationView>();
        views.add( new CompleteView(parent) );
        // Only the incremental view receives the column names from the constructor, and these may
        // be null when no optimization was given.
        views.add( new IncrementalView(parent, columnNames) );
        return views;
    }

    @Override
    public void create() {
        super.create();
        // Called after super.create because the OK button exists only once the button bar is
        // built, and updateUIState dereferences it.
        updateUIState();
    }

    protected void updateUIState() {
        ReplicationView currentView = getCurrentView();

        // A non-null error from the current view disables OK. Errors on other tabs are ignored
        // until that tab is selected.
        if(currentView.getError() != null) {
            setErrorMessage(currentView.getError());
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
            setErrorMessage(null);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        ReplicationView currentView = getCurrentView();
        replicationModel = currentView.getReplicationModel();

        // Only batch-load and history-update models name a target DWH table to check. Any other
        // model closes the dialog straight away.
        if(replicationModel instanceof BatchLoad) {
            if(isValidDWHTableName(((BatchLoad) replicationModel).tableName)) {
                // When the check returns false, the dialog stays open so the user can change the
                // name.
                super.okPressed();
            }
        } else if(replicationModel instanceof HistoryUpdate) {
            if(isValidDWHTableName(((HistoryUpdate) replicationModel).dwhTable)) {
                super.okPressed();
            }
        } else {
            super.okPressed();
        }
    }

    private boolean isValidDWHTableName(String fullTableName) {
        // Splits at the first dot. "dwh.orders" gives schema "dwh" and table "orders", while
        // "a.b.c" gives schema "a" and table "b.c".
        final String schemaName = fullTableName.substring(0, fullTableName.indexOf("."));  //$NON-NLS-1$
        final String tableName = fullTableName.substring(fullTableName.indexOf(".") + 1);  //$NON-NLS-1$

        if (tableName.toLowerCase().startsWith(MAT_TABLE_PREFIX)) {
            // For reserved-prefix names, the user's answer is returned directly and the
            // existing-table check below is skipped.
            return MessageDialog.openQuestion(
                    getShell(),
                    "Warning",
                    "Table prefix "+ MAT_TABLE_PREFIX +" is reserved for internal usage, are you sure that you want to use this name?");
        }

        try {
            Schema schema = backEnd.getSchemaService().getSchema(schemaName);
            if (schema == null) {
                // An unknown schema has no tables to clash with, so the name is accepted without
                // asking.
                return true;
            }

            boolean found = false;
            String dwhTableName = ""; //$NON-NLS-1$
            for (Table table : schema.getTables()) {
                // Case-insensitive comparison, so "Orders" clashes with an existing "ORDERS". The
                // warning then shows the stored spelling.
                if (tableName.equalsIgnoreCase(table.getName())) {
                    found = true;
                    dwhTableName = table.getName();
                    break;
                }
            }

            if (found) {
                return MessageDialog.openQuestion(getShell(), "Warning", String
                        .format("An Analytical Storage table with the name %s already exists, are you sure that you want to use this name?",
                                dwhTableName));
            }

            return true;
        } catch (BackEndException e) {
            // After reporting the error, the method falls through to return false, keeping the
            // dialog open.
            ExceptionUtils.handleException(e, "Unable to validate table name",
                    () -> ServerVersion.getServerVersion(backEnd));
        }

        return false;
    }

    public JobModel getReplicationModel() {
        // Reads replicationModel as set by okPressed, which leaves it null if OK was never
        // pressed. The advanced values come from the form as it stands at the time of the call.
        return new JobModel(
                replicationModel,
                advancedJobForm.getParallelRunsAllowed(),
                advancedJobForm.getRetryCounter(),
                advancedJobForm.getRetryDelay(),
                advancedJobForm.getRunTimeOut(),
                advancedJobForm.enabled()
                );
    }

    @Override
    protected Point getInitialSize() {
        // Returns a fixed shared size rather than computing one from the contents.
        return IAppConstants.Sizes.getToolDialog();
    }
}
