/*
 * Dialog that sets a new password for a given user through the back end's user service. The Change
 * button starts disabled. Only validateFields enables it, and every edit of either password field
 * runs validateFields through the shared listener. On OK the new password goes to changePassword,
 * and only if that call returns does the dialog close and show a confirmation.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeUserPasswordForm extends TitleAreaDialog {
	
	private Text passwordConfirmField;
	private Text passwordField;
	private IHelpService helpService;
	private IBackEnd backEnd;
	private User user;

	public ChangeUserPasswordForm(Shell parentShell, IHelpService helpService, final IBackEnd backEnd, User user) {
		super(parentShell);
		this.helpService = helpService;
		this.backEnd = backEnd;
		this.user = user;
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Sets the minimum size to the computed initial size, so the user cannot shrink the dialog
		// below what its controls need.
		getShell().setMinimumSize(getInitialSize());
		
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Starts disabled because both fields are empty at first; validateFields is the only place
		// that enables it.
		createButton(parent, IDialogConstants.OK_ID, "Change", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("newuser64"));

		// dialog configuration
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Change user password");
		helpService.handleDialogHelpEvent(this);
		
		setTitle("Change user password");
		setMessage("Define new user password");
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns, so each row is a label followed by a field that grows horizontally.
		container.setLayout(new GridLayout(2, false));
		
		Label l;
		
		l = new Label(container, SWT.NONE);
		l.setText("Password");
		
		passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordField.addModifyListener(modifyListener);
		
		l = new Label(container, SWT.NONE);
		l.setText("Confirm password");
		
		passwordConfirmField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordConfirmField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordConfirmField.addModifyListener(modifyListener);
		
		return area;
	}
	
	@Override
	protected void okPressed() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// If changePassword throws, the following lines are skipped and the dialog stays
				// open with the typed values. The error text and the server-version supplier,
				// which is called only when needed, are handed to UiTools.safeExecute.
				backEnd.getUserService().changePassword(user, passwordField.getText());
				ChangeUserPasswordForm.super.okPressed();
				// Runs after super.okPressed has already closed the dialog.
				MessageDialog.openInformation(getShell(), "Change user password", "The password has been changed.");
			}
		}, "Can`t change user password", () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * This field initializer runs during construction, before open() builds the widgets, so it is
	 * set by the time createDialogArea registers it on both fields.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validateFields();
		}
	};

	private void validateFields() {
		// Disabled first so that every early return below leaves Change disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		// Mismatch is tested before emptiness. Typing "abc" and then "ab" reports the mismatch,
		// while two empty fields match and fall through to the empty-password error.
		if (!passwordConfirmField.getText().equals(passwordField.getText())) {
			setErrorMessage("Password in both fields must match");
			return;
		}

		if (passwordField.getText().isEmpty()) {
			setErrorMessage("Empty password not allowed");
			return;
		}
		
		// all ok
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

}
