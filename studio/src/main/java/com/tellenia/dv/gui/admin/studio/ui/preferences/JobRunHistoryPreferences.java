/*
 * Shows the column sizing options for the job run history table and saves them to the studio's
 * instance-scope preference node. The three sizing modes are radio buttons in one group; selecting
 * the fixed mode enables the column-length spinner, and selecting either other mode disables it.
 * Editing the spinner switches the radios to the fixed mode. Stored values arrive through injected
 * preference fields, and performOk writes the widget state back only if the page was built.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.extensions.Preference;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.service.prefs.BackingStoreException;

public class JobRunHistoryPreferences extends PreferencePage {

	@Inject
	@Preference(value = "ui.runhistory.columnwidth")
	private int columnWidth;
	@Inject
	@Preference(value = "ui.runhistory.resizecolumns")
	private boolean resizeColumns;
	@Inject
	@Preference(value = "ui.runhistory.fitContent")
	private boolean fitToContent;
	@Inject
	@Preference(value = "ui.runhistory.fitTable")
	private boolean fitToTable;

	private Spinner columnWidthSpinner;
	private Label columnWidthLabel;

	private Button fixedColumnLengthRadioButton;
	private Button fitToContentRadioButton;
	private Button fitTableWidthRadioButton;

	/**
	 * Guards performOk so that a page whose widgets were never created writes nothing.
	 */
	private boolean wasShown = false;

	public JobRunHistoryPreferences() {
		super("Job run history");
		setImageDescriptor(UiTools.getPNGImageDescriptor("jobs"));
	}

	@Override
	public Control createContents(final Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, false));

		Group tableWidthGroup = new Group(container, SWT.NONE);
		tableWidthGroup.setText("Column width:");
		tableWidthGroup.setLayout(new GridLayout(2, false));
		tableWidthGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// One layout object is shared by all three radio buttons so each spans both columns of the
		// group.
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;

		// Fall back to "fit to contents" when no sizing mode is stored
		if (!fitToContent && !fitToTable && !resizeColumns) {
			fitToContent = true;
		}

		fitToContentRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitToContentRadioButton.setText("Fit to contents");
		fitToContentRadioButton.setSelection(fitToContent);
		fitToContentRadioButton.setLayoutData(gridData);
		fitToContentRadioButton.addSelectionListener(new DefaultSelectionListener());

		fitTableWidthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitTableWidthRadioButton.setText("Fit table width");
		fitTableWidthRadioButton.setSelection(fitToTable);
		fitTableWidthRadioButton.setLayoutData(gridData);
		fitTableWidthRadioButton.addSelectionListener(new DefaultSelectionListener());

		fixedColumnLengthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fixedColumnLengthRadioButton.setSelection(resizeColumns);
		fixedColumnLengthRadioButton.setText("Fixed column length");
		fixedColumnLengthRadioButton.setLayoutData(gridData);
		// Only the fixed-length button gets the listener that enables the length controls; the
		// other two get the listener that disables them.
		fixedColumnLengthRadioButton.addSelectionListener(new ResizeSelectionListener());

		columnWidthLabel = new Label(tableWidthGroup, SWT.NONE);
		columnWidthLabel.setText("Column length");
		columnWidthLabel.setEnabled(resizeColumns);
		columnWidthLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		columnWidthSpinner = new Spinner(tableWidthGroup, SWT.BORDER);
		columnWidthSpinner.setIncrement(20);
		columnWidthSpinner.setMaximum(500);
		// The range is set before the stored width, so a width outside it, such as 0, is held
		// within 50 to 500.
		columnWidthSpinner.setMinimum(50);
		columnWidthSpinner.setEnabled(resizeColumns);
		columnWidthSpinner.setSelection(columnWidth);
		columnWidthSpinner.setPageIncrement(20);
		// Added after the stored width is set, so loading the page does not switch the mode to
		// fixed length.
		columnWidthSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				fixedColumnLengthRadioButton.setSelection(true);
				fitTableWidthRadioButton.setSelection(false);
				fitToContentRadioButton.setSelection(false);
			}
		});
		updateControls();

		wasShown = true;
		return container;
	}

	private void updateControls() {
	}

	@Override
	public boolean performOk() {
		if (wasShown) {
			IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
			prefs.putInt("ui.runhistory.columnwidth", columnWidthSpinner.getSelection());
			// Each mode is saved as its own boolean key, matching the three injected fields.
			prefs.putBoolean("ui.runhistory.resizecolumns", fixedColumnLengthRadioButton.getSelection());
			prefs.putBoolean("ui.runhistory.fitContent", fitToContentRadioButton.getSelection());
			prefs.putBoolean("ui.runhistory.fitTable", fitTableWidthRadioButton.getSelection());
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
			}
		}
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// The spinner is reset before the radios so that their final state takes precedence over
		// anything the spinner's modify listener changes.
		columnWidthSpinner.setEnabled(false);
		columnWidthSpinner.setSelection(50);

		fitTableWidthRadioButton.setSelection(false);
		fixedColumnLengthRadioButton.setSelection(false);
		fitToContentRadioButton.setSelection(true);

	}

	/**
	 * SWT sends a selection event to the radio button that loses its selection as well as to the
	 * one that gains it, so both listeners check getSelection and react only to the button that
	 * was selected.
	 */
	private final class ResizeSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthLabel.setEnabled(true);
				columnWidthSpinner.setEnabled(true);
			}
		}

		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthLabel.setEnabled(true);
				columnWidthSpinner.setEnabled(true);
			}
		}
	}

	private final class DefaultSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthLabel.setEnabled(false);
				columnWidthSpinner.setEnabled(false);
			}
		}

		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			if (((Button) e.getSource()).getSelection()) {
				columnWidthLabel.setEnabled(false);
				columnWidthSpinner.setEnabled(false);
			}
		}
	}
}
