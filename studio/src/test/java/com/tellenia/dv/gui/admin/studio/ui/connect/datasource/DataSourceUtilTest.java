/*
 * Tests the helpers that edit and parse the comma-separated key=value string of data source
 * properties.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSourceUtilTest {

    @Test
    void catalogParameterIsAddedReplacedAndRemoved() {
        // The catalog entry is appended when absent, replaced at its place when present, and
        // removed, with its comma and any space after the comma, when the catalog is empty.
        assertEquals("importer.catalog=db1", DataSourceUtil.appendCatalogParam("", "db1"));
        assertEquals("a=1,importer.catalog=db1", DataSourceUtil.appendCatalogParam("a=1", "db1"));
        assertEquals("importer.catalog=db2,a=1", DataSourceUtil.appendCatalogParam("importer.catalog=db1,a=1", "db2"));
        assertEquals("a=1", DataSourceUtil.appendCatalogParam("importer.catalog=db1,a=1", ""));
        assertEquals("a=1", DataSourceUtil.appendCatalogParam("a=1, importer.catalog=db1", ""));
    }

    @Test
    void propertiesStringIsSplitIntoPairs() {
        // For a repeated key the later value wins, a piece without '=' is dropped, and only the
        // first '=' splits, so b keeps x=y.
        assertEquals(Map.of("a", "1", "b", "x=y"), DataSourceUtil.fromPropertiesStr("a=0,a=1,junk,b=x=y"));
    }
}
