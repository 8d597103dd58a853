/*
 * Turns user-management requests from the studio UI into calls on the back end's user service,
 * dialog forms, or workbench commands. Most back-end changes run inside UiTools.safeExecute, which
 * receives an error message and a supplier of the server version. Rules about the administrator,
 * system roles and the admin role are checked here first, and a refusal shows an information
 * dialog without calling the back end. Removals also need a yes from the notification service's
 * confirm prompt. All methods share the back end, which setBackEnd can replace.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.ResourceType;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class UserActions {

    /**
     * Each wrapped action reads this field when it runs, not when it is built, so after setBackEnd
     * every later call goes to the new back end.
     */
    private IBackEnd backEnd;
    private IHelpService helpService;
    private NotificationService notificationService;
    private ECommandService commandService;
    private EHandlerService handlerService;

    public UserActions(final IBackEnd backEnd, final IHelpService helpService, final NotificationService notificationService,
            final ECommandService commandService, final EHandlerService handlerService) {
        this.backEnd = backEnd;
        this.helpService = helpService;
        this.notificationService = notificationService;
        this.commandService = commandService;
        this.handlerService = handlerService;
    }

    /**
     * Sets one action flag of a permission rule to the given value, through the user service's
     * alterPermissionRule.
     */
    public void alterPermission(final Permission permission, final Permission.Action action, final Boolean actionValue) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().alterPermissionRule(permission, action, actionValue);
            }
        }, "Can`t update permission", () -> ServerVersion.getServerVersion(backEnd));
    }

    /**
     * Moves a permission to another resource name and returns the boolean that safeExecute reports
     * for the call.
     */
    public boolean alterPermission(final Permission permission, final String newResource) {
        return UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().alterPermissionResource(permission, newResource);
            }
        }, "Can`t update permission", () -> ServerVersion.getServerVersion(backEnd));

    }

    /**
     * Passes all seven arguments through unchanged to the user service, and returns the boolean
     * that safeExecute reports.
     */
    public boolean changeSecurityPermissions(final String roleName, final String resourceName, final String permissions,
            final String condition, final Boolean isConstraint, final String mask, final Integer maskOrder) {

        return UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().changeSecurityPermissions(roleName, resourceName, permissions, condition, isConstraint,
                        mask, maskOrder);
            }
        }, "Can`t change security permissions", () -> ServerVersion.getServerVersion(backEnd));
    }

    public void createPermission(final Role role) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                // Picks a resource name the role does not use yet. For example, if "resource" and
                // "resource_1" exist, the loop stops at i = 2 and the permission is added as
                // "resource_2" with full permissions.
                String dummyResource = "resource";
                if (role.findPermission(dummyResource) != null) {
                    int i = 1;
                    for (; role.findPermission(dummyResource + "_" + i) != null; i++) {
                        ;
                    }
                    dummyResource += "_" + i;
                }
                backEnd.getUserService().addRolePermission(role, dummyResource, Permission.FULL_PERMISSIONS);
            }
        }, "Can`t create permission", () -> ServerVersion.getServerVersion(backEnd));

    }

    public void addUserRole(final User user, final Role role) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().addUserRole(user, role);
            }
        }, "Can`t add new role to the user", () -> ServerVersion.getServerVersion(backEnd));
    }

    /**
     * The dialog is parented on the active shell of the current display, so this must run on the
     * SWT UI thread.
     */
    public void changeUserPassword(final User user) {
        final ChangeUserPasswordForm changeUserPassForm = new ChangeUserPasswordForm(Display.getCurrent().getActiveShell(),
                helpService, backEnd, user);
        changeUserPassForm.open();
    }

    public void createRole() {
        final NewRoleForm createRoleForm = new NewRoleForm(Display.getCurrent().getActiveShell(), helpService, backEnd);
        createRoleForm.open();
    }

    /**
     * Unlike createRole, the form is built inside safeExecute, so an exception thrown while
     * constructing or opening it is reported with this message.
     */
    public void createUser() {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                final NewUserForm createUserForm = new NewUserForm(Display.getCurrent().getActiveShell(), helpService, backEnd);
                createUserForm.open();
            }
        }, "Can`t open a form due to server error", () -> ServerVersion.getServerVersion(backEnd));
    }

    /**
     * Builds a new list of every role from the back end, then takes out the roles the user already
     * holds, using Role.equals. For example, all roles {A, B, C} and a user with {B} give [A, C].
     * Back-end errors are passed on to the caller.
     */
    public List<Role> getUserPossibleRoles(User user) throws BackEndException {
        List<Role> roles = new ArrayList<Role>();
        roles.addAll(backEnd.getUserService().getRoles());
        roles.removeAll(user.getRoles());
        return roles;
    }

    public void removeRole(final Role role) {

        // System roles are refused before any confirmation is asked.
        if (role.isStatic()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Operation not permitted",
                    "Removing a system role not allowed.");
            return;
        }
        // The role is removed only when the user answers yes to the confirmation.
        if (notificationService.confirm(Notification.Confirm.REMOVE_ROLE)) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    backEnd.getUserService().removeRole(role);
                }
            }, "Can`t remove role", () -> ServerVersion.getServerVersion(backEnd));
        }

    }

    public void removeRolePermission(final Permission permission) {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().removeRolePermission(permission);
            }
        }, "Can`t remove permission", () -> ServerVersion.getServerVersion(backEnd));
    }

    public void removeUser(final User user) {

        // The administrator can never be removed, and no confirmation is shown in that case.
        if (user.isAdmin()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Operation not permitted",
                    "Removing the administrator not allowed.");
            return;
        }
        if (notificationService.confirm(Notification.Confirm.REMOVE_USER)) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    backEnd.getUserService().removeUser(user);
                }
            }, "Can`t remove user", () -> ServerVersion.getServerVersion(backEnd));
        }

    }

    public void removeUserRole(final User user, final Role role) {
        // Only the admin role on the admin user is blocked. The admin can still lose other roles,
        // and other users can lose the admin role.
        if (user.isAdmin() && role.isAdminRole()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Operation not permitted",
                    "Removing the administration role from the administrator not allowed.");
            return;
        }
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getUserService().removeUserRole(user, role);
            }
        }, "Can`t remove role from user", () -> ServerVersion.getServerVersion(backEnd));
    }

    public void renameRole(final Role role) {
        // Renaming is blocked for system roles by the same isStatic test that removeRole uses.
        if (role.isStatic()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Operation not permitted",
                    "Renaming a system role not allowed.");
            return;
        }
        final RenameRoleForm renameUserForm = new RenameRoleForm(Display.getCurrent().getActiveShell(), helpService, backEnd,
                role);
        renameUserForm.open();
    }

    public void renameUser(final User user) {
        // The administrator cannot be renamed. Every other user gets the rename dialog.
        if (user.isAdmin()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Operation not permitted",
                    "Renaming the administrator not allowed.");
            return;
        }
        final RenameUserForm renameUserForm = new RenameUserForm(Display.getCurrent().getActiveShell(), helpService, backEnd,
                user);
        renameUserForm.open();
    }

    public void allowUserLogin(final User user, final boolean isLoginAllowed) {
        // Uses a lambda where the other methods use an anonymous class. The error message is the
        // same whether login is being allowed or forbidden.
        UiTools.safeExecute(() -> {
            backEnd.getUserService().allowUserLogin(user, isLoginAllowed);
        }, "Can`t allow user login", () -> ServerVersion.getServerVersion(backEnd));

    }

    /**
     * Replaces the back end for every later action and every form opened after this call.
     */
    public void setBackEnd(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    public void openInSqlEditor(final String sql, final boolean run) {
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
        // The show-query flag is the inverse of run. For example, run = true sends "false".
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(!run));
        callCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
    }

    /**
     * The parameter map keys must match the parameter ids of the command. The handler service runs
     * whatever handler is active for the command.
     */
    public void callCommand(String commandID, Map<String, Object> parameters) {
        ParameterizedCommand command = commandService.createCommand(commandID, parameters);
        handlerService.executeHandler(command);
    }

    /**
     * Errors from the back end are passed on to the caller.
     */
    public ResourceType getResourceType(String resourceName) throws BackEndException {
        return backEnd.getUserService().getResourceType(resourceName);
    }

    /**
     * Compares the user's name with the back end's current-user value using String equality, so
     * the check is case-sensitive.
     */
    public boolean isCurrentUser(User user) {
        return backEnd.getCurrentUser().equals(user.getName());
    }

}
