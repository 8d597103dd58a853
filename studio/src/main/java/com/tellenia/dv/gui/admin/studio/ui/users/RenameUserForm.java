/*
 * Dialog that renames an existing user through the back end's user service. The name field is
 * prefilled with the user's current name, and each later edit runs validateFields, which is the
 * only code that enables the initially disabled Rename button. On OK the user and the new name go
 * to renameUser, and the dialog closes only if that call returns without throwing.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.dialogs.IDialogConstants;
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

public class RenameUserForm extends TitleAreaDialog {
	
	private Text userNameField;
	private IHelpService helpService;
	private IBackEnd backEnd;
	/**
	 * The user being renamed; it supplies the prefilled name and is passed to renameUser.
	 */
	private User user;

	public RenameUserForm(Shell parentShell, IHelpService helpService, final IBackEnd backEnd, User user) {
		super(parentShell);
		this.helpService = helpService;
		this.backEnd = backEnd;
		this.user = user;
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Sets the minimum size to the computed initial size so the layout cannot be shrunk below
		// its needs.
		getShell().setMinimumSize(getInitialSize());
		
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Disabled at start; even with a valid prefilled name, it waits for the first edit to be
		// validated.
		createButton(parent, IDialogConstants.OK_ID, "Rename", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("newuser64"));

		// dialog configuration
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Rename user");
		helpService.handleDialogHelpEvent(this);
		
		setTitle("Rename user");
		setMessage("Define new user name");
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		
		Label l;
		
		l = new Label(container, SWT.NONE);
		l.setText("Name");
		
		userNameField = new Text(container, SWT.BORDER);
		userNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Filled before the listener is attached, so the prefill itself triggers no validation.
		userNameField.setText(user.getName());
		userNameField.addModifyListener(modifyListener);

		return area;
	}
	
	@Override
	protected void okPressed() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// A failing renameUser skips the close, so the dialog stays open with the typed
				// name.
				backEnd.getUserService().renameUser(user, userNameField.getText());
				RenameUserForm.super.okPressed();
			}
		}, "Can`t rename user", () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * Initialized during construction, before createDialogArea runs on open(), so it is set when
	 * attached to the field.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validateFields();
		}
	};

	private void validateFields() {
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		String name = userNameField.getText();
		// Rejects an empty name or one holding a comma, space, tab or newline; "john doe" fails
		// and "john_doe" passes. Only the format is checked, not whether the name differs from the
		// current one, so restoring the original name re-enables Rename.
		if (name.isEmpty() || name.contains(",") || name.contains(" ") || name.contains("\t") || name.contains("\n")) {
			setErrorMessage("Illegal user name. It can`t be empty and can`t contain whitespaces or comma");
			return;
		}

		// all ok
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

}
