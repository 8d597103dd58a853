/*
 * Creates optimizations on views of the virtual schema mart and checks enabling, deleting,
 * recommended indexes and the stored distribution style. The schema is made once for the class,
 * and each test imports its own view (orders, items or lines), so no two tests share a view.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Optimizations of a view; the job model needs a display (see JobServiceTest).
 */
class OptimizationTest extends ServerTestSupport {

    @BeforeAll
    static void createSchema() throws Exception {
        // Runs once before all the tests, which is why it is static and uses the static backEnd.
        backEnd.getSchemaService().createVirtualSchema("mart");
    }

    private static Table view(String name) throws Exception {
        SchemaService schemas = backEnd.getSchemaService();
        // The view returns one row with a single column, id, which the recommended index below
        // names.
        schemas.importView("CREATE VIEW mart." + name + " AS SELECT 1 AS id");
        return schemas.getTable("mart", name, Table.Type.VIRTUAL_VIEW);
    }

    @Test
    void createEnableAndDelete() throws Exception {
        JobService service = backEnd.getJobService();
        Table orders = view("orders");
        Optimization opt = service.createOptimization(orders, false, false);
        // With both flags false, the new optimization is a MAT_TABLE and starts disabled.
        assertEquals(Optimization.MaterializationType.MAT_TABLE, opt.getType());
        assertFalse(opt.isEnabled());
        // findOptimization looks the optimization up by the view's full name.
        assertEquals(opt.getId(), service.findOptimization(orders.getFullName()).getId());

        service.enableOptimization(opt, true, false);
        // Refresh before the lookup, so that the model shows the enabled state.
        service.refresh();
        assertTrue(service.findOptimization(orders.getFullName()).isEnabled());

        // The optimization is found again rather than reusing opt, and is removed through a
        // one-element list.
        service.deleteOptimizations(Collections.singletonList(service.findOptimization(orders.getFullName())));
        service.refresh();
        assertNull(service.findOptimization(orders.getFullName()));
    }

    @Test
    void recommendedIndexesCreateRejectAndDelete() throws Exception {
        JobService service = backEnd.getJobService();
        Optimization opt = service.createOptimization(view("items"), false, false);
        // A manual, single-column index on id, accepted from the start.
        service.createRecommendedIndexes(Collections.singletonList(new RecommendedIndex(0, opt.getId(), 0, "id",
                RecommendedIndex.Type.MANUAL, RecommendedIndex.Kind.SINGLE, RecommendedIndex.Status.ACCEPTED, 0)));
        List<RecommendedIndex> indexes = service.getRecommendedIndexes(opt);
        assertEquals(1, indexes.size());
        assertEquals("id", indexes.get(0).getColumnName());
        assertEquals(RecommendedIndex.Status.ACCEPTED, indexes.get(0).getStatus());

        // The status change is read back through a fresh getRecommendedIndexes call.
        service.setIndexStatus(indexes.get(0), RecommendedIndex.Status.REJECTED);
        assertEquals(RecommendedIndex.Status.REJECTED, service.getRecommendedIndexes(opt).get(0).getStatus());
        service.deleteRecommendedIndexes(indexes);
        assertTrue(service.getRecommendedIndexes(opt).isEmpty());
    }

    @Test
    void distributionStyleIsStoredOnlyWhenNotTheDefault() throws Exception {
        JobService service = backEnd.getJobService();
        Optimization opt = service.createOptimization(view("lines"), false, false);
        // A new optimization reads as EVEN; after setting KEY and then EVEN again, it reads EVEN.
        assertEquals(RedshitDistStyle.EVEN, service.getOptDiststyle(opt));
        service.setOptDiststyle(opt, RedshitDistStyle.KEY);
        assertEquals(RedshitDistStyle.KEY, service.getOptDiststyle(opt));
        service.setOptDiststyle(opt, RedshitDistStyle.EVEN);
        assertEquals(RedshitDistStyle.EVEN, service.getOptDiststyle(opt));
    }
}
