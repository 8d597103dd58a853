/*
 * Shows a "Change" button, through a TableEditor, in the permission table column instead of text.
 * It keeps one button, its dialog listener and one editor per permission, in two maps keyed by the
 * permission. update creates these widgets the first time a permission is seen. On every call it
 * refreshes the button's enabled state, points the listener at the current permission object and
 * re-lays out the editor. dispose(permission) tears down one row's widgets, and dispose() tears
 * down all of them.
 */
package com.tellenia.dv.gui.admin.studio.handlers.permissions;

import com.tellenia.dv.gui.admin.backend.users.ResourcePermission;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class ResourceSecurityLabelProvider extends ColumnLabelProvider {
	private final SetResourcePermissionsForm form;
	private final Map<ResourcePermission, ImmutablePair<Button, ResourceSecurityDialogListener>> controls = new HashMap<>();
	/**
	 * This shares its keys with controls. Entries are added together in update and removed
	 * together in dispose(permission).
	 */
	private final Map<ResourcePermission, TableEditor> editors = new HashMap<>();

	public ResourceSecurityLabelProvider(SetResourcePermissionsForm form) {
		this.form = form;
	}

	@Override
	public void update(ViewerCell cell) {
		TableItem item = (TableItem) cell.getItem();
		Object element = cell.getElement();
		ResourcePermission permission = (ResourcePermission) element;
		// Map lookup uses ResourcePermission equality, so an equal permission reuses the button
		// made for an earlier instance.
		if (!controls.containsKey(permission)) {
			Button button = createControl(permission, cell);
			createEditor(permission, button, item, cell);
		}

		// refresh enablement and listener target, then re-layout the editor
		controls.get(permission).getLeft()
				.setEnabled(permission.isEditable());
		// Rebinding on each update makes a click act on the element the viewer currently holds,
		// not the instance the button was first made for.
		controls.get(permission).getRight().init(permission);
		editors.get(permission).layout();
	}

	@Override
	public void dispose() {
		super.dispose();
		controls.values().forEach(v -> v.getLeft().dispose());
		editors.values().forEach(TableEditor::dispose);
		controls.clear();
		editors.clear();
	}

	/**
	 * dispose of widgets associated with permission.
	 */
	public void dispose(ResourcePermission permission) {
		// The permission must already have widgets from update, because both maps are expected to
		// hold it.
		ImmutablePair<Button, ResourceSecurityDialogListener> control = controls.remove(permission);
		control.getLeft().dispose();
		TableEditor editor = editors.remove(permission);
		editor.dispose();
		// The remaining editors are laid out again so their buttons are moved back over their own
		// cells.
		editors.values().forEach(TableEditor::layout);
	}

	private TableEditor createEditor(ResourcePermission permission, Button button,
			TableItem item, ViewerCell cell) {
		TableEditor editor = new TableEditor(form.getPermissionList().getTable());
		// Grabbing both directions makes the button fill the whole cell.
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		editor.setEditor(button, item, cell.getColumnIndex());
		editors.put(permission, editor);
		return editor;
	}

	/**
	 * Creates the "Change" button for this permission and registers it with
	 * its dialog listener in {@link #controls}.
	 */
	private Button createControl(ResourcePermission permission, ViewerCell cell) {
		Button button = new Button((Composite) cell.getViewerRow().getControl(), SWT.NONE);
		button.setText("Change");
		ResourceSecurityDialogListener listener = new ResourceSecurityDialogListener(form);
		button.addSelectionListener(listener);
		controls.put(permission, new ImmutablePair<Button, ResourceSecurityDialogListener>(button, listener));
		return button;
	}

}
