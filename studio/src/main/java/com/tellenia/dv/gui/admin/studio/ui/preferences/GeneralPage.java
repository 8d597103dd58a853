/*
 * Builds the general settings page, fills its widgets from stored preferences and writes the
 * widget state back to the studio's instance-scope preference node when OK is pressed. Injected
 * fields supply the stored refresh period and save interval, and the other values are read
 * straight from the node in createContents. performDefaults only resets widgets, so nothing is
 * stored until performOk runs. performOk writes every key, flushes the node and then updates the
 * main window title if the connection-info choice changed since the page was built.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference page for general studio settings; values are read from and written to the
 * instance-scope node "com.tellenia.dv.gui.admin.studio".
 */
class GeneralPage extends PreferencePage {

	/**
	 * Set once createContents has built the widgets; performOk checks it so a page that was never
	 * opened does not read widget fields that are still null.
	 */
	private boolean wasShown = false;

	@Inject
	private IBackEnd backEnd;
	@Inject
	private EModelService modelService;
	@Inject
	private MApplication app;
	/**
	 * Filled by dependency injection from the preference key; createContents replaces it with 60
	 * when it is not one of the offered periods, and performOk overwrites it with the chosen
	 * period.
	 */
	@Inject
	@Preference(value = "ui.general.refreshPeriod")
	private int refreshPeriod;
	@Inject
	@Preference(value = "ui.general.saveInterval")
	private int saveInterval;

	private Label lblRefreshOptimizationsStatus;
	private Combo refreshPeriodField;
	private Spinner saveIntervalSpinner;
	private Button doubleClick;
	private Button hover;
	private Spinner transparencySpinner;

	private Button showConnectionInfoButton;
	/**
	 * Value stored when the page was built; changeMWindowLabel compares the checkbox against it so
	 * the title changes only on a real toggle.
	 */
	private boolean showConnectionInfo;

	/**
	 * Maps seconds to combo labels; insertion order fixes the order of combo items, and labels
	 * must stay unique because performOk maps the chosen label back to its key.
	 */
	private final static Map<Integer, String> refreshPeriods = new LinkedHashMap<>();
	static {
		refreshPeriods.put(10, "10 seconds");
		refreshPeriods.put(30, "30 seconds");
		refreshPeriods.put(60, "1 minute");
		refreshPeriods.put(120, "2 minutes");
		refreshPeriods.put(300, "5 minutes");
		refreshPeriods.put(600, "10 minutes");
	}

	private Button showSysNS;

	private Button useAsteriskSqlProjection;

	private Button generateStatementsInNewTab;

	@Inject
	public GeneralPage() {
		super("General");
		setImageDescriptor(UiTools.getPNGImageDescriptor("preferences"));
	}

	@Override
	protected Control createContents(Composite parent) {

		// Create content
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));

		lblRefreshOptimizationsStatus = new Label(container, SWT.NONE);
		lblRefreshOptimizationsStatus.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblRefreshOptimizationsStatus.setText("Refresh status every ");
		lblRefreshOptimizationsStatus.setToolTipText("Only the status of jobs and optimizations is updated.");

		refreshPeriodField = new Combo(container, SWT.READ_ONLY);
		refreshPeriodField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		String[] refreshes = refreshPeriods.values().toArray(new String[refreshPeriods.size()]);
		refreshPeriodField.setItems(refreshes);

		// A stored period with no entry, e.g. 45, would leave the combo without text, so it falls
		// back to 60 and the combo shows "1 minute".
		if (refreshPeriods.get(refreshPeriod) == null) {
			refreshPeriod = 60;
		}
		refreshPeriodField.setText(refreshPeriods.get(refreshPeriod));

		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");

		Label saveIntervalLabel = new Label(container, SWT.NONE);
		saveIntervalLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		saveIntervalLabel.setText("Studio save interval (in minutes) ");

		saveIntervalSpinner = new Spinner(container, SWT.BORDER | SWT.READ_ONLY);
		saveIntervalSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		saveIntervalSpinner.setIncrement(1);
		saveIntervalSpinner.setMaximum(60);
		saveIntervalSpinner.setMinimum(1);
		// The spinner range is set first, so the stored interval is held within 1 to 60 minutes.
		saveIntervalSpinner.setSelection(saveInterval);
		saveIntervalSpinner.setPageIncrement(5);

		showSysNS = new Button(container, SWT.CHECK);
		showSysNS.setSelection(prefs.getBoolean("ui.general.showSystemNamespaces", true));
		showSysNS.setText("Show system schemas");
		showSysNS.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		useAsteriskSqlProjection = new Button(container, SWT.CHECK);
		useAsteriskSqlProjection.setSelection(prefs.getBoolean("ui.general.asteriskSqlProjection", false));
		useAsteriskSqlProjection.setText("Use '*' in generated SQL select statements");
		useAsteriskSqlProjection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		generateStatementsInNewTab = new Button(container, SWT.CHECK);
		generateStatementsInNewTab.setSelection(prefs.getBoolean("ui.general.generateStatementInNewTab",
				IAppConstants.DEFAULT_GENERATE_STATMENT_IN_NEW_TAB));
		generateStatementsInNewTab.setText("Generate statements in a new tab");
		generateStatementsInNewTab.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Group toolTipGroup = new Group(container, SWT.NONE);
		toolTipGroup.setText("Cell tooltip visible");
		toolTipGroup.setLayout(new GridLayout(1, false));
		toolTipGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		doubleClick = new Button(toolTipGroup, SWT.CHECK);
		doubleClick.setSelection(prefs.getBoolean("ui.sqleditor.tooltip.ondoubleclick", true));
		doubleClick.setText("On double click");
		hover = new Button(toolTipGroup, SWT.CHECK);
		hover.setSelection(prefs.getBoolean("ui.sqleditor.tooltip.onhover", true));
		hover.setText("On hover");

		Composite transparencyComposite = new Composite(container, SWT.NONE);
		transparencyComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		transparencyComposite.setLayout(gridLayout);
		Label transparencyLabel = new Label(transparencyComposite, SWT.NONE);
		transparencyLabel.setText("Detached window transparency (%)");
		transparencySpinner = new Spinner(transparencyComposite, SWT.BORDER | SWT.READ_ONLY);
		// Transparency is stored as a percentage from 0 to 50 and changes in steps of 10.
		transparencySpinner.setSelection(prefs.getInt("ui.detached.window.transparency", 0));
		transparencySpinner.setIncrement(10);
		transparencySpinner.setPageIncrement(10);
		transparencySpinner.setMaximum(50);
		transparencySpinner.setMinimum(0);

		showConnectionInfo = prefs.getBoolean("ui.general.showConnectionInfo",
				IAppConstants.DEFAULT_SHOW_CONNECTION_INFO);
		showConnectionInfoButton = new Button(container, SWT.CHECK);
		showConnectionInfoButton.setSelection(showConnectionInfo);
		showConnectionInfoButton.setText("Show server connection information in the title bar");

		wasShown = true;

		return parent;
	}

	@Override
	protected void performDefaults() {
		doubleClick.setSelection(true);
		hover.setSelection(true);
		showSysNS.setSelection(true);
		useAsteriskSqlProjection.setSelection(false);
		generateStatementsInNewTab.setSelection(IAppConstants.DEFAULT_GENERATE_STATMENT_IN_NEW_TAB);
		// Uses the same 60-second fallback as createContents.
		refreshPeriodField.setText(refreshPeriods.get(60));
		// Only widgets are reset here; performOk stores them.
		saveIntervalSpinner.setSelection(1); // Default save interval is 1

		transparencySpinner.setSelection(0);

		showConnectionInfoButton.setSelection(IAppConstants.DEFAULT_SHOW_CONNECTION_INFO);

		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		if (wasShown) {
			IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
			prefs.putBoolean("ui.general.showSystemNamespaces", showSysNS.getSelection());
			prefs.putBoolean("ui.general.asteriskSqlProjection", useAsteriskSqlProjection.getSelection());
			prefs.putBoolean("ui.general.generateStatementInNewTab", generateStatementsInNewTab.getSelection());
			prefs.putBoolean("ui.sqleditor.tooltip.ondoubleclick", doubleClick.getSelection());
			prefs.putBoolean("ui.sqleditor.tooltip.onhover", hover.getSelection());
			prefs.putBoolean("ui.general.showConnectionInfo", showConnectionInfoButton.getSelection());

			// Finds the key whose label matches the combo text, e.g. "2 minutes" gives 120; with
			// no match refreshPeriod keeps its earlier value.
			for (Map.Entry<Integer, String> entry : refreshPeriods.entrySet()) {
				if (entry.getValue().equals(refreshPeriodField.getText())) {
					refreshPeriod = entry.getKey();
					break;
				}
			}
			prefs.putInt("ui.general.refreshPeriod", refreshPeriod);
			prefs.putInt("ui.general.saveInterval", saveIntervalSpinner.getSelection());
			prefs.putInt("ui.detached.window.transparency", transparencySpinner.getSelection());
			try {
				// Writes the node to the backing store so the values persist, before the window
				// title is changed.
				prefs.flush();
			} catch (BackingStoreException e) {
			}
			changeMWindowLabel();
		}

		return super.performOk();
	}

	/**
	 * Adds or removes the server-name prefix on the main window label, which is found in the
	 * application model by its element id.
	 */
	private void changeMWindowLabel() {

		if (showConnectionInfo == showConnectionInfoButton.getSelection()) {
			return;
		}

		// Saving the new state first means a second OK without a change leaves the label alone
		// instead of adding the prefix again.
		showConnectionInfo = showConnectionInfoButton.getSelection();

		MWindow window = (MWindow) modelService.find("com.tellenia.dv.gui.window", app);

		StringBuilder label = new StringBuilder(window.getLabel());
		if (showConnectionInfo) {
			// Enabling gives a label of the form "server - title".
			label.insert(0, backEnd.getServerName() + " - ");
		} else {
			// Removes everything before the fixed studio title text, which drops a prefix such as
			// "server - ".
			label.delete(0, label.toString().indexOf("CData Virtuality Studio"));
		}

		window.setLabel(label.toString());

	}

}
