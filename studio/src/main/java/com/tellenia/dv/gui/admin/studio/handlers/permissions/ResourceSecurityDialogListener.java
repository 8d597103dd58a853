/*
 * Handles a click on a permission row's "Change" button: it selects that row in the form's
 * permission table, finds the resource type and rejects any type other than column, table or view
 * with an error dialog. Otherwise it opens a SecurityDialog filled from the permission. On OK it
 * writes the four edited strings back and asks the form to validate only if one of them differs.
 * init must supply the permission before any click, and the label provider calls it on every cell
 * update.
 */
package com.tellenia.dv.gui.admin.studio.handlers.permissions;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.users.ResourcePermission;
import com.tellenia.dv.gui.admin.backend.users.ResourceType;
import com.tellenia.dv.gui.admin.studio.ui.users.SecurityDialog;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceSecurityDialogListener extends SelectionAdapter {
	private static Logger LOG = LoggerFactory
			.getLogger(ResourceSecurityDialogListener.class);

	private final SetResourcePermissionsForm form;
	private final TableViewer permissionList;
	private ResourcePermission permission;
	/**
	 * This is cached after the first successful lookup. It stays null if a lookup failed, so the
	 * next click asks the backend again.
	 */
	private ResourceType resourceType;

	public ResourceSecurityDialogListener(SetResourcePermissionsForm form) {
		this.form = form;
		permissionList = form.getPermissionList();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Selecting the row first shows the user which permission the dialog is editing.
		permissionList.setSelection(new StructuredSelection(permission));
		if (resourceType == null) {
			resourceType = getResourceType(permission);
		}
		// A null type, from a failed lookup, counts as unsupported here, so the user gets the
		// error dialog.
		boolean supported = supported(resourceType);
		if (!supported) {
			MessageDialog
					.openError(
							e.display.getActiveShell(),
							"Editing security rules denied",
							"You can edit security rules only for Column, Table or View.");
			return;
		}

		SecurityDialog dialog = new SecurityDialog(e.display.getActiveShell());
		// The constraint starts as whatever the permission currently holds.
		dialog.setInitialValues(permission.getResource(), resourceType,
				permission.getCondition(), permission.getConstraint(), permission.getMask(),
				permission.getMaskOrder());

		if (dialog.open() == Window.OK) {
			String condition = dialog.getCondition();
			String constraint = dialog.getConstraintStr();
			String mask = dialog.getMask();
			String maskOrder = dialog.getMaskOrderStr();

			// This comparison reads the permission's current getters, so it runs before
			// setSecurityPermissions replaces them with the dialog's values.
			boolean changed = changed(condition, constraint, mask, maskOrder);
			permission.setSecurityPermissions(condition, constraint, mask,
					maskOrder);
			// The values are written back on every OK, but the form is validated only when a value
			// actually differs.
			if (changed) {
				form.validate();
			}
		}
	}

	private boolean changed(String condition, String contstraint, String mask,
			String maskOrder) {
		// StringUtils.equals treats two nulls as equal, so null against null is not a change,
		// while null against "" is.
		boolean conditionChanged = !StringUtils.equals(
				permission.getCondition(), condition);
		boolean constraintChanged = !StringUtils.equals(
				permission.getConstraint(), contstraint);
		boolean maskChanged = !StringUtils.equals(permission.getMask(), mask);
		boolean maskOrderChanged = !StringUtils.equals(permission.getMaskOrder(), maskOrder);
		if (conditionChanged || constraintChanged || maskChanged || maskOrderChanged) {
			return true;
		}
		return false;
	}

	public void init(ResourcePermission permission) {
		this.permission = permission;
	}

	private ResourceType getResourceType(ResourcePermission permission) {
		String resourceName = permission.getResource();
		try {
			return form.getBackend().getUserService()
					.getResourceType(resourceName);
		} catch (BackEndException e) {
			// The failure is only logged. The null that is returned makes the click show the
			// unsupported-type error.
			LOG.error("Error happened when trying to find resource type", e);
			return null;
		}
	}

	private boolean supported(ResourceType resourceType) {
		if (resourceType == ResourceType.COLUMN ||
				resourceType == ResourceType.TABLE ||
				resourceType == ResourceType.VIEW) {
			return true;
		} else {
			return false;
		}
	}
}
