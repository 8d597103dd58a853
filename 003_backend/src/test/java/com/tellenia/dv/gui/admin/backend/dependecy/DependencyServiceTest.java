package com.tellenia.dv.gui.admin.backend.dependecy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.UserService;

import java.util.List;

import org.junit.jupiter.api.Test;

class DependencyServiceTest extends ServerTestSupport {

    @Test
    void viewAndPermissionDependOnAView() throws Exception {
        SchemaService schemas = backEnd.getSchemaService();
        schemas.importView("CREATE VIEW views.base AS SELECT 1 AS id");
        schemas.importView("CREATE VIEW views.top AS SELECT id FROM views.base");
        UserService users = backEnd.getUserService();
        users.createRole("reader");
        users.addRolePermission(users.getRole("reader"), "views.base", "R");
        Table base = schemas.getTable("views", "base", Table.Type.VIRTUAL_VIEW);

        DependencyService service = backEnd.getDependencyService();
        List<Dependency> deps = service.findDependencies(base);
        service.sortDependencies(deps);
        assertEquals("[views.top, reader]", deps.toString());
        assertEquals(Dependency.Type.VIEW, deps.get(0).getType());
        assertEquals("views.base", deps.get(0).getParentResourceName());

        List<Permission> permissions = service.retrievePermissions(service.getPermissionDependencies(deps));
        assertEquals("R", permissions.get(0).getPermissionString());
        assertEquals(1, service.filter(deps, Dependency.Type.PERMISSION).size());

        assertTrue(service.findDependencies(schemas.getVirtualSchema("views")).containsAll(deps));
        assertTrue(service.getDependencyGraph().containsAll(deps));
    }
}
