/*
 * Lists the given parts in a JFace dialog's check-box table, labelled with each part's label, and
 * lets the user pick which of them to keep. The caller opens the dialog and reads its return code.
 * After OK, it reads getCheckedElements for the parts that were still checked. JFace's own
 * buttonPressed handles only OK and Cancel, so the No to all button sets its own return code and
 * closes the dialog here.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import java.util.Collection;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the dirty parts with a check box each (all checked at first). OK returns
 * IDialogConstants.OK_ID and keeps the checked parts, "No to all" returns
 * IDialogConstants.NO_TO_ALL_ID, Cancel returns IDialogConstants.CANCEL_ID.
 */
public class SaveEditorsPromptDialog extends Dialog {

	private final Collection<MPart> parts;
	private CheckboxTableViewer viewer;
	/**
	 * Stays an empty array until OK is pressed, so after Cancel or No to all, getCheckedElements
	 * gives an empty array rather than null.
	 */
	private Object[] checkedElements = new Object[0];

	public SaveEditorsPromptDialog(Shell parentShell, Collection<MPart> parts) {
		super(parentShell);
		this.parts = parts;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Save Resources");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Select the editors to save:");
		viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 350;
		data.heightHint = 150;
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The viewer's input is the parts collection, so each row's element is an MPart.
				return ((MPart) element).getLabel();
			}
		});
		viewer.setInput(parts);
		// Every row starts checked, so pressing OK without changes keeps all the parts.
		viewer.setAllChecked(true);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.NO_TO_ALL_ID, IDialogConstants.NO_TO_ALL_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.NO_TO_ALL_ID) {
			setReturnCode(buttonId);
			close();
		} else {
			// For OK this leads to okPressed below, and for Cancel to cancelPressed, each of which
			// sets the return code and closes the dialog.
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The checked rows must be read before super.okPressed closes the dialog, because the
		// table is disposed when it closes.
		checkedElements = viewer.getCheckedElements();
		super.okPressed();
	}

	public Object[] getCheckedElements() {
		return checkedElements;
	}
}
