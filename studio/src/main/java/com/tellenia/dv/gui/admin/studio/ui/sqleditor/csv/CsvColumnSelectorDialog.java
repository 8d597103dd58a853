/*
 * Lets the user enable a column selector and set its string and position, writing the choices back
 * into the selector object it was given. create builds the widgets, then init copies the
 * selector's current state into them and updates which widgets are enabled. Validation rejects an
 * enabled selector with an empty string by showing an error and disabling OK. okPressed writes to
 * the selector only when that check passes, and cancelling leaves the selector as it was.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvColumnDefinition.CsvColumnSelector;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CsvColumnSelectorDialog extends TitleAreaDialog {

	private CsvColumnSelector selector;

	private Text selectorText;

	private Spinner positionSpinner;

	private Button enableSelectorBtn;

	protected CsvColumnSelectorDialog(Shell parentShell, CsvColumnSelector selector) {
		super(parentShell);
		this.selector = selector;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().setMinimumSize(getInitialSize());
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create, so every widget, including the OK button, exists before it is
		// filled and validated.
		init();
	}

	public CsvColumnSelector getSelector() {
		return selector;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// Called here because the OK button that checkValid toggles is created by
		// super.createButtonBar.
		checkValid();
		return buttonBar;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		getShell().setText("CSV column selector");
		setTitle("Column selector");
		setMessage("Define selector string and position or disable selector");

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl_area = new GridLayout(1, false);
		composite.setLayout(gl_area);

		enableSelectorBtn = new Button(composite, SWT.CHECK);
		enableSelectorBtn.setText("Enable selector");
		enableSelectorBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateState();
			}

		});
		Label selectorLabel = new Label(composite, SWT.NONE);
		selectorLabel.setText("Selector string");
		selectorText = new Text(composite, SWT.BORDER);
		selectorText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		selectorText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Re-validates on each text change, so OK follows whether the string is empty.
				checkValid();

			}
		});
		Label positionLabel = new Label(composite, SWT.NONE);
		positionLabel.setText("Position");
		positionSpinner = new Spinner(composite, SWT.BORDER);
		positionSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Positions range from the spinner's default minimum of 0 up to 1000.
		positionSpinner.setMaximum(1000);

		return composite;
	}

	@Override
	protected void okPressed() {
		if (checkValid()) {
			selector.setSelectorEnabled(enableSelectorBtn.getSelection());
			// When the selector is disabled, its previous string and position are kept, so
			// enabling it again later brings them back.
			if (enableSelectorBtn.getSelection()) {
				selector.setSelectorStr(selectorText.getText());
				selector.setSelectorInt(positionSpinner.getSelection());
			}
			super.okPressed();
		}
	}

	private boolean checkValid() {
		// Text made only of spaces counts as non-empty, and a disabled selector is valid whatever
		// its text.
		if (enableSelectorBtn.getSelection() && selectorText.getText().isEmpty()) {
			setErrorMessage("Selector string can not be empty");
			getButton(Window.OK).setEnabled(false);
			return false;
		}
		setErrorMessage(null);
		getButton(Window.OK).setEnabled(true);
		return true;
	}

	private void init() {
		enableSelectorBtn.setSelection(selector.isSelectorEnabled());
		selectorText.setText(selector.getSelectorStr());
		// The spinner clamps a stored position above 1000 to its maximum.
		positionSpinner.setSelection(selector.getSelectorInt());
		updateState();
	}

	private void updateState() {
		// Validation runs first, so ticking or clearing the checkbox updates OK at once.
		checkValid();
		selectorText.setEnabled(enableSelectorBtn.getSelection());
		positionSpinner.setEnabled(enableSelectorBtn.getSelection());
	}

}
