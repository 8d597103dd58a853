/*
 * Builds the "Batch" replication page. The page takes a target table name and an optional identity
 * that decides whether existing data should be corrected. The identity is either a column picked
 * from a list or a free-text expression. Every selection or edit runs updateModel, which enables
 * the matching controls and calls validate. validate either builds a fresh BatchLoad or leaves the
 * model null and reports an error. initializeValues pushes a saved BatchLoad back into the
 * controls and unescapes names so they can be matched against the table and column lists.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class BatchView extends AbstractReplicationView implements
		ReplicationView {

	private BatchLoad batchModel;
	// view controls
	private Combo matTableNameCombo;
	private Button selectIdExpressionBtn;
	private Combo idFieldCombo;
	private Button selectIdFieldBtn;
	private Button enableIdentityBtn;
	private Text idExpressionText;
	private Button selectNewTableNameBtn;
	private Button selectMatTableNameBtn;
	private CLabel idExpressionNotice;
	// initializing values
	protected List<String> tableNames;
	/**
	 * Shared by the identity checkbox and the identity-field radio, so any change of identity mode
	 * re-enables the controls and revalidates.
	 */
	protected SelectionAdapter selectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			updateModel();
		}
	};
	/**
	 * Fills the identity-field combo; initializeValues selects by position in this list, so the
	 * combo items must keep the same order.
	 */
	private List<String> columnNames;

	public BatchView(Composite parent, List<String> tableNames,
			List<String> columnNames, IBackEnd backEnd,
			List<String> targetDataSources) {
		super(parent, backEnd, targetDataSources);
		this.tableNames = tableNames;
		this.columnNames = columnNames;
		// layout
		rootPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1, true));
		// name and identity
		Composite identityPanel = new Composite(rootPanel, SWT.NONE);
		identityPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		identityPanel.setLayout(new GridLayout(2, false));
		createTableNameControls(identityPanel);
		createRowIdentityControls(identityPanel);
		// Runs last because it reads every identity control; it sets the initial enabled state and
		// produces the first validation result.
		updateModel();
	}

	/**
	 * Restores a saved job into the controls. Names are unescaped before lookup, so an escaped
	 * stored name still finds its plain list entry. A table name not found in tableNames goes into
	 * the new-name text instead, and a null name becomes empty text. A null identity leaves the
	 * feature off. An identity matching a column, for example the third column, selects field mode
	 * at index 2. Any other identity is shown as a raw expression.
	 */
	public void initializeValues(BatchLoad model) {
		String tableName = model.tableName;
		// table name
		int tableNameIndex = tableNames.indexOf(JDBCUtils
				.unescape(tableName));
		if (tableNameIndex >= 0) {
			selectMatTableNameBtn.setSelection(true);
			selectNewTableNameBtn.setSelection(false);
			matTableNameCombo.select(tableNameIndex);
		} else {
			newTableNameText.setText(tableName == null ? "" : tableName);
			selectNewTableNameBtn.setSelection(true);
			selectMatTableNameBtn.setSelection(false);
		}
		// ident expressions
		String identityExpression = model.identityExpression;
		if (identityExpression != null) {
			int identityColumnIndex = columnNames.indexOf(JDBCUtils
					.unescape(identityExpression));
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

	@Override
	public BatchLoad getReplicationModel() {
		return batchModel;
	}

	private void createRowIdentityControls(Composite parent) {
		enableIdentityBtn = new Button(parent, SWT.CHECK | SWT.WRAP | SWT.MULTI);
		enableIdentityBtn
				.setText("Use identity field or identity expression to determine whether existing data should be corrected in\n the Analytical Storage");
		// Spans both grid columns so the radio and control pairs below line up under it; the
		// height hint leaves room for the wrapped two-line text.
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1);
		enableIdentityBtn.setLayoutData(gridData);
		gridData.heightHint = 40;
		enableIdentityBtn.addSelectionListener(selectionListener);
		// identity field name
		selectIdFieldBtn = new Button(parent, SWT.RADIO);
		selectIdFieldBtn.setText("Identity field");
		selectIdFieldBtn.addSelectionListener(selectionListener);
		// Field mode is the default, so enabling identity on a fresh page shows the combo rather
		// than the expression box.
		selectIdFieldBtn.setSelection(true);
		selectIdFieldBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
				false, false, 1, 1));
		idFieldCombo = new Combo(parent, SWT.READ_ONLY);
		idFieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false, 1, 1));
		idFieldCombo.setItems(columnNames
				.toArray(new String[columnNames.size()]));
		idFieldCombo.addModifyListener(modifyListener);
		// expression
		selectIdExpressionBtn = new Button(parent, SWT.RADIO);
		selectIdExpressionBtn.setText("Identity expression");
		selectIdExpressionBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
				false, false, 1, 1));
		idExpressionText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
				| SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 3);
		// Sized to three text lines, matching its three-row vertical span.
		layoutData.heightHint = 3 * idExpressionText.getLineHeight();
		idExpressionText.setLayoutData(layoutData);
		idExpressionText.addModifyListener(modifyListener);
		
		// Parented to rootPanel rather than the two-column panel, so the notice sits below the
		// whole identity block.
		idExpressionNotice = new CLabel(rootPanel, SWT.NONE);
		idExpressionNotice.setText("All field names should be wrapped in double quotes.");
		idExpressionNotice.setImage(UiTools.getPNGImage("warning"));
	}

	@Override
	protected void validate() {
		// Cleared first so getReplicationModel returns null whenever this pass ends in an error.
		batchModel = null;
		if (selectedDs == null || selectedDs.isEmpty()) {
			setError("Please select a datasource");
			return;
		}
		// Qualified with the chosen datasource: datasource "ds1" and text "orders" give
		// "ds1.orders", while empty text stays empty.
		String tableName = newTableNameText.getText().isEmpty() ? ""
				: selectedDs + "." + newTableNameText.getText();
		String idExpression;
		if (enableIdentityBtn.getSelection()) {
			if (selectIdFieldBtn.getSelection()) {
				// Column names are escaped before storing, the reverse of the unescape in
				// initializeValues; expressions are kept exactly as typed.
				idExpression = idFieldCombo.getText().isEmpty()? "" : JDBCUtils.escape(idFieldCombo.getText());
			} else  {
				idExpression = idExpressionText.getText().isEmpty() ? ""
						: idExpressionText.getText();
			}
		} else {
			// Null rather than empty marks identity as off, which is what initializeValues tests
			// for when restoring.
			idExpression = null;
		}
		String errorMsg = "";
		if (tableName.isEmpty()) {
			errorMsg += "Table name can`t be empty. ";
		}
		// A bad name returns at once with only this message, dropping anything already gathered in
		// errorMsg.
		if (!IAppConstants.Constraints.TABLE_NAME_PATTERN.matcher(tableName).matches()) {
			setError("Illegal table name. It may contain only Latin letters, digits and underscore.");
			return;
		}
		// idExpression cannot be null here because the checkbox is selected, so isEmpty is safe to
		// call.
		if (enableIdentityBtn.getSelection() && idExpression.isEmpty()) {
			errorMsg += "Identity field / expression can`t be empty. ";
		}
		if (!errorMsg.isEmpty()) {
			setError(errorMsg);
			return;
		}
		setError(null);
		// Reached only with no error, so a BatchLoad exists exactly when the page passed every
		// check.
		batchModel = new BatchLoad(tableName, idExpression);
	}

	/**
	 * The combo is usable only with identity on and field mode chosen, and the text only with
	 * identity on and expression mode. The notice follows the expression radio even while identity
	 * is off. The method ends by revalidating, so each listener that calls it also refreshes the
	 * model and error.
	 */
	@Override
	protected void updateModel() {
		// buttons
		idFieldCombo.setEnabled(enableIdentityBtn.getSelection()
				&& selectIdFieldBtn.getSelection());
		idExpressionText.setEnabled(enableIdentityBtn.getSelection()
				&& !selectIdFieldBtn.getSelection());
		selectIdFieldBtn.setEnabled(enableIdentityBtn.getSelection());
		selectIdExpressionBtn.setEnabled(enableIdentityBtn.getSelection());

		idExpressionNotice.setVisible(selectIdExpressionBtn.getSelection());
		validate();
	}

	@Override
	public String getDisplayName() {
		return "Batch";
	}

	@Override
	public Composite getComposite() {
		return rootPanel;
	}
}
