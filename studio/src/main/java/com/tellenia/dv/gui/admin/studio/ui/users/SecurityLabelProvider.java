/*
 * Puts a Change button into a permission column cell in place of text. Each button, its
 * SecurityDialogListener and the TableEditor that places it are kept in two maps keyed by
 * Permission. The first update for a permission creates them, and later updates reuse them, so map
 * lookups depend on Permission equality. dispose(Permission) frees one row's widgets, and
 * dispose() frees all of them.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.users.Permission;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class SecurityLabelProvider extends ColumnLabelProvider {
    private final TableViewer permissionList;
    private final UserActions userActions;

    private final Map<Permission, ImmutablePair<Button, SecurityDialogListener>> controls = new HashMap<>();
    private final Map<Permission, TableEditor> editors = new HashMap<>();

    public SecurityLabelProvider(TableViewer permissionList, UserActions userActions) {
        this.permissionList = permissionList;
        this.userActions = userActions;
    }

    @Override
    public void update(ViewerCell cell) {
        TableItem item = (TableItem) cell.getItem();
        Permission permission = (Permission) cell.getElement();
        // Only the first update for a permission creates its button and editor; later updates find
        // them in the maps.
        if (!controls.containsKey(permission)) {
            Button button = createControl(permission, cell);
            createEditor(permission, button, item, cell);
        }
        ImmutablePair<Button, SecurityDialogListener> recycledPair = controls.get(permission);
        SecurityDialogListener listener = recycledPair.getRight();
        // Re-binds the listener to the current element, which may be a different but equal
        // Permission instance.
        listener.init(permission);
        // Moves the button to follow the row's current bounds.
        editors.get(permission).layout();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Each button is disposed explicitly, because disposing a TableEditor leaves its control
        // alive.
        controls.values().forEach(v -> v.getLeft().dispose());
        editors.values().forEach(TableEditor::dispose);
        controls.clear();
        editors.clear();
    }

    public void dispose(Permission permission) {
        ImmutablePair<Button, SecurityDialogListener> control = controls.remove(permission);
        control.getLeft().dispose();
        TableEditor editor = editors.remove(permission);
        editor.dispose();
        // Rows below the removed one shift, so the remaining editors are laid out again to follow
        // them.
        editors.values().forEach(TableEditor::layout);
    }

    private TableEditor createEditor(Permission permission, Button button, TableItem item, ViewerCell cell) {
        final TableEditor editor = new TableEditor(permissionList.getTable());
        editor.grabHorizontal = true;
        editor.grabVertical = true;
        editor.setEditor(button, item, cell.getColumnIndex());
        editors.put(permission, editor);
        return editor;
    }

    private Button createControl(Permission permission, ViewerCell cell) {
        // The table is the button's parent, because a TableEditor places a control that is a child
        // of its table.
        Button button = new Button((Composite) cell.getViewerRow().getControl(), SWT.NONE);
        button.setText("Change");
        SecurityDialogListener listener = new SecurityDialogListener(permissionList, userActions);
        button.addSelectionListener(listener);
        controls.put(permission, new ImmutablePair<>(button, listener));
        return button;
    }

}
