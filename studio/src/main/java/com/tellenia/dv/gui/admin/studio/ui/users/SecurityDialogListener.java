/*
 * Handles clicks on a permission row's Change button. It selects that permission in the table,
 * works out the resource type, and opens SecurityDialog only for tables, views and columns. init
 * must bind the row's permission before any click. On OK, the dialog's values go to
 * UserActions.changeSecurityPermissions together with the role name, resource and permission
 * string, and then the table is refreshed.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.ResourceType;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityDialogListener extends SelectionAdapter {
    private static Logger LOG = LoggerFactory.getLogger(SecurityDialogListener.class);

    private final TableViewer permissionList;
    private final UserActions userActions;

    private Permission permission;
    /**
     * Cached after the first lookup that returns a type; a failed lookup leaves it null, so the
     * next click tries again.
     */
    private ResourceType resourceType;

    public SecurityDialogListener(TableViewer permissionList, UserActions userActions) {
        this.permissionList = permissionList;
        this.userActions = userActions;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Selects the clicked row first, so the table shows which permission is being edited.
        permissionList.setSelection(new StructuredSelection(permission));

        if (resourceType == null) {
            resourceType = getResourceType(permission);
        }
        boolean supported = supported(resourceType);
        // A failed lookup returns null and also ends up in this branch.
        if (!supported) {
            MessageDialog.openError(e.display.getActiveShell(), "Editing security rules denied", "You can edit security rules only for Column, Table or View.");
            return;
        }

        SecurityDialog dialog = new SecurityDialog(e.display.getActiveShell());
        dialog.setInitialValues(
                permission.getResource(),
                resourceType,
                permission.getCondition(),
                permission.getConstraint(),
                permission.getMask(),
                permission.getMaskOrder()
        );
        // On Cancel nothing is sent and the table is left as it is.
        if (dialog.open() == Window.OK) {
            userActions.changeSecurityPermissions(
                    permission.getRole().getName(),
                    permission.getResource(),
                    permission.getPermissionString(),
                    dialog.getCondition(),
                    dialog.isConstraint(),
                    dialog.getMask(),
                    dialog.getMaskOrder()
            );
            permissionList.refresh();
        }
    }

    public void init(Permission permission) {
        this.permission = permission;
    }

    private ResourceType getResourceType(Permission permission) {
        String resourceName = permission.getResource();
        try {
            return userActions.getResourceType(resourceName);
        } catch (BackEndException e) {
            // The error is logged and not rethrown; the caller then reports the resource as
            // unsupported.
            LOG.error("Error happened when trying to find resource type", e);
            return null;
        }
    }

    private boolean supported(ResourceType resourceType) {
        if (resourceType == ResourceType.COLUMN || resourceType == ResourceType.TABLE || resourceType == ResourceType.VIEW) {
            return true;
        }
        return false;
    }
}
