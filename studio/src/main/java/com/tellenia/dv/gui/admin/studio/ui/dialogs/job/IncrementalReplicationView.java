/*
 * Builds the form for an incremental replication job: a read-only criterium combo and an editable
 * id combo, both filled with the source table's column names from the back end's schema service.
 * Changing the criterium rebuilds the id list without that column and keeps a typed id where it
 * can. validate checks the datasource, criterium, id and target table name in turn and reports
 * failures through setError. When every check passes, it creates or updates the
 * IncrementalReplicationLoad returned by getReplicationModel, which stays null until a validation
 * passes.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class IncrementalReplicationView extends AbstractReplicationView implements ReplicationView {

    private static Logger logger = LogManager.getLogger(IncrementalReplicationView.class);

    private IncrementalReplicationLoad incrementalReplicationModel;

    private ComboViewer criteriumListViewer;
    private ComboViewer idListViewer;

    private List<String> columnNames;

    public IncrementalReplicationView(final Composite parent, final IBackEnd backEnd,
            final String sourceTable, final List<String> targetDataSources) {
        super(parent, backEnd, targetDataSources);
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1, true));

        final Composite identityPanel = new Composite(rootPanel, SWT.NONE);
        identityPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        identityPanel.setLayout(new GridLayout(2, false));

        createTableNameControls(identityPanel);

        final String criteriumToolTip = "This column identifies changed rows on the source table, typically a date/timestamp or numerical column.\n"
                + "Only rows where the criterium is larger than the maximum previously replicated criterium value are read from the source and replicated.";

        final Label criteriumLabel = new Label(identityPanel, SWT.NONE);
        criteriumLabel.setText("Criterium");
        criteriumLabel.setToolTipText(criteriumToolTip);

        // Read-only, so the criterium can only be one of the listed columns, and validate only has
        // to check that it is not empty.
        criteriumListViewer = new ComboViewer(identityPanel, SWT.READ_ONLY);
        criteriumListViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        criteriumListViewer.setContentProvider(new ArrayContentProvider());
        criteriumListViewer.getCombo().setToolTipText(criteriumToolTip);
        criteriumListViewer.getCombo().addModifyListener(modifyListener);
        // Each criterium change rebuilds the id list, so the criterium column is never offered as
        // the id.
        criteriumListViewer.getCombo().addModifyListener(e -> {
            initIdListViewer();
        });

        final String idToolTip = "If a column is selected, rows are first retrieved from the source based on the criterium.\n"
                + "Before insertion into the target table, all overlapping rows based on the Id are deleted from the target table.";

        final Label idLabel = new Label(identityPanel, SWT.NONE);
        idLabel.setText("Id");
        idLabel.setToolTipText(idToolTip);

        // DROP_DOWN makes the id editable, so a typed value may name no real column. validate
        // rejects that case by checking it against columnNames.
        idListViewer = new ComboViewer(identityPanel, SWT.DROP_DOWN);
        idListViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        idListViewer.setContentProvider(new ArrayContentProvider());
        idListViewer.getCombo().setToolTipText(idToolTip);
        idListViewer.getCombo().addModifyListener(modifyListener);

        // Must run after both viewers exist, because initIdListViewer reads the text of both
        // combos.
        initColumnListViewers(backEnd, sourceTable);

        updateModel();
    }

    private void initColumnListViewers(final IBackEnd backEnd, final String sourceTable) {
        try {
            // On BackEndException, columnNames stays null and both combos stay empty. The failure
            // is only logged and not shown in the form.
            columnNames = backEnd.getSchemaService().getTableColumnNames(sourceTable, false, false);
            criteriumListViewer.setInput(columnNames);

            initIdListViewer();
        } catch (BackEndException e) {
            logger.error("Exception happened while getting column names", e);
        }
    }

    /**
     * Works on a copy of columnNames, so removing the criterium does not change the list the
     * criterium viewer shows. Example: columns [A, B, C], criterium B and typed id C give id items
     * [A, C], and C is put back. Had the id been B, it would not be put back. Returns early when
     * the table has no columns.
     */
    private void initIdListViewer() {
        final List<String> idColumnNames = new ArrayList<>(columnNames);
        if (idColumnNames.isEmpty()) {
            return;
        }
        // Read before setInput replaces the items, so the user's id can be restored afterwards.
        final String currentId = idListViewer.getCombo().getText().isEmpty() ? null : idListViewer.getCombo().getText();
        final String criterium = criteriumListViewer.getCombo().getText();
        idColumnNames.removeIf(colName -> colName.equals(criterium));
        idListViewer.setInput(idColumnNames);
        if (currentId != null && !currentId.equals(criterium)) {
            idListViewer.getCombo().setText(currentId);
        }
    }

    @Override
    public IncrementalReplicationLoad getReplicationModel() {
        return incrementalReplicationModel;
    }

    @Override
    protected void validate() {
        // Most checks return at their first failure, so only one message is shown at a time.
        if (selectedDs == null || selectedDs.isEmpty()) {
            setError("Please select a datasource");
            return;
        }

        if (criteriumListViewer.getCombo().getText().isEmpty()) {
            setError("Criterium can`t be empty");
            return;
        }

        // Empty text means no id column and is stored as null in the model.
        final String id = idListViewer.getCombo().getText().isEmpty() ? null : idListViewer.getCombo().getText();
        if (id != null && !columnNames.contains(id)) {
            setError(String.format("The selected table doesn`t contain \"%s\" column", id));
            return;
        }

        // Qualifies the name with the datasource: datasource dwh and name orders give dwh.orders,
        // and this whole string is matched against TABLE_NAME_PATTERN. An empty name yields "",
        // which still reaches the pattern test before the empty-name message is reported.
        final String tableName = newTableNameText.getText().isEmpty() ? "" : selectedDs + "." + newTableNameText.getText();
        String errorMsg = "";
        if (tableName.isEmpty()) {
            errorMsg += "Table name can`t be empty. ";
        }
        if (!IAppConstants.Constraints.TABLE_NAME_PATTERN.matcher(tableName).matches()) {
            setError("Illegal table name. It may contain only Latin letters, digits and underscore.");
            return;
        }

        if (!errorMsg.isEmpty()) {
            setError(errorMsg);
            return;
        }
        setError(null);

        // instanceof is false only while the field is null. The first successful validation
        // therefore creates the model, and later ones update that instance in place. A failed
        // validation returns earlier and leaves the last valid values in it.
        if (incrementalReplicationModel instanceof IncrementalReplicationLoad) {
            incrementalReplicationModel.setTargetTable(tableName);
            incrementalReplicationModel.setCriterium(criteriumListViewer.getCombo().getText());
            incrementalReplicationModel.setId(id);
        } else {
            incrementalReplicationModel = new IncrementalReplicationLoad(tableName, criteriumListViewer.getCombo().getText(), id);
        }
    }

    @Override
    public String getDisplayName() {
        return "Incremental";
    }

    @Override
    public Composite getComposite() {
        return rootPanel;
    }

}
