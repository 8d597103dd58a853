/*
 * Checks how TableNameInSource builds quoted, delimited names from its prefix, schema, platform
 * schema and table parts, and which parts each getter keeps depending on its flags.
 */
package com.tellenia.dv.core.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tellenia.dv.core.interfaces.DwhPlatform.TableNameInSource;

class DwhPlatformTest {

    private static TableNameInSource name(String schema, String byPlatform, String prefix, boolean full, boolean catalog, boolean inSource) {
        return new TableNameInSource(null, schema, byPlatform, '.', "t", "\"", prefix, full, catalog, inSource, false);
    }

    @Test
    void fullNameQuotesAndJoinsItsParts() {
        TableNameInSource n = name("s", "s", "c", true, true, true);
        assertEquals("\"s\".\"t\"", n.getFullName());
        // With all three flags set, the prefix c goes ahead of the quoted schema and table.
        assertEquals("\"c\".\"s\".\"t\"", n.getFullName(true, true, true));
        assertEquals("\"c\".\"s\".\"t\"", n.getTableNameByDwhPlatformInSource());
        assertEquals("c.s.t", n.getTableNameByDwhPlatform());
    }

    @Test
    void emptyPartsAreDroppedWithTheirDelimiter() {
        TableNameInSource n = name("s", null, null, true, false, true);
        assertEquals("", n.getPrefix());
        assertEquals("", n.getSchemaByPlatform());
        // With the platform schema and the prefix null, getFullName(true, true, false) keeps only
        // the quoted table, with no stray delimiter.
        assertEquals("\"t\"", n.getFullName(true, true, false));
        assertEquals("\"s\".\"t\"", n.getFullName(true));
        // With the last flag of name false, the schema is dropped even though it is set, leaving
        // only c and t.
        assertEquals("\"c\".\"t\"", name("s", "s", "c", true, true, false).getFullName(true, true, true));
    }

    @Test
    void schemaChoiceFollowsThePlatformSchema() {
        assertEquals("\"a\"", name("a", "b", null, true, false, true).getSchema(true, false));
        assertEquals("\"a\"", name("a", "a", null, true, false, true).getSchema(true, false));
        assertEquals("a", name("a", "a", null, true, false, true).getSchema(false, false));
        assertEquals("t", name("a", "a", null, false, false, true).getTableNameByDwhPlatform());
        // A null schema is quoted as the text null, not dropped.
        assertEquals("\"null\"", name(null, null, null, false, false, true).getSchema());
    }
}
