/*
 * Dialog that creates a user from a name, a password and roles checked in a list. The role list is
 * loaded from the back end in the constructor, so construction can throw BackEndException before
 * any widget exists. Checking a role runs processCheckedRoles, which checks the roles it requires;
 * unchecking one unchecks the roles that required it; either way it then revalidates. Text edits
 * revalidate through a shared listener. Create stays disabled until validateFields passes, and on
 * OK the checked roles are sent with the name and password to createUser.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerComparator;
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

public class NewUserForm extends TitleAreaDialog {
	private Text userNameField;
	private Text passwordConfirmField;
	private Text passwordField;
	private CheckboxTableViewer rolesCheckList;
	private IHelpService helpService;
	private IBackEnd backEnd;
	/**
	 * Fetched once in the constructor and never reloaded while the dialog is open.
	 */
	private List<Role> roles;

	public NewUserForm(Shell parentShell, IHelpService helpService, final IBackEnd backEnd) throws BackEndException {
		super(parentShell);
		this.helpService = helpService;
		this.backEnd = backEnd;
		this.roles = backEnd.getUserService().getRoles();
		
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}
	
	@Override
	protected void initializeBounds() {
		// Sizes the dialog against at most the first ten roles so a long role list does not make
		// the initial and minimum size tall. With 25 roles, only 10 rows count toward the size.
		List<Role> initialRoles = new ArrayList<Role>(roles.stream().limit(10).collect(Collectors.toList()));
		rolesCheckList.setInput(initialRoles);
		
		super.initializeBounds();
		getShell().setMinimumSize(getInitialSize());
		// The full list replaces the shortened one only after the sizes have been fixed.
		setRolesInput();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Disabled at start; the name, the passwords and the role check must all pass
		// validateFields first.
		createButton(parent, IDialogConstants.OK_ID, "Create", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("newuser64"));

		// dialog configuration
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Create new user");
		helpService.handleDialogHelpEvent(this);
		
		setTitle("Create a new user");
		setMessage("Define user name, password and roles");
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		
		Label l;
		
		l = new Label(container, SWT.NONE);
		l.setText("Name");
		
		userNameField = new Text(container, SWT.BORDER);
		userNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		userNameField.addModifyListener(modifyListener);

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
		
		l = new Label(container, SWT.NONE);
		// Top-aligned so the label sits beside the first row of the taller role table.
		l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		l.setText("Roles");
		
		rolesCheckList = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.FULL_SELECTION);
		// The table takes the spare space in both directions when the dialog is resized.
		rolesCheckList.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		rolesCheckList.setContentProvider(new ArrayContentProvider());
		rolesCheckList.addCheckStateListener(new ICheckStateListener() {
			// Set while processCheckedRoles runs, so any check event raised during that call is
			// ignored instead of starting another pass.
			private boolean skipRecursiveEvent = false;
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (!skipRecursiveEvent) {
					skipRecursiveEvent = true;
					processCheckedRoles((Role)event.getElement(), event.getChecked());
					skipRecursiveEvent = false;
				}
			}
		});
		// Sorts rows by their label text, ignoring case. With no label provider set, that label is
		// the role's toString.
		rolesCheckList.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		
		return area;
	}
	
	private void setRolesInput() {
		rolesCheckList.setInput(roles);
		// check DvConnectRole by default
		for (Role role : roles) {
			if (role.getType() == Role.Type.DvConnectRole) {
				rolesCheckList.setChecked(role, true);
				break;
			}
		}
	}
	
	private void processCheckedRoles(Role newRole, boolean checked) {
		// Snapshot of the checked roles, including the user's click, taken before any automatic
		// changes below.
		List<Role> checkedRoles = getCheckedRoles();
		// check roles for checked events
		if (checked && !newRole.getType().getRequiredRoles().isEmpty() && newRole.isStatic()) {
			List<Role.Type> requiredRoleTypes = newRole.getType().getRequiredRoles();
			List<Role> requiredRoles = new ArrayList<Role>();
			for (Role role : roles) {
				if (requiredRoleTypes.contains(role.getType())) {
					requiredRoles.add(role);
				}
			}
			// Leaves only the required roles that are still unchecked.
			requiredRoles.removeAll(checkedRoles);
			if (!requiredRoles.isEmpty()) {
				for (Role requiredRole: requiredRoles) {
					rolesCheckList.setChecked(requiredRole, true);
				}
			}
		}
		// uncheck roles for unchecked events
		if (!checked && newRole.isStatic()) {
			List<Role> rolesToUncheck = new ArrayList<Role>();
			for (Role role: checkedRoles) {
				if (role.getType().getRequiredRoles().contains(newRole.getType())) {
					rolesToUncheck.add(role);
				}
			}
			if (!rolesToUncheck.isEmpty()) {
				for (Role requiredRole: rolesToUncheck) {
					rolesCheckList.setChecked(requiredRole, false);
				}
			}
		}
		
		// Revalidates because the checked set may have changed, possibly to empty.
		validateFields();
	}
	
	private List<Role> getCheckedRoles() {
		List<Role> checkedRoles = new ArrayList<>();
		// getCheckedElements returns Object[], so each element is cast back to Role.
		for (Object roleObject: rolesCheckList.getCheckedElements()) {
			checkedRoles.add((Role)roleObject);
		}
		return checkedRoles;
	}
	
	@Override
	protected void okPressed() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// Read inside run so the roles sent are those checked when Create is pressed. A
				// failing createUser skips the close and leaves the dialog open.
				List<Role> checkedRoles = getCheckedRoles();
				backEnd.getUserService().createUser(userNameField.getText(), passwordField.getText(), checkedRoles);
				NewUserForm.super.okPressed();
			}
		}, "Can`t create new user", () -> ServerVersion.getServerVersion(backEnd));
	}

	private ModifyListener modifyListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validateFields();
		}
	};

	private void validateFields() {
		// Checks run in order: name, password match, empty password, roles. The first failure sets
		// its message and returns with Create disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		
		String name = userNameField.getText();
		if (name.isEmpty() || name.contains(",") || name.contains(" ") || name.contains("\t") || name.contains("\n")) {
			setErrorMessage("Illegal user name. It can`t be empty and can`t contain whitespaces or comma");
			return;
		}

		if (!passwordConfirmField.getText().equals(passwordField.getText())) {
			setErrorMessage("Password in both fields must match");
			return;
		}

		if (passwordField.getText().isEmpty()) {
			setErrorMessage("Empty password not allowed");
			return;
		}
		
		// An empty check list blocks Create. setRolesInput does not run validation itself, so the
		// default check counts only once a later edit or click triggers validateFields.
		if (rolesCheckList.getCheckedElements().length == 0) {
			setErrorMessage("Check at least one role");
			return;
		}
		
		// all ok
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

}
