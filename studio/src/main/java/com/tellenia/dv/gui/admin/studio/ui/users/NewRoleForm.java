/*
 * Dialog that collects a role name and asks the back end's user service to create the role. Each
 * edit of the name field runs validateFields, which is the only code that enables the initially
 * disabled Create button. On OK the dialog closes only after createRole returns without throwing.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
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

public class NewRoleForm extends TitleAreaDialog {
	private Text roleNameField;
	private IHelpService helpService;
	private IBackEnd backEnd;

	public NewRoleForm(Shell parentShell, IHelpService helpService, final IBackEnd backEnd) {
		super(parentShell);
		this.helpService = helpService;
		this.backEnd = backEnd;
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Sets the minimum size to the computed initial size so the single-row layout cannot be
		// shrunk below its needs.
		getShell().setMinimumSize(getInitialSize());
		
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Disabled because the name field starts empty, which validateFields would reject.
		createButton(parent, IDialogConstants.OK_ID, "Create", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("newuser64"));

		// dialog configuration
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Create new role");
		helpService.handleDialogHelpEvent(this);
		
		setTitle("Create a new role");
		setMessage("Define role name");
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		
		Label l;
		
		l = new Label(container, SWT.NONE);
		l.setText("Name");
		
		roleNameField = new Text(container, SWT.BORDER);
		roleNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		roleNameField.addModifyListener(modifyListener);

		return area;
	}
	
	@Override
	protected void okPressed() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// A failing createRole skips the close, leaving the dialog open so the name can be
				// corrected and retried.
				backEnd.getUserService().createRole(roleNameField.getText());
				NewRoleForm.super.okPressed();
			}
		}, "Can`t create new role", () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * Initialized during construction, before createDialogArea runs on open(), so it is non-null
	 * when attached to the field.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validateFields();
		}
	};

	private void validateFields() {
		// Disabled up front so that the early return leaves Create disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		String name = roleNameField.getText();
		// Rejects an empty name and any name holding a comma, space, tab or newline; only these
		// four characters are tested. For example, "sales team" is rejected and "sales_team" is
		// accepted.
		if (name.isEmpty() || name.contains(",") || name.contains(" ") || name.contains("\t") || name.contains("\n")) {
			setErrorMessage("Illegal role name. It can`t be empty and can`t contain whitespaces or comma");
			return;
		}

		// all ok
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

}
