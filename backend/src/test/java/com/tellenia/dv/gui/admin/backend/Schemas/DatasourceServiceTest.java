/*
 * Drives the data source service through a live server connection. A PostgreSQL data source added
 * with the shared helper shows up both in the dynamic data source names and as a schema. It
 * survives a metadata refresh, and it leaves both lists once removed. A second test reads the
 * analytical storage alias reported by the server and checks that no such storage is configured.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;

import org.junit.jupiter.api.Test;

class DatasourceServiceTest extends ServerTestSupport {

    @Test
    void createListRefreshAndRemove() throws Exception {
        DatasourceService service = backEnd.getDatasourceService();
        SchemaService schemas = backEnd.getSchemaService();
        addPostgres("pg");
        assertTrue(service.getDynamicDataSourceNames().contains("pg"));
        Schema schema = schemas.getSchema("pg");
        assertNotNull(schema);
        assertEquals("postgresql", schema.getTranslatorName());
        // The helper sets the model properties to a single key=value pair. The greedy regex strips
        // everything up to the last '=', so only the value "false" is left to compare.
        assertEquals("false", schema.getModelProperties().replaceAll(".*=", ""));

        service.refreshDatasourceMetadata("pg");
        assertNotNull(schemas.getSchema("pg"));

        service.removeDatasource("pg");
        assertFalse(service.getDynamicDataSourceNames().contains("pg"));
        assertNull(schemas.getSchema("pg"));
    }

    @Test
    void analyticalStorageAliasComesFromTheServer() throws Exception {
        assertEquals("dwh", backEnd.getDatasourceService().getDwhAlias());
        assertFalse(backEnd.getDatasourceService().isDWHConfigured());
        assertFalse(backEnd.getSchemaService().hasDWH());
    }
}
