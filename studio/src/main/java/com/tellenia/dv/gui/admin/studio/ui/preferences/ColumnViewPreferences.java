/*
 * Preference page that sets which columns the schema column viewer shows and how those columns are
 * sized. The constructor gets the stored settings and the built-in defaults from the injection
 * context. createContents builds check boxes and a width group, then loads the stored settings
 * into them; performDefaults loads the built-in ones instead. performOk writes every widget's
 * state under fixed keys of the plugin's preference node and flushes it. Three radio buttons
 * choose fit to contents, fit to table width or a fixed width, and their listeners enable the
 * width spinner only for the fixed option.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnViewPreferences extends PreferencePage {
	private static Logger logger = LoggerFactory.getLogger(ColumnViewPreferences.class);

	private Spinner columnWidthSpinner;
	private Button fixedColumnLengthRadioButton;
	private Button fitToContentRadioButton;
	private Button fitTableWidthRadioButton;
	private Button typeName;
	private Button isNullable;
	private Button numericScale;
	private Button characterMaximumLength;
	private Button columnDefault;
	private Button remarks;
	private Button numericPrecisionRadix;
	private Button characterOctetLength;
	private Button ordinalPosition;
	/**
	 * Set once createContents has built the widgets. performOk checks it because every widget
	 * field is null until then.
	 */
	private boolean wasShown = false;
	private Button precision;
	private Button cardinality;
	/**
	 * Loaded into the widgets when the page opens. It is passed to setValues, which takes a
	 * DefaultSchemaViewerSettings, so it is of that type.
	 */
	private SchemaViewerSettings currentSettings;
	/**
	 * Built-in values that performDefaults applies.
	 */
	private DefaultSchemaViewerSettings defaultSettings;

	@Inject
	public ColumnViewPreferences(IEclipseContext context) {
		super("Schema viewer");
		// ContextInjectionFactory.make creates each settings object and injects it from the given
		// context.
		defaultSettings = ContextInjectionFactory.make(DefaultSchemaViewerSettings.class,
				context);
		currentSettings = ContextInjectionFactory.make(SchemaViewerSettings.class, context);
		setImageDescriptor(UiTools.getPNGImageDescriptor("tablesview"));
	}

	@Override
	public Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, false));

		Group tableGroup = new Group(container, 1);
		tableGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tableGroup.setText("Visible columns of column viewer");
		tableGroup.setLayout(new GridLayout(1, false));

		typeName = new Button(tableGroup, SWT.CHECK);
		typeName.setText("Type name");
		characterMaximumLength = new Button(tableGroup, SWT.CHECK);
		characterMaximumLength.setText("Size");
		numericScale = new Button(tableGroup, SWT.CHECK);
		numericScale.setText("Numeric scale");
		precision = new Button(tableGroup, SWT.CHECK);
		precision.setText("Precision");
		isNullable = new Button(tableGroup, SWT.CHECK);
		isNullable.setText("Nullable");
		columnDefault = new Button(tableGroup, SWT.CHECK);
		columnDefault.setText("Default value");
		remarks = new Button(tableGroup, SWT.CHECK);
		remarks.setText("Description");
		cardinality = new Button(tableGroup, SWT.CHECK);
		cardinality.setText("Cardinality columns (Min, max, distinct and null count)");
		numericPrecisionRadix = new Button(tableGroup, SWT.CHECK);
		numericPrecisionRadix.setText("Radix");
		characterOctetLength = new Button(tableGroup, SWT.CHECK);
		characterOctetLength.setText("CharOctetLength");
		ordinalPosition = new Button(tableGroup, SWT.CHECK);
		ordinalPosition.setText("Position");

		Group tableWidthGroup = new Group(container, SWT.NONE);
		tableWidthGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tableWidthGroup.setText("Column width:");
		tableWidthGroup.setLayout(new GridLayout(2, false));

		// Both fit radios share one GridData with horizontalSpan 2, so each takes a whole row of
		// the two-column group. The fixed-width radio shares its row with the spinner.
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;

		fitToContentRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitToContentRadioButton.setText("Fit to contents");
		fitToContentRadioButton.setLayoutData(gridData);
		// The fit options disable the spinner; the fixed-width option enables it.
		fitToContentRadioButton.addSelectionListener(new DefaultSelectionListener());

		fitTableWidthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitTableWidthRadioButton.setText("Fit table width");
		fitTableWidthRadioButton.setLayoutData(gridData);
		fitTableWidthRadioButton.addSelectionListener(new DefaultSelectionListener());

		fixedColumnLengthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fixedColumnLengthRadioButton.setText("Fixed column width (px)");
		fixedColumnLengthRadioButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fixedColumnLengthRadioButton.addSelectionListener(new ResizeSelectionListener());

		columnWidthSpinner = new Spinner(tableWidthGroup, SWT.BORDER);
		// The spinner steps by 20 between 60 and 500.
		columnWidthSpinner.setIncrement(20);
		columnWidthSpinner.setMaximum(500);
		columnWidthSpinner.setMinimum(60);
		columnWidthSpinner.setPageIncrement(20);
		// Typing or stepping a width also selects the fixed-width option and clears both fit
		// options.
		columnWidthSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				fixedColumnLengthRadioButton.setSelection(true);
				fitTableWidthRadioButton.setSelection(false);
				fitToContentRadioButton.setSelection(false);
			}
		});

		// Uses currentSettings rather than the defaults, so the page opens showing the stored
		// values.
		setValues(currentSettings);

		wasShown = true;
		return container;
	}

	/**
	 * Copies one settings object into every widget, both when the page is created and on
	 * performDefaults. For example, the default width of 50 is below the spinner's minimum, so SWT
	 * adjusts it to 60.
	 */
	private void setValues(DefaultSchemaViewerSettings s) {
		precision.setSelection(s.getShowPrecision());
		numericScale.setSelection(s.getShowNumericScale());
		characterMaximumLength.setSelection(s.getShowMaxSize());
		typeName.setSelection(s.getShowTypeName());
		isNullable.setSelection(s.getShowNullable());
		columnDefault.setSelection(s.getShowColumnDefault());
		remarks.setSelection(s.getShowDescription());
		cardinality.setSelection(s.getShowCardinality());
		numericPrecisionRadix.setSelection(s.getShowRadix());
		characterOctetLength.setSelection(s.getShowCharacterOctetLength());
		ordinalPosition.setSelection(s.getShowOrdinalPosition());
		// Spinner enablement follows the same flag as the fixed-width radio.
		columnWidthSpinner.setEnabled(s.getGraphResizeColumns());
		columnWidthSpinner.setSelection(s.getGraphColumnWidth());
		// The radios are set after the spinner. If the spinner update raises a Modify event, the
		// fixed-width choice that listener forces is then overwritten by the stored flags.
		fitToContentRadioButton.setSelection(s.isGraphFitToContent());
		fitTableWidthRadioButton.setSelection(s.isGraphFitToTable());
		fixedColumnLengthRadioButton.setSelection(s.getGraphResizeColumns());

	}

	@Override
	public boolean performOk() {
		// Without this check the widget fields would be null here whenever the page was never
		// opened, and the reads below would throw NullPointerException. Skipping leaves the stored
		// values unchanged.
		if (wasShown) {
			IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$

			// Every check box is written whether checked or not, so each write replaces the
			// previous stored value.
			prefs.putBoolean("ui.tableview.columns.typeName", typeName.getSelection());
			prefs.putBoolean("ui.tableview.columns.isNullable", isNullable.getSelection());
			prefs.putBoolean("ui.tableview.columns.numericScale", numericScale.getSelection());
			prefs.putBoolean("ui.tableview.columns.maximumLength", characterMaximumLength.getSelection());
			prefs.putBoolean("ui.tableview.columns.columnDefault", columnDefault.getSelection());
			prefs.putBoolean("ui.tableview.columns.remarks", remarks.getSelection());
			prefs.putBoolean("ui.tableview.columns.cardinality", cardinality.getSelection());
			prefs.putBoolean("ui.tableview.columns.precisionRadix", numericPrecisionRadix.getSelection());
			prefs.putBoolean("ui.tableview.columns.octetLength", characterOctetLength.getSelection());
			prefs.putBoolean("ui.tableview.columns.ordinalPosition", ordinalPosition.getSelection());
			prefs.putBoolean("ui.tableview.columns.precision", precision.getSelection());

			// The spinner value is saved even when a fit option is chosen. The three radio states
			// are stored as separate booleans.
			prefs.putInt("ui.columns.columnwidth", columnWidthSpinner.getSelection());
			prefs.putBoolean("ui.columns.resizecolumns", fixedColumnLengthRadioButton.getSelection());
			prefs.putBoolean("ui.columns.fitContent", fitToContentRadioButton.getSelection());
			prefs.putBoolean("ui.columns.fitTable", fitTableWidthRadioButton.getSelection());

			try {
				// A flush failure is logged, and performOk still returns the superclass result.
				prefs.flush();
			} catch (BackingStoreException e) {
				logger.error("Failed to flush preferences", e);
			}
		}

		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Only the widgets change; the stored values are replaced only if performOk runs
		// afterwards.
		setValues(defaultSettings);
	}

	/**
	 * Enables the spinner when the fixed-width radio becomes selected.
	 */
	private final class ResizeSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// SWT sends a selection event to a radio both when it gains and when it loses
			// selection, so only the newly selected button acts.
			if (((Button) e.getSource()).getSelection()) {
				columnWidthSpinner.setEnabled(true);
			}
		}

		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthSpinner.setEnabled(true);
			}
		}
	}

	/**
	 * Shared by both fit radios; disables the spinner once either becomes selected.
	 */
	private final class DefaultSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthSpinner.setEnabled(false);
			}
		}

		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthSpinner.setEnabled(false);
			}
		}
	}
}
