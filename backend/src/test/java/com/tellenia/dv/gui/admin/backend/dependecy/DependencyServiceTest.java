/*
 * Checks dependency lookups against views, a procedure and a role permission created on the
 * server. The first test finds what depends on a view, sorts the result, and resolves the
 * permission entries to Permission objects. The second checks lookups by name in both directions:
 * CHILDREN yields what a view reads, and PARENTS yields what reads it, across more than one level.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Queries.JdbcSession;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.dependecy.DependencyService.DependencyType;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.UserService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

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
        // base has two dependents: the view that selects from it and the role holding a permission
        // on it. After sorting, the view comes before the role.
        List<Dependency> deps = service.findDependencies(base);
        service.sortDependencies(deps);
        assertEquals("[views.top, reader]", deps.toString());
        assertEquals(Dependency.Type.VIEW, deps.get(0).getType());
        assertEquals("views.base", deps.get(0).getParentResourceName());

        // Permission dependencies are picked out of the list and resolved to the role's
        // permission, whose string is the "R" granted above.
        List<Permission> permissions = service.retrievePermissions(service.getPermissionDependencies(deps));
        assertEquals("R", permissions.get(0).getPermissionString());
        assertEquals(1, service.filter(deps, Dependency.Type.PERMISSION).size());

        // Dependencies found for the whole schema include those of its view, and the server-wide
        // graph includes them as well.
        assertTrue(service.findDependencies(schemas.getVirtualSchema("views")).containsAll(deps));
        assertTrue(service.getDependencyGraph().containsAll(deps));
    }

    /** Each dependency as "parent>name", sorted. */
    private static String edges(List<Dependency> deps) {
        // Sorting makes the result independent of the order in which the service returns edges.
        return deps.stream().map(d -> d.getParentResourceName() + ">" + d.getName()).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void childrenAreWhatAViewReadsAndParentsWhatReadsIt() throws Exception {
        SchemaService schemas = backEnd.getSchemaService();
        schemas.importView("CREATE VIEW views.src AS SELECT 1 AS id");
        schemas.importView("CREATE VIEW views.mid AS SELECT id FROM views.src");
        JdbcSession session = backEnd.getQueryService().createJdbcSession(true);
        backEnd.getQueryService().executeScript(session,
                "CREATE VIRTUAL PROCEDURE views.total() RETURNS (n integer) AS BEGIN SELECT SUM(id) AS n FROM views.mid; END", 10, ";;",
                new AtomicBoolean());
        session.close();

        DependencyService service = backEnd.getDependencyService();
        // The CHILDREN of mid is only the edge to src, the single view it selects from.
        assertEquals("[views.mid>views.src]", edges(service.findDependencies("views.mid", "VIEW", DependencyType.CHILDREN)));
        // The PARENTS of src include mid and also total, which reads mid, so the lookup goes
        // beyond the first level. Each edge keeps its own parent name.
        assertEquals("[views.mid>views.src, views.total>views.mid]", edges(service.findDependencies("views.src", "VIEW", DependencyType.PARENTS)));
    }
}
