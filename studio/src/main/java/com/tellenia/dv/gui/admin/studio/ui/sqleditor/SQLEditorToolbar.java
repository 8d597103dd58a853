/*
 * Builds the SQL editor's row of toolbar buttons plus the line-wrap and row-limit controls
 * directly inside the given parent composite, in the order they appear. Each button only forwards
 * its click to the editor part, the view or the wizards helper. The query buttons start disabled;
 * the editor enables them through setQueryControlsEnabled and swaps stop and schedule availability
 * with setStopButtonVisible. The row limit is loaded from the plugin's instance preferences and
 * sent to the part on each change.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

public class SQLEditorToolbar {

	private Button checkButton, formatButton, findAndReplaceButton, runQuery, runSelectedQuery, stopQuery;
	private Button googleAnalyticsQueryBuilder, wrapButton, xmlImport, jsonImport, csvExport, csvImport, explainQuery,
			showDataLineage, scheduleQuery, advancedQuerySearch;
	private Spinner maxLimitSpinner;
	private SQLEditorPart part;
	/**
	 * The parent passed in; buttons are added to it directly, so its layout decides their
	 * arrangement.
	 */
	private Composite queryPanel;
	private SQLEditorPartView view;

	public SQLEditorToolbar(Composite parent, SQLEditorPart sqlEditorPart, final SQLEditorWizards wizardsHelper,
			SQLEditorPartView sqlView) {
		this.queryPanel = parent;
		part = sqlEditorPart;
		this.view = sqlView;

		runQuery = new Button(queryPanel, SWT.NONE);
		runQuery.setImage(UiTools.getPNGImage("runquery")); //$NON-NLS-1$
		runQuery.setToolTipText("Run script"); //$NON-NLS-1$
		// Disabled until setQueryControlsEnabled(true) is called.
		runQuery.setEnabled(false);
		runQuery.setLayoutData(new GridData());
		runQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs the whole script, while the next button runs only the current statement or
				// the selection.
				part.runQuery();
			}
		});

		runSelectedQuery = new Button(queryPanel, SWT.NONE);
		runSelectedQuery.setImage(UiTools.getPNGImage("runselectedquery")); //$NON-NLS-1$
		runSelectedQuery.setToolTipText("Run current query or selected text (Ctrl+Enter)"); //$NON-NLS-1$
		runSelectedQuery.setEnabled(false);
		runSelectedQuery.setLayoutData(new GridData());
		runSelectedQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				part.runCurrentQueryOrSelectedText();
			}
		});

		stopQuery = new Button(queryPanel, SWT.NONE);
		GridData gd_stopQuery = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		stopQuery.setToolTipText("Stop the execution of the query."); //$NON-NLS-1$
		stopQuery.setImage(UiTools.getPNGImage("stop")); //$NON-NLS-1$
		stopQuery.setLayoutData(gd_stopQuery);
		// Enabled only through setStopButtonVisible, which the editor toggles around a running
		// query.
		stopQuery.setEnabled(false);
		stopQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				part.cancelBackgroundExecution();
			}
		});

		// Left enabled from the start, unlike the run, explain and lineage buttons.
		formatButton = new Button(queryPanel, SWT.NONE);
		formatButton.setImage(UiTools.getPNGImage("sql-format-alt2")); //$NON-NLS-1$
		formatButton.setToolTipText("Format SQL"); //$NON-NLS-1$
		formatButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				part.formatText();
			}
		});

		// EXPLAIN QUERY BUTTON
		explainQuery = new Button(queryPanel, SWT.NONE);
		explainQuery.setImage(UiTools.getPNGImage("explain")); //$NON-NLS-1$
		explainQuery.setToolTipText("Show query plan"); //$NON-NLS-1$
		explainQuery.setEnabled(false);
		explainQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This button and the lineage button call the same method; false asks for the
				// query plan, true for the data lineage.
				part.showExplainedQuery(false);
			}
		});

		// SHOW DATA LINEAGE BUTTON
		showDataLineage = new Button(queryPanel, SWT.NONE);
		showDataLineage.setImage(UiTools.getPNGImage("datalineage-toolbar")); //$NON-NLS-1$
		showDataLineage.setToolTipText("Show data lineage"); //$NON-NLS-1$
		showDataLineage.setEnabled(false);
		showDataLineage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				part.showExplainedQuery(true);
			}
		});

		// schedule a job button
		scheduleQuery = new Button(queryPanel, SWT.NONE);
		scheduleQuery.setImage(UiTools.getPNGImage("jobs-16")); //$NON-NLS-1$
		scheduleQuery.setToolTipText("Schedule a script"); //$NON-NLS-1$
		scheduleQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The schedule wizard opens only when the editor holds text; otherwise a dialog
				// explains what to do.
				if (view.hasText()) {
					wizardsHelper.scheduleQuery(view.getFullScriptOrSelectedText());
				} else {
					MessageDialog.openInformation(queryPanel.getShell(), "The query is empty",//$NON-NLS-1$
							"Please type the query in SQL editor and then schedule it with the button."); //$NON-NLS-1$
				}
			}
		});

		// ANALYTICS QUERY BUILDER BUTTON
		googleAnalyticsQueryBuilder = new Button(queryPanel, SWT.NONE);
		googleAnalyticsQueryBuilder.setImage(UiTools.getPNGImage("ganalytics-16")); //$NON-NLS-1$
		googleAnalyticsQueryBuilder.setToolTipText("Open Google Analytics query builder"); //$NON-NLS-1$
		googleAnalyticsQueryBuilder.setEnabled(true);
		googleAnalyticsQueryBuilder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The wizard buttons below are enabled from creation and do not depend on a query
				// being possible.
				wizardsHelper.createGoogleAnalyticsQuery();
			}
		});

		// CSV TRANSFORMATION BUILDER BUTTON
		csvImport = new Button(queryPanel, SWT.NONE);
		csvImport.setImage(UiTools.getPNGImage("csv-16")); //$NON-NLS-1$
		csvImport.setToolTipText("Open CSV query builder"); //$NON-NLS-1$
		csvImport.setEnabled(true);
		csvImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				wizardsHelper.openCSVbuilder();
			}
		});

		// XML TRANSFORMATION BUILDER BUTTON
		xmlImport = new Button(queryPanel, SWT.NONE);
		xmlImport.setImage(UiTools.getPNGImage("xml-16")); //$NON-NLS-1$
		xmlImport.setToolTipText("Open XML/JSON query builder"); //$NON-NLS-1$
		xmlImport.setEnabled(true);
		xmlImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The XML and JSON buttons open the same wizard and differ only in the flag
				// passed.
				wizardsHelper.openXmlJsonWizard(true);
			}
		});

		// JSON TRANSFORMATION BUILDER BUTTON
		jsonImport = new Button(queryPanel, SWT.NONE);
		jsonImport.setImage(UiTools.getPNGImage("json-16")); //$NON-NLS-1$
		jsonImport.setToolTipText("Open JSON/XML query builder"); //$NON-NLS-1$
		jsonImport.setEnabled(true);
		jsonImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				wizardsHelper.openXmlJsonWizard(false);
			}
		});

		// ADVANCED QUERY SEARCH BUTTON
		advancedQuerySearch = new Button(queryPanel, SWT.NONE);
		advancedQuerySearch.setImage(UiTools.getPNGImage("queryhistory-16")); //$NON-NLS-1$
		advancedQuerySearch.setToolTipText("Open query history"); //$NON-NLS-1$
		advancedQuerySearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The part's query history is read at click time and handed to the dialog.
				wizardsHelper.openHistoryDialog(part.getQueryHistory());
			}
		});

		// EXPORT CSV BUTTON
		csvExport = new Button(queryPanel, SWT.NONE);
		csvExport.setImage(UiTools.getPNGImage("export-16")); //$NON-NLS-1$
		csvExport.setToolTipText("Export to CSV file"); //$NON-NLS-1$
		csvExport.setEnabled(true);
		csvExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The export is built from the part's current query at click time.
				wizardsHelper.exportAsCsv(part.getCurrentQuery());
			}
		});

		// FIND AND REPLACE BUTTON
		findAndReplaceButton = new Button(queryPanel, SWT.TOGGLE);
		findAndReplaceButton.setImage(UiTools.getPNGImage("search")); //$NON-NLS-1$
		findAndReplaceButton.setToolTipText("Show the find and replace panel"); //$NON-NLS-1$
		findAndReplaceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				view.showFindAndReplacePanel(findAndReplaceButton.getSelection());
			}
		});

		// PANEL FOR WRAPPING AND MAX LIMIT CONTROLS
		Composite checkBoxPanel = new Composite(queryPanel, SWT.NONE);
		// Three columns hold the wrap checkbox, the limit checkbox and the spinner on one row.
		checkBoxPanel.setLayout(new GridLayout(3, false));

		// WRAPPING CHECKBOX
		wrapButton = new Button(checkBoxPanel, SWT.CHECK);
		// Starts checked; the part is told about wrapping only when the box is clicked.
		wrapButton.setSelection(true);
		wrapButton.setText("Line wrap"); //$NON-NLS-1$
		wrapButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				part.setWrapEnabled(wrapButton.getSelection());
			}
		});

		// MAX LIMIT CONTROLS
		createMaxLimitSizeControls(checkBoxPanel);
	}

	/**
	 * Stop and schedule are enabled in opposite states, so scheduling is unavailable while a query
	 * can be stopped.
	 */
	public void setStopButtonVisible(boolean visible) {
		stopQuery.setEnabled(visible);
		scheduleQuery.setEnabled(!visible);
		queryPanel.layout();
	}

	/**
	 * Only the run, run-selected, explain and lineage buttons switch together; format, wizards and
	 * export keep their state.
	 */
	public void setQueryControlsEnabled(boolean enabled) {
		runSelectedQuery.setEnabled(enabled);
		runQuery.setEnabled(enabled);
		explainQuery.setEnabled(enabled);
		showDataLineage.setEnabled(enabled);
	}

	private void createMaxLimitSizeControls(Composite checkBoxPanel) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
		// The stored limit defaults to LIMIT_DEFAULT and the on/off flag to off.
		int newMaxLimit = prefs.getInt("ui.sqleditor.maxlimit", SQLEditorPart.LIMIT_DEFAULT);
		boolean limitChecked = prefs.getBoolean("ui.sqleditor.ismaxlimit", false);

		checkButton = new Button(checkBoxPanel, SWT.CHECK);
		checkButton.setText("Limit rows: ");
		if (limitChecked) {
			checkButton.setSelection(true);
		}
		checkButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends the spinner value with the box state, so unchecking still passes the
				// number but marks the limit off.
				part.setLimit(maxLimitSpinner.getSelection(), checkButton.getSelection());
			}
		});

		maxLimitSpinner = new Spinner(checkBoxPanel, SWT.BORDER);
		maxLimitSpinner.setMinimum(SQLEditorPart.LIMIT_MINIMUM);
		maxLimitSpinner.setMaximum(Integer.MAX_VALUE);
		// Page up or down moves ten times the arrow step.
		maxLimitSpinner.setPageIncrement(SQLEditorPart.LIMIT_INCREMENT.intValue() * 10);
		maxLimitSpinner.setIncrement(SQLEditorPart.LIMIT_INCREMENT);
		// The stored limit is shown only when the limit was on; otherwise the spinner starts at
		// the default.
		if (limitChecked) {
			maxLimitSpinner.setSelection(newMaxLimit);
		} else {
			maxLimitSpinner.setSelection(SQLEditorPart.LIMIT_DEFAULT);
		}

		// Added after the initial setSelection, so setting up the spinner does not fire it. Any
		// later edit checks the box and applies the limit, so changing the number always turns the
		// limit on.
		maxLimitSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkButton.setSelection(true);
				part.setLimit(maxLimitSpinner.getSelection(), true);
			}
		});
	}

	public Button getFindAndReplaceButton() {
		return findAndReplaceButton;
	}

}
