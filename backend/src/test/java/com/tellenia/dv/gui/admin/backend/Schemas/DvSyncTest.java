/*
 * Runs the sync tool end to end between two server databases: this test's own connection, which
 * holds the sync_dv schema, and a second BackEnd opened on port 31001. Differences are first
 * listed and run with the first argument true, and the other side is checked to be unchanged. They
 * are then applied with false. Afterwards the other side holds the new view, the changed view body
 * and the job, and no differences remain.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncJobInfo;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The sync tool against two stand-in databases: this one, with sync_dv, and the other server that
 * the stand-in's setting sync.otherServer names (localhost:31001/tellenia).
 */
class DvSyncTest extends ServerTestSupport {

    /**
     * Renders each sync schema as name:TYPE[tables], joined by spaces, so a whole diff compares as
     * one string; for example, sales with one added view gives "sales:ADDED[orders]". The cast
     * means any element that is not a DvSyncSchema would throw ClassCastException.
     */
    private static String changes(List<VirtualSchema> schemas) {
        return schemas.stream().map(s -> s.getName() + ":" + ((DvSyncSchema) s).getType() + s.getTables().stream()
                .map(Table::getName).collect(Collectors.toList())).collect(Collectors.joining(" "));
    }

    @Test
    void listsAndAppliesTheDifferencesToTheOtherServer() throws Exception {
        BackEnd other = new BackEnd();
        other.setEventBroker(EVENT_BROKER);
        other.connect(HOST, 31001, false, ADMIN, ADMIN_PASSWORD, "tellenia", "other server", null);
        // The other side's views.total selects 2 while the local one selects 1, so the same view
        // name exists on both sides with different bodies.
        other.getSchemaService().importView("CREATE VIEW views.total AS SELECT 2 AS n");

        SchemaService schemas = backEnd.getSchemaService();
        JobService jobs = backEnd.getJobService();
        // The sync_dv schema is created on this side only; the other side never gets it.
        schemas.createVirtualSchema("sync_dv");
        VirtualSchema sales = schemas.createVirtualSchema("sales");
        schemas.importView("CREATE VIEW sales.orders AS SELECT 1 AS id");
        schemas.importView("CREATE VIEW views.total AS SELECT 1 AS n");
        jobs.createSQLJob("SELECT 1", "one", 1, 0, 0, 0);

        // sales and its view exist only here, so they are ADDED. views exists on both sides with
        // different bodies for total, so it is CHANGED. sync_dv does not appear in the list.
        assertEquals("sales:ADDED[orders] views:CHANGED[total]", changes(schemas.getDvSyncSchemas()));
        // The local SQL job has no counterpart on the other side, so exactly one job difference is
        // reported, typed CREATED.
        List<DvSyncJobInfo> created = jobs.fetchDvSyncJobsInfo();
        assertEquals(1, created.size());
        assertEquals(Job.DVSyncType.CREATED, created.get(0).getDvSyncType());
        Job job = jobs.createDvSyncJobFrom(created.get(0), new NonDisposableWritableList<>());

        // With true, the calls return what they would do without changing the other server: the
        // schema call yields one createVirtualSchema call and the job call one entry. The
        // refreshed reads below confirm that nothing reached the other side.
        assertEquals(List.of("EXEC SYSADMIN.createVirtualSchema(\"name\" => 'sales')"), schemas.dvSyncSchemas(true, List.of(sales)));
        assertEquals(1, jobs.syncJobs(true, List.of(job)).size());
        other.getSchemaService().refreshModel();
        other.getJobService().refresh();
        assertNull(other.getSchemaService().getVirtualSchema("sales"));
        assertTrue(other.getJobService().getJobs().isEmpty());

        // The same calls with false apply the changes. Schemas are applied before the tables
        // inside them, and tables are named by schema and view name.
        schemas.dvSyncSchemas(false, List.of(sales));
        schemas.dvSyncTables(false, "sales", List.of("orders"), null);
        schemas.dvSyncTables(false, "views", List.of("total"), null);
        jobs.syncJobs(false, List.of(job));

        // Both of the other side's caches are reloaded again, because the earlier reload ran
        // before anything was applied.
        other.getSchemaService().refreshModel();
        other.getJobService().refresh();
        assertEquals("orders", other.getSchemaService().getTable("sales", "orders", Table.Type.VIRTUAL_VIEW).getName());
        assertTrue(other.getSchemaService().getTable("views", "total", Table.Type.VIRTUAL_VIEW).getDefinition().getSqlDefinition()
                .contains("SELECT 1 AS n"));
        Job copy = other.getJobService().getJobs().get(0);
        assertEquals(job.getJobName(), copy.getJobName());
        assertEquals("SELECT 1", ((SqlJob) copy).getSql());
        // Once everything is applied, a fresh comparison finds no schema differences and no job
        // differences.
        assertEquals("", changes(schemas.getDvSyncSchemas()));
        assertTrue(jobs.fetchDvSyncJobsInfo().isEmpty());
        other.disconnect();
    }
}
