/*
 * Checks that renaming a role after the shell holding its details pane is disposed raises no
 * exception. The pane is given the role, the shell is disposed, and then the role is renamed, all
 * inside the display's data-binding realm.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.tellenia.dv.gui.admin.backend.users.Role;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The role details pane under a shell, as the user management part holds it.
 */
class RoleDetailsTest {

    @Test
    void renameAfterTheShellIsDisposedLeavesTheOldPaneAlone() {
        Display display = Display.getDefault();
        // runWithDefault makes the display realm the default only while the lambda runs, so the
        // pane's bindings are created on it.
        Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
            Role role = new Role("sales", false, Role.Type.UserDefined);
            Shell shell = new Shell(display);
            new RoleDetails(shell, null, null).setRole(role);
            // Disposing the shell takes the pane's widgets with it, while the role itself stays
            // alive.
            shell.dispose();

            assertDoesNotThrow(() -> role.setName("sales2"));
        });
    }
}
