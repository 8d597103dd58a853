/*
 * Form for a history update replication: the user names a target table, ticks key columns and
 * columns to check from the same column list, and sees a cost warning. Every tick change goes
 * through one listener to updateModel. validate rebuilds replicationModel from the current widgets
 * and leaves it null while any check fails. The view can only create, not edit, since
 * initializeValues always throws.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HistoryUpdateView extends AbstractReplicationView implements ReplicationView {

    private HistoryUpdate replicationModel;

    /**
     * One listener serves both checkbox lists, so any tick or untick in either list triggers
     * updateModel.
     */
    protected ICheckStateListener checkListener = new ICheckStateListener() {

        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            updateModel();
        }
    };

    private CheckboxTableViewer keyColumnsList;
    private CheckboxTableViewer checkColumnList;

    /**
     * Construct an instance of HistoryUpdateView
     * @param parent
     * @param columns
     * @param backEnd
     * @param targetDataSources
     */
    public HistoryUpdateView(Composite parent, List<String> columns, IBackEnd backEnd, List<String> targetDataSources) {
        super(parent, backEnd, targetDataSources);

        // Two columns: the identity panel takes one, and the notice created below spans both.
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        rootPanel.setLayout(new GridLayout(2, false));

        Composite identityPanel = new Composite(rootPanel, SWT.NONE);
        identityPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        identityPanel.setLayout(new GridLayout(2, false));

        createTableNameControls(identityPanel);

        Label label = new Label(identityPanel, SWT.NONE);
        label.setText("Key columns");
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        keyColumnsList = CheckboxTableViewer.newCheckList(identityPanel, SWT.BORDER);
        keyColumnsList.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        keyColumnsList.setContentProvider(new ArrayContentProvider());
        keyColumnsList.addCheckStateListener(checkListener);

        label = new Label(identityPanel, SWT.NONE);
        label.setText("Columns to check");
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        checkColumnList = CheckboxTableViewer.newCheckList(identityPanel, SWT.BORDER);
        checkColumnList.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        checkColumnList.setContentProvider(new ArrayContentProvider());
        checkColumnList.addCheckStateListener(checkListener);

        // Both lists show the same column names, so a column can be ticked in both; validate
        // rejects that.
        keyColumnsList.setInput(columns);
        checkColumnList.setInput(columns);

        CLabel serverFileNotice = new CLabel(rootPanel, SWT.NONE);
        serverFileNotice.setText("Please note that this operation is computationally " +
                "expensive. Expect longer running times, especially on large data sets.");
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan=2;
        serverFileNotice.setImage(UiTools.getPNGImage("warning"));
        serverFileNotice.setLayoutData(layoutData);

        // Called last, once the table name controls and both lists exist.
        updateModel();
    }

    public void initializeValues(HistoryUpdate model) {
        // Always throws, so an existing job cannot be loaded into this view.
        throw new UnsupportedOperationException("History update is not editable, because stored procedure doesn't create a job");
    }

    @Override
    public HistoryUpdate  getReplicationModel() {
        // Null whenever the most recent validate found an error.
        return replicationModel;
    }

    @Override
    protected void validate() {
        // Cleared first, so every early return below leaves no model behind.
        replicationModel = null;

        if (selectedDs == null || selectedDs.isEmpty()) {
            setError("Please select a datasource");
            return;
        }

        String dwhTable = newTableNameText.getText();
        if (dwhTable.isEmpty()) {
            setError("Target table name not defined");
            return;
        }
        // Qualifies the name with the data source: data source dw and name sales give dw.sales.
        // The pattern is checked against this qualified name, and it is also what the model
        // stores.
        dwhTable = newTableNameText.getText().isEmpty() ? "" : selectedDs + "." + newTableNameText.getText();
        if (!IAppConstants.Constraints.TABLE_NAME_PATTERN.matcher(dwhTable).matches()) {
            setError("Illegal table name. It may contain only Latin letters, digits and underscore.");
            return;
        }

        List<String> keyColumns = new ArrayList<String>();
        for (Object colName : keyColumnsList.getCheckedElements()) {
            keyColumns.add((String)colName);
        }
        // At least one key column is required; check columns may be empty.
        if (keyColumns.isEmpty()) {
            setError("At least on key column should be checked");
            return;
        }

        List<String> checkColumns = new ArrayList<String>();
        for (Object colName : checkColumnList.getCheckedElements()) {
            checkColumns.add((String)colName);
        }

        // Example: keys [id] and checks [id, name] leave [id] after retainAll, which is an error.
        // Keys [id] and checks [name] leave nothing and pass.
        ArrayList<String> colsIntersect = new ArrayList<String>(keyColumns);
        colsIntersect.retainAll(checkColumns);
        if (!colsIntersect.isEmpty()) {
            setError("The sets of key column and check columns shouldn't overlap");
            return;
        }

        // Clears any earlier message before building the model from the two lists.
        setError(null);
        replicationModel = new HistoryUpdate(dwhTable, keyColumns, checkColumns);
    }

    /* (non-Javadoc)
     * @see com.tellenia.dv.gui.admin.studio.ui.dialogs.job.ReplicationView#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return "History update";
    }


    /* (non-Javadoc)
     * @see com.tellenia.dv.gui.admin.studio.ui.dialogs.job.ReplicationView#getComposite()
     */
    @Override
    public Composite getComposite() {
        return rootPanel;
    }

}
