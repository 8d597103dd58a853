/*
 * Checks that renaming a user after the shell holding its details pane is disposed raises no
 * exception. The pane is given the user, the shell is disposed, and then the user is renamed, all
 * inside the display's data-binding realm.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.backend.users.UserType;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The user details pane under a shell, as the user management part holds it.
 */
class UserDetailsTest {

    @Test
    void renameAfterTheShellIsDisposedLeavesTheOldPaneAlone() {
        Display display = Display.getDefault();
        // The display realm is the default only inside this lambda, so every step that binds the
        // pane runs there.
        Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
            User user = new User("ann", true, UserType.OTHER);
            Shell shell = new Shell(display);
            new UserDetails(shell, null, null).setUser(user);
            // After this the pane's widgets are gone, but the user object can still be renamed.
            shell.dispose();

            assertDoesNotThrow(() -> user.setName("ann2"));
        });
    }
}
