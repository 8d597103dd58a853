/*
 * Exercises virtual schema editing against the server. A schema is created and filled with an
 * imported view, a copy of that view and a procedure made through a SQL script. It is then cut
 * back, renamed and dropped, with the schema refreshed after changes so its cached tables match
 * the server. A second test shows that views made from two sources sharing one name get distinct
 * names in the target schema.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Queries.JdbcSession;
import com.tellenia.dv.gui.admin.backend.utils.TableInfo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class VirtualSchemaTest extends ServerTestSupport {

    /**
     * Joins the names of tables or columns in list order. Anything that is not a Table is cast to
     * Column, so any other element type would throw.
     */
    private static String names(java.util.List<?> items) {
        return items.stream().map(i -> i instanceof Table ? ((Table) i).getName() : ((Column) i).getName())
                .collect(Collectors.joining(","));
    }

    @Test
    void schemaViewsAndProceduresFromCreateToDrop() throws Exception {
        SchemaService service = backEnd.getSchemaService();
        VirtualSchema schema = service.createVirtualSchema("sales");
        assertNotNull(schema);

        service.importView("CREATE VIEW sales.base AS SELECT 1 AS id, 'a' AS name");
        service.refreshSchema(schema);
        Table base = service.getTable("sales", "base", Table.Type.VIRTUAL_VIEW);
        assertEquals("id,name", names(service.getTableColumns(base)));

        // A view made over base inside the same schema cannot reuse the name, so it gets the _1
        // suffix, and its SQL reads from the quoted "sales.base" source.
        service.createVirtualView(schema, TableInfo.from(base), false);
        schema = service.getVirtualSchema("sales");
        Table copy = service.getTable("sales", "base_1", Table.Type.VIRTUAL_VIEW);
        assertTrue(copy.getDefinition().getSqlDefinition().contains("FROM \"sales.base\""));

        JdbcSession session = backEnd.getQueryService().createJdbcSession(true);
        // The procedure is created through a script session. The ';;' separator keeps the
        // semicolon inside BEGIN...END from splitting the statement, and the session is closed
        // before the refresh picks the procedure up.
        backEnd.getQueryService().executeScript(session,
                "CREATE VIRTUAL PROCEDURE sales.total(IN n integer) RETURNS (t integer) AS BEGIN SELECT n + 1 AS t; END", 10, ";;",
                new AtomicBoolean());
        session.close();
        service.refreshSchema(schema);
        Table proc = service.getProcedure("sales", "total");
        assertNotNull(proc);
        // Parameters list the input n and then the result column t.
        assertEquals("n,t", names(service.getProcedureParameters(proc)));
        service.dropVirtualProcedure(proc);
        service.dropVirtualView(copy);
        service.refreshSchema(schema);
        // After both drops and a refresh, only the imported view remains and there are no
        // procedures.
        assertEquals("base", names(schema.getTables()));
        assertEquals("", names(schema.getProcedures()));

        // After the rename, the old name no longer resolves, so the schema must be fetched under
        // its new name before it can be dropped.
        service.renameVirtualSchema(schema, "sales2");
        assertNull(service.getVirtualSchema("sales"));
        service.dropVirtualSchema(service.getVirtualSchema("sales2"));
        assertNull(service.getVirtualSchema("sales2"));
    }

    @Test
    void viewsOfTwoTablesWithOneNameGetTwoNames() throws Exception {
        SchemaService service = backEnd.getSchemaService();
        service.createVirtualSchema("east");
        service.createVirtualSchema("west");
        VirtualSchema hub = service.createVirtualSchema("hub");
        service.importView("CREATE VIEW east.item AS SELECT 1 AS id");
        service.importView("CREATE VIEW west.item AS SELECT 2 AS id");
        service.createVirtualViews(hub, Arrays.asList(
                TableInfo.from(service.getTable("east", "item", Table.Type.VIRTUAL_VIEW)),
                TableInfo.from(service.getTable("west", "item", Table.Type.VIRTUAL_VIEW))), true);
        // Both sources are named item; the second one in list order gets the _1 suffix in hub.
        assertEquals("item,item_1", names(service.getVirtualSchema("hub").getTables()));
    }
}
