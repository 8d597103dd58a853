/*
 * Manages users, roles and permissions through the server and checks each change by reading it
 * back. The first test follows a user through creation, a password change, a real login as that
 * user, a blocked login, a rename and removal. The second edits the actions of a role's
 * permission. The third grants a permission on two views at once and reads it back as one shared
 * entry.
 */
package com.tellenia.dv.gui.admin.backend.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class UserServiceTest extends ServerTestSupport {

    /**
     * Looks up a user by exact name in the current list and gives null when none matches, which
     * the removal checks rely on.
     */
    private static User user(UserService service, String name) throws BackEndException {
        return service.getUsers().stream().filter(u -> u.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void usersAndRolesFromCreateToRemove() throws Exception {
        UserService service = backEnd.getUserService();
        service.createRole("analyst");
        Role analyst = service.getRole("analyst");
        service.createUser("ann", "pw1", Collections.singletonList(analyst));
        User ann = user(service, "ann");
        assertEquals("[analyst]", ann.getRoles().toString());

        service.changePassword(ann, "pw2");
        // A separate BackEnd logs in with the new password, so the change is proven by a real
        // connection. It has no event broker set.
        BackEnd asAnn = new BackEnd();
        asAnn.connect(HOST, PORT, false, "ann", "pw2", database(UserServiceTest.class), "ann", null);
        assertEquals("ann", asAnn.getCurrentUser());
        asAnn.disconnect();

        service.allowUserLogin(ann, false);
        // The user list is refreshed so the login flag is read from the server and not from the
        // earlier User object.
        service.refresh();
        assertFalse(user(service, "ann").isLoginAllowed());
        // With login disallowed, connecting even with the right password fails with
        // BackEndException.
        assertThrows(BackEndException.class,
                () -> new BackEnd().connect(HOST, PORT, false, "ann", "pw2", database(UserServiceTest.class), "ann", null));

        // Each step looks the user up again under its current name instead of reusing an earlier
        // object.
        service.renameUser(user(service, "ann"), "anna");
        service.removeUser(user(service, "anna"));
        assertNull(user(service, "anna"));
        service.removeRole(service.getRole("analyst"));
        assertNull(service.getRole("analyst"));
    }

    @Test
    void permissionsOfARoleOnAResource() throws Exception {
        UserService service = backEnd.getUserService();
        service.createRole("reader");
        service.addRolePermission(service.getRole("reader"), "views", "R");
        Permission permission = service.getRole("reader").findPermission("views");
        // The "R" permission allows READ only, and DELETE stays off until it is added.
        assertTrue(permission.isAllowed(Permission.Action.READ));
        assertFalse(permission.isAllowed(Permission.Action.DELETE));

        // Turning DELETE on adds D, giving "RD". The permission is read back from the role rather
        // than from the object held before the change.
        service.alterPermissionRule(permission, Permission.Action.DELETE, true);
        permission = service.getRole("reader").findPermission("views");
        assertEquals("RD", permission.getPermissionString());

        service.removeRolePermission(permission);
        assertNull(service.getRole("reader").findPermission("views"));
    }

    @Test
    void permissionGrantedToTwoTablesLoadsAsOneSharedPermission() throws Exception {
        SchemaService schemas = backEnd.getSchemaService();
        schemas.importView("CREATE VIEW views.a AS SELECT 1 AS id");
        schemas.importView("CREATE VIEW views.b AS SELECT 1 AS id");
        List<Table> tables = Arrays.asList(schemas.getTable("views", "a", Table.Type.VIRTUAL_VIEW),
                schemas.getTable("views", "b", Table.Type.VIRTUAL_VIEW));
        UserService service = backEnd.getUserService();
        service.createRole("editor");
        // A transient permission for the role with a placeholder resource name stands for the
        // grant to apply to the selected tables.
        ResourcePermission granted = ResourcePermission.createTransientPermission(service.getRole("editor"), "<selected>");
        // The grant is wrapped in a new ArrayList, so the call receives a mutable list.
        service.updateTablePermissions(tables, new ArrayList<ResourcePermission>(Arrays.asList(granted)));

        List<ResourcePermission> shared = service.findTablePermissions(tables);
        // Identical grants on both views merge into one entry, and the grant reads back with the
        // full action string CRUDEAL.
        assertEquals(1, shared.size());
        assertEquals("editor", shared.get(0).getRole().getName());
        assertEquals("CRUDEAL", shared.get(0).getPermissionString());
    }
}
