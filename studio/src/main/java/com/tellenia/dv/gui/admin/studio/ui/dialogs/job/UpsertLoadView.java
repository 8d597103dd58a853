/*
 * Builds the SWT form for an upsert load and turns what the user entered into an UpsertLoad model.
 * The constructor lays out the target table name, table creation options, two check lists over the
 * same column names, an invert flag, a check-max pair and a surrogate key group. The check lists
 * and buttons call updateModel on every change, and the text fields report through the inherited
 * modifyListener. validate reads all widgets, stops at the first broken rule, reports it with
 * setError and leaves replicationModel null; only when every rule holds does it build a new
 * UpsertLoad. Existing models can't be loaded back into the form, because initializeValues always
 * throws.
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UpsertLoadView extends AbstractReplicationView implements ReplicationView{

    /**
     * Holds the model built by the last successful validate; validate resets it to null first, so
     * it is null after any failed check.
     */
    private UpsertLoad replicationModel;
    
    private String selectedSurKeyType = "NULL"; //Default value the surrogate key will not generate

    /**
     * Shared by the COUNTER and UUID radio buttons, so the chosen key type is simply the clicked
     * button's text.
     */
    protected SelectionListener selectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            Button source = (Button) e.getSource();
            selectedSurKeyType = source.getText();
            // Both radio labels differ from "NULL", so in practice any radio click enables the
            // name field.
            surrogateKeyNameField.setEnabled(!selectedSurKeyType.equals("NULL"));
            updateModel();
        }
    };

    /**
     * Shared by the key and update column lists, so ticking or unticking any column triggers
     * updateModel.
     */
    protected ICheckStateListener checkListener = new ICheckStateListener() {
        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            updateModel();
        }
    };
    private Text dbmsTCreationOptField;
    private Text checkMaxColumnField;
    private Text defaultValueCheckMaxColumnField;
    private Text surrogateKeyNameField;
    private Button surKeyNullBtn;
    private Button surKeyCountBtn;
    private Button surKeyUuidBtn;
    private CheckboxTableViewer keyColumnsList;
    private CheckboxTableViewer updateColumnsList;
    private Button invertUpdateColumnsCheck;

    /**
     * The same columns list feeds both check lists, so key and update columns are picked from one
     * set of names.
     */
    public UpsertLoadView(Composite parent, List<String> columns, IBackEnd backEnd, List<String> targetDataSources) {
        super(parent, backEnd,targetDataSources);
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Two columns: the form panel takes the first cell, and the notice below spans both.
        rootPanel.setLayout(new GridLayout(2, false));
        
        //Left panel
        Composite identityPanel = new Composite(rootPanel, 0);
        identityPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        identityPanel.setLayout(new GridLayout(2, false));
        createTableNameControls(identityPanel);
        
        Label label = new Label(identityPanel, 0);
        label.setText("DBMS Table Creation Option");
        label.setToolTipText("Used for Redshift table creation options");
        
        dbmsTCreationOptField = new Text(identityPanel, 2048);
        dbmsTCreationOptField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        dbmsTCreationOptField.addModifyListener(modifyListener);

        label = new Label(identityPanel, 0);
        label.setText("Key columns");
        label.setToolTipText("Columns that identify new and existing rows. KeyColumns will never be updated");
        label.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
        
        keyColumnsList = CheckboxTableViewer.newCheckList(identityPanel, SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // The list shows up to three rows before it needs to scroll: with 10 columns and a 20 px
        // row, the height is 20 * 3 = 60; with 2 columns it is 40; with no columns it is 0.
        gridData.minimumHeight = keyColumnsList.getTable().getItemHeight() * Math.min(columns.size(), 3);
        keyColumnsList.getTable().setLayoutData(gridData);
        keyColumnsList.setContentProvider(new ArrayContentProvider());
        keyColumnsList.addCheckStateListener(checkListener);
        
        label = new Label(identityPanel, 0);
        label.setText("Update columns");
        label.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
        label.setToolTipText("A set of columns that influence what will be updated");
        
        updateColumnsList = CheckboxTableViewer.newCheckList(identityPanel, SWT.BORDER);
        // Uses the same GridData object as the key list, so both lists get the same minimum
        // height.
        updateColumnsList.getTable().setLayoutData(gridData);
        updateColumnsList.setContentProvider(new ArrayContentProvider());
        updateColumnsList.addCheckStateListener(checkListener);

        invertUpdateColumnsCheck = new Button(identityPanel, SWT.CHECK);
        invertUpdateColumnsCheck.setText("Invert update columns");
        invertUpdateColumnsCheck.setToolTipText("'Parameter that decides whether all updateColumns will be updated (unchecked) or all except the updateColumns will be updated (checked)");
        // The invert flag changes how key and update columns are compared in validate, so toggling
        // it must rerun updateModel.
        invertUpdateColumnsCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateModel();
            };
        });
        

        // The input is set only after the check listeners are attached, but setting input ticks
        // nothing, so both lists start empty.
        keyColumnsList.setInput(columns);
        updateColumnsList.setInput(columns);
        
        addGrpCheckMaxField(identityPanel);

        addGrpSurrogateKey(identityPanel);
        
        // Please note
        CLabel serverFileNotice = new CLabel(rootPanel, 0);
        serverFileNotice.setText("Please note that this operation is computationally expensive. Expect longer running times, especially on large data sets.");
        final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        serverFileNotice.setImage(UiTools.getPNGImage("warning"));
        serverFileNotice.setLayoutData(layoutData);
        
        // The listeners only fire on later user changes, so updateModel runs once here, after
        // every widget the model reads has been created.
        updateModel();
    }

    /**
     * Field and default value sit in their own group spanning both columns of the form panel;
     * validate accepts them only as a pair.
     */
    private void addGrpCheckMaxField(Composite parent) {
        Label label;
        Group toolTipGroup = new Group(parent, 0);
        toolTipGroup.setText("Check Max Field");
        toolTipGroup.setLayout(new GridLayout(2, false));
        toolTipGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 2, 1));

        label = new Label(toolTipGroup, 0);
        label.setText("Field or expression");
        label.setToolTipText("Check field or expression in update statement");

        checkMaxColumnField = new Text(toolTipGroup, 2048);
        checkMaxColumnField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        checkMaxColumnField.addModifyListener(modifyListener);

        label = new Label(toolTipGroup, 0);
        label.setText("Value if null");
        label.setToolTipText("Default value if check field or expression variable is null");

        defaultValueCheckMaxColumnField = new Text(toolTipGroup, 2048);
        defaultValueCheckMaxColumnField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        defaultValueCheckMaxColumnField.addModifyListener(modifyListener);

        
    }
    
    /**
     * The check box gates the two radios and the name field, which all start disabled, and
     * validate reads the key type and name only while the box is ticked.
     */
    private void addGrpSurrogateKey(Composite parent) {
        Label label;
        Group grp = new Group(parent, 0);
        grp.setText("Surrogate Key");
        grp.setLayout(new GridLayout(2, false));
        grp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 2, 1));

        label = new Label(grp, 0);
        label.setText("Type");
        label.setToolTipText("How to calculate the surrogate key: can have values COUNTER (column type long) or UUID (column type string). NULL (Default) is not generate the surrogate key");
        
        Composite composite = new Composite(grp, 0);
        composite.setLayout(new GridLayout(3, true));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        surKeyNullBtn = new Button(composite, SWT.CHECK);
        surKeyNullBtn.setText("Enable Surrogate Key");
        surKeyNullBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        surKeyNullBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Radios and the name field follow the check box. Unticking it keeps
                // selectedSurKeyType, but validate then ignores it.
                surKeyCountBtn.setEnabled(surKeyNullBtn.getSelection());
                surKeyUuidBtn.setEnabled(surKeyNullBtn.getSelection());
                surrogateKeyNameField.setEnabled(surKeyNullBtn.getSelection());
                updateModel();
            };
        });
        surKeyNullBtn.setSelection(false);

        
        surKeyCountBtn = new Button(composite, SWT.RADIO);
        surKeyCountBtn.setText("COUNTER");
        surKeyCountBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        surKeyCountBtn.addSelectionListener(selectionListener);
        surKeyCountBtn.setEnabled(false);
        
        surKeyUuidBtn = new Button(composite, SWT.RADIO);
        surKeyUuidBtn.setText("UUID");
        surKeyUuidBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        surKeyUuidBtn.addSelectionListener(selectionListener);
        surKeyUuidBtn.setEnabled(false);
        
        label = new Label(grp, 0);
        label.setText("Column Name");
        label.setToolTipText("If surrogateKeyType is not null, an additional column with surrogate key will be added to the target table. Type of the column depends on the  surrogateKeyType");
        
        surrogateKeyNameField = new Text(grp, 2048);
        surrogateKeyNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        surrogateKeyNameField.addModifyListener(modifyListener);
        surrogateKeyNameField.setEnabled(false);
    }

    /**
     * Any call throws UnsupportedOperationException, so this view only creates new upsert loads
     * and never edits one.
     */
    public void initializeValues(UpsertLoad model) {
        throw new UnsupportedOperationException("Upsert update is not editable, because stored procedure doesn't create a job");
    }

    @Override
    public UpsertLoad getReplicationModel() {
        return replicationModel;
    }

    /**
     * Checks run in a fixed order and the first failure returns early, so only one error is shown
     * at a time.
     */
    @Override
    protected void validate() {
        replicationModel = null;

        if (selectedDs == null || selectedDs.isEmpty()) {
            setError("Please select a datasource");
            return;
        }

        // The raw table name is checked for emptiness before it is qualified; once qualified it
        // would never be empty.
        String dwhTable = newTableNameText.getText();
        if (dwhTable.isEmpty()) {
            setError("Target table name not defined");
            return;
        }

        // The name is qualified with the datasource before the pattern test: datasource "dwh" and
        // table "orders" give "dwh.orders".
        dwhTable = newTableNameText.getText().isEmpty() ? "" :  selectedDs
                + "." + newTableNameText.getText();
        if (!IAppConstants.Constraints.TABLE_NAME_PATTERN.matcher(dwhTable).matches()) {
            setError("Illegal table name. It may contain only Latin letters, digits and underscore.");
            return;
        }

        // Checked elements come from the column-name list given as input, so each one can be cast
        // to String.
        List<String> keyColumns = new ArrayList<String>();
        for (Object colName : keyColumnsList.getCheckedElements()) {
            keyColumns.add((String) colName);
        }
        if (keyColumns.isEmpty()) {
            setError("At least one key column should be checked");
            return;
        }
        
        if (updateColumnsList.getCheckedElements().length==0) {
            setError("At least one update column must be selected");
            return;
        }
        
        List<String> checkColumns = new ArrayList<String>();
        for (Object colName : updateColumnsList.getCheckedElements()) {
            checkColumns.add((String) colName);
        }
        
        // Without invert, key and update columns must not share a name: keys [id], updates [name,
        // price] keep nothing and pass. With invert, every key must be among the update columns:
        // keys [id], updates [name] leave [id] and fail, while updates [id, name] pass.
        ArrayList<String> colsIntersect = new ArrayList<String>(keyColumns);
        if (!invertUpdateColumnsCheck.getSelection())
            colsIntersect.retainAll(checkColumns);
        else
            colsIntersect.removeAll(checkColumns);
        if (!colsIntersect.isEmpty()) {
            setError("The sets of key column and check columns shouldn't overlap");
            return;
        }
        
        // Clears the error from an earlier run, since the remaining checks set a new one only if
        // they fail.
        setError(null);
        
        String checkMaxField = checkMaxColumnField.getText();
        String defaultValueIfNull = defaultValueCheckMaxColumnField.getText();
        
        // The check-max field and its default must both be filled or both left empty; either one
        // alone is rejected.
        if (checkMaxField.length() != 0 && defaultValueIfNull.length() == 0) {
            setError("\"Value if null\" cannot be null for the specified \"Field or expression\"");
            return;
        }
        
        if (defaultValueIfNull.length() != 0 && checkMaxField.length() == 0) {
            setError("\"Field or expression\" cannot be null for the specified \"Value if null\"");
            return;
        }
        
        // At this point both are empty or both are filled, so empty means both are sent as null
        // rather than as empty strings.
        if (checkMaxField.length() == 0) {
            checkMaxField = null;
            if (defaultValueIfNull.length() == 0) {
                defaultValueIfNull = null;
            }
        }

        // An empty creation-options field is also passed on as null.
        String dbmsTableCreationOptions = dbmsTCreationOptField.getText();
        if (dbmsTableCreationOptions.length() == 0) {
            dbmsTableCreationOptions = null;
        }

        // Both stay null when the surrogate key is disabled, whatever the radios or name field
        // hold.
        String surrogateKeyName = null;
        String surrogateKeyType = null;
        
        if(surKeyNullBtn.getSelection()){
            surrogateKeyType = selectedSurKeyType;
            surrogateKeyName = surrogateKeyNameField.getText();
            // The same message covers a missing name and a type still at "NULL" because no radio
            // was clicked.
            if (surrogateKeyName.length() == 0 || surrogateKeyType.equals("NULL")) {
                setError("For surrogate key please type a valid key name");
                return;
            }
        }
        
        // Built only when every check above has passed; the invert flag is read again here, so it
        // matches the flag used in the overlap check.
        replicationModel = new UpsertLoad(
                dwhTable,
                keyColumns,
                checkColumns,
                invertUpdateColumnsCheck.getSelection(),
                surrogateKeyType,
                surrogateKeyName,
                dbmsTableCreationOptions,
                checkMaxField,
                defaultValueIfNull);
    }

    @Override
    public String getDisplayName() {
        return "Upsert update";
    }

    @Override
    public Composite getComposite() {
        return rootPanel;
    }

}
