/*
 * Builds the form for an incremental load. The row check and an optional identity can each be
 * given either as a column picked from a combo or as a free expression, and two checkboxes set the
 * delete-overlapping and native-statistics flags. Widget listeners call updateModel, which enables
 * only the controls of the chosen options and then runs validate. validate either builds a new
 * IncrementalLoad or leaves it null, and publishes the error message as an "error" property
 * change. initializeValues loads a saved IncrementalLoad back into the controls. It chooses field
 * mode when the unescaped expression matches a column name and expression mode otherwise.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class IncrementalView extends DomainBean implements ReplicationView {
    /**
     * Property name of the change events that setError fires; the events carry the old and new
     * message.
     */
    private static final String ERROR_PROPERTY = "error"; //$NON-NLS-1$

    private Button deleteOldBtn;

    private Composite rootPanel;

    private Button enableIdentityBtn;

    private String error;

    private Text idExpressionText;

    private Combo idFieldCombo;
    /**
     * Null whenever the current inputs are invalid, because validate clears it before checking
     * anything.
     */
    private IncrementalLoad replicationModel;

    private Text rowCheckExpressionText;

    private Combo rowCheckFieldCombo;

    private Button selectIdExpressionBtn;

    private Button selectIdFieldBtn;
    private Button selectRowCheckExpressionBtn;

    private Button selectRowCheckFieldBtn;
    private CLabel idExpressionNotice;

    /**
     * The same list supplies the items of both combos and is what columnIndex searches. Because of
     * that, a list index can be passed straight to Combo.select.
     */
    protected List<String> columnNames;
    /**
     * Shared by the radio buttons and checkboxes, so any click recomputes enabled states and the
     * model.
     */
    protected SelectionAdapter selectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            updateModel();
        }
    };

    /**
     * Shared by both combos and both expression texts, so every edit revalidates.
     */
    protected ModifyListener modifyListener = new ModifyListener() {
        @Override
        public void modifyText(final ModifyEvent e) {
            updateModel();
        }
    };
    private Button gatherNativeStatsBtn;

    public IncrementalView(final Composite parent, final List<String> availableColumns) {
        columnNames = availableColumns;

        rootPanel = new Composite(parent, SWT.NONE);
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1, true));


        Composite checkExprPanel;
        checkExprPanel = new Composite(rootPanel, SWT.NONE);
        checkExprPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        checkExprPanel.setLayout(new GridLayout(2, false));
        createNewRowCheckControls(checkExprPanel);

        final Composite identityPanel = new Composite(rootPanel, SWT.NONE);
        identityPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        identityPanel.setLayout(new GridLayout(2, false));
        createRowIdentityControls(identityPanel);

        // Field mode is the default for the row check. It must be set before updateModel reads it.
        selectRowCheckFieldBtn.setSelection(true);
        selectRowCheckExpressionBtn.setSelection(false);

        deleteOldBtn.setSelection(true);

        new Label(checkExprPanel, SWT.NONE); // spacer

        // Runs last because it reads every widget, including those created by both helper methods.
        updateModel();

    }

    /**
     * Only sets widget states. Which radio wins depends on columnIndex, so the stored expression
     * is matched against column names after JDBCUtils.unescape.
     */
    public void initializeValues(final IncrementalLoad model) {
        deleteOldBtn.setSelection(model.deleteOldData);

        gatherNativeStatsBtn.setSelection(model.gatherNativeStats);

        final String newRowCheckExp = model.rowCheckExpression;

        final int rowCheckColumnIndex = columnIndex(newRowCheckExp);
        if (rowCheckColumnIndex >= 0) {
            selectRowCheckFieldBtn.setSelection(true);
            selectRowCheckExpressionBtn.setSelection(false);
            rowCheckFieldCombo.select(rowCheckColumnIndex);
        } else {
            // A null row check expression is shown as empty text in expression mode.
            rowCheckExpressionText.setText(newRowCheckExp == null ? "" : newRowCheckExp); //$NON-NLS-1$
            selectRowCheckExpressionBtn.setSelection(true);
            selectRowCheckFieldBtn.setSelection(false);
        }

        final String identityExpression = model.identityExpression;

        // A null identity means the identity checkbox was off, because validate stores null in
        // exactly that case.
        if (identityExpression != null) {
            final int identityColumnIndex = columnIndex(identityExpression);
            enableIdentityBtn.setSelection(true);
            if (identityColumnIndex >= 0) {
                selectIdFieldBtn.setSelection(true);
                selectIdExpressionBtn.setSelection(false);
                idFieldCombo.select(identityColumnIndex);
            } else {
                selectIdFieldBtn.setSelection(false);
                selectIdExpressionBtn.setSelection(true);
                idExpressionText.setText(identityExpression);
            }
        } else {
            enableIdentityBtn.setSelection(false);
        }

    }

    /**
     * Returns -1 when no column matches; callers treat that as expression mode.
     */
    private int columnIndex(final String columnName) {
        return columnNames.indexOf(JDBCUtils.unescape(columnName));
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public IncrementalLoad getReplicationModel() {
        return replicationModel;
    }

    /**
     * Lays widgets out in the parent's two-column grid in creation order: each radio button is
     * followed by its input.
     */
    private void createNewRowCheckControls(final Composite parent) {

        selectRowCheckFieldBtn = new Button(parent, SWT.RADIO);
        selectRowCheckFieldBtn.setText("Row check field"); //$NON-NLS-1$
        selectRowCheckFieldBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        selectRowCheckFieldBtn.addSelectionListener(selectionListener);

        rowCheckFieldCombo = new Combo(parent, SWT.READ_ONLY);
        rowCheckFieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        rowCheckFieldCombo.setItems(columnNames.toArray(new String[columnNames.size()]));
        rowCheckFieldCombo.addModifyListener(modifyListener);


        selectRowCheckExpressionBtn = new Button(parent, SWT.RADIO);
        selectRowCheckExpressionBtn.setText("Row check expression"); //$NON-NLS-1$
        selectRowCheckExpressionBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

        rowCheckExpressionText = new Text(parent, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        // Spans three rows in the second column, so the two checkboxes created next stack in the
        // first column beside it. The height hint sizes it to three text lines.
        final GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 3);
        layoutData.heightHint = 3 * rowCheckExpressionText.getLineHeight();
        rowCheckExpressionText.setLayoutData(layoutData);
        rowCheckExpressionText.addModifyListener(modifyListener);


        deleteOldBtn = new Button(parent, SWT.CHECK);
        deleteOldBtn.setText("Delete overlapping rows"); //$NON-NLS-1$
        deleteOldBtn.setSelection(true);
        deleteOldBtn.addSelectionListener(selectionListener);

        deleteOldBtn.setToolTipText("If checked, the incremental job will delete and re-insert all the rows in the materialized table that match the value of Row check expression. Else, only adds new rows."); //$NON-NLS-1$

        gatherNativeStatsBtn = new Button(parent, SWT.CHECK);
        gatherNativeStatsBtn.setText("Gather native statistics after replication"); //$NON-NLS-1$
        gatherNativeStatsBtn.setSelection(false);
        gatherNativeStatsBtn.addSelectionListener(selectionListener);

    }

    private void createRowIdentityControls(final Composite parent) {
        enableIdentityBtn = new Button(parent, SWT.CHECK | SWT.WRAP | SWT.MULTI);
        enableIdentityBtn.setText("Use identity field or identity expression to determine whether existing data should be corrected in\n the Analytical Storage"); //$NON-NLS-1$
        // Spans both columns so the long checkbox label gets the full width.
        GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1);
        enableIdentityBtn.setLayoutData(gridData);
        // Set after setLayoutData, but it still applies because the layout holds this same
        // GridData object.
        gridData.heightHint = 40;
        enableIdentityBtn.addSelectionListener(selectionListener);

        selectIdFieldBtn = new Button(parent, SWT.RADIO);
        selectIdFieldBtn.setText("Identity field"); //$NON-NLS-1$
        selectIdFieldBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        selectIdFieldBtn.addSelectionListener(selectionListener);
        selectIdFieldBtn.setSelection(true);

        idFieldCombo = new Combo(parent, SWT.READ_ONLY);
        idFieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        idFieldCombo.setItems(columnNames.toArray(new String[columnNames.size()]));
        idFieldCombo.addModifyListener(modifyListener);


        selectIdExpressionBtn = new Button(parent, SWT.RADIO);
        selectIdExpressionBtn.setText("Identity expression"); //$NON-NLS-1$
        selectIdExpressionBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

        idExpressionText = new Text(parent, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        final GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 3);
        layoutData.heightHint = 3 * idExpressionText.getLineHeight();
        idExpressionText.setLayoutData(layoutData);
        idExpressionText.addModifyListener(modifyListener);

        // Parented on rootPanel, not the identity panel, so it sits below that panel in the
        // single-column root layout. updateModel shows or hides it.
        idExpressionNotice = new CLabel(rootPanel, SWT.NONE);
        idExpressionNotice.setText("All field names should be wrapped in double quotes."); //$NON-NLS-1$
        idExpressionNotice.setImage(UiTools.getPNGImage("warning")); //$NON-NLS-1$
    }

    /**
     * A null value means the inputs are valid. Listeners get both the old and the new message.
     */
    private void setError(final String newValue) {
        final String oldValue = error;
        error = newValue;
        firePropertyChange(new PropertyChangeEvent(this, ERROR_PROPERTY, oldValue, newValue));
    }

    /**
     * Escapes only column names picked from a combo; typed expressions are used as entered.
     * Example: field mode with ORDER_DATE chosen, identity on in expression mode with empty text.
     * This gives only "Identity field / expression can`t be empty." and the model stays null. If
     * the row check were empty too, both messages would be joined into one.
     */
    private void validate() {

        replicationModel = null;

        String rowCheckExpression;
        if (selectRowCheckFieldBtn.getSelection()) { // selected row check radio button
            // Empty combo text is passed through as "", so escape is only applied to a chosen
            // name.
            rowCheckExpression = rowCheckFieldCombo.getText().isEmpty() ? "" : JDBCUtils.escape(rowCheckFieldCombo.getText()); //$NON-NLS-1$
        } else {
            rowCheckExpression = rowCheckExpressionText.getText().isEmpty() ? "" : rowCheckExpressionText.getText(); //$NON-NLS-1$
        }
        String idExpression;
        if (enableIdentityBtn.getSelection()) { // Use identity field or expression
            if (selectIdFieldBtn.getSelection()) { // selected identity field control
                idExpression = idFieldCombo.getText().isEmpty() ? "" : JDBCUtils.escape(idFieldCombo.getText()); //$NON-NLS-1$
            } else {
                idExpression = idExpressionText.getText().isEmpty() ? "" : idExpressionText.getText(); //$NON-NLS-1$
            }
        } else {
            // Null marks "no identity" in the model, unlike "" which means identity is on but not
            // filled in.
            idExpression = null;
        }


        String errorMsg = ""; //$NON-NLS-1$
        if (rowCheckExpression.isEmpty()) {
            errorMsg += "Row check expression / row check field can`t be empty. "; //$NON-NLS-1$
        }
        // idExpression is non-null whenever the checkbox is selected, so the short-circuit keeps
        // isEmpty from running on null.
        if (enableIdentityBtn.getSelection() && idExpression.isEmpty()) { // Use identity field or expression
            errorMsg += "Identity field / expression can`t be empty. "; //$NON-NLS-1$
        }

        if (!errorMsg.isEmpty()) {
            setError(errorMsg);
            return;
        }

        setError(null);
        // The two checkbox flags never affect validity; they are copied as they are.
        replicationModel = new IncrementalLoad(rowCheckExpression, idExpression, deleteOldBtn.getSelection(),
                gatherNativeStatsBtn.getSelection());
    }

    /**
     * The row check combo and text are mutually exclusive, following the field radio. All identity
     * inputs are disabled when the identity checkbox is off. validate then runs so the model
     * always matches the controls.
     */
    protected void updateModel() {
        rowCheckFieldCombo.setEnabled(selectRowCheckFieldBtn.getSelection());
        rowCheckExpressionText.setEnabled(!selectRowCheckFieldBtn.getSelection());

        idFieldCombo.setEnabled(enableIdentityBtn.getSelection() && selectIdFieldBtn.getSelection());
        idExpressionText.setEnabled(enableIdentityBtn.getSelection() && !selectIdFieldBtn.getSelection());
        selectIdFieldBtn.setEnabled(enableIdentityBtn.getSelection());
        selectIdExpressionBtn.setEnabled(enableIdentityBtn.getSelection());
        // Visibility follows only the expression radio, so the notice can show while identity is
        // disabled.
        idExpressionNotice.setVisible(selectIdExpressionBtn.getSelection());

        validate();
    }

    @Override
    public String getDisplayName() {
        return "Incremental"; //$NON-NLS-1$
    }

    @Override
    public Composite getComposite() {
        return rootPanel;
    }

}
