/*
 * Checks the property-string parsers on literal input, with no server involved. The cases are the
 * generic comma-separated form, the JDBC semicolon form, the LDAP form that folds name parts into
 * one key, the model form with quoted commas, and a parser that adds a default validation query
 * only when none is given.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesParsersTest {

    @Test
    void schemaPropertiesKeepOrderTrimAndCommasOfTheLastValue() {
        // Spaces around host and its value are trimmed, and the quotes keep the comma of
        // tableTypes inside one value. The tail "a,b" has no key= after its comma, so it stays
        // whole in url. Key order follows the input.
        Map<String, String> props = new SchemaPropertiesParser().parse(" host = h1 ,importer.tableTypes=\"TABLE,VIEW\",url=a,b");
        assertEquals("[host, importer.tableTypes, url]", props.keySet().toString());
        assertEquals("h1", props.get("host"));
        assertEquals("\"TABLE,VIEW\"", props.get("importer.tableTypes"));
        assertEquals("a,b", props.get("url"));
        // Blank input gives an empty map, not an entry with an empty key.
        assertTrue(new SchemaPropertiesParser().parse("  ").isEmpty());
    }

    @Test
    void jdbcPropertiesSplitOnSemicolons() {
        Map<String, String> props = new JDBCPropertiesParser().parse("user=sa;password=p;w;ssl=true");
        assertEquals("sa", props.get("user"));
        // The piece "w" after the second semicolon has no '=', so it is joined back onto the
        // password value instead of starting a key.
        assertEquals("p;w", props.get("password"));
        assertEquals("true", props.get("ssl"));
    }

    @Test
    void ldapGathersUserDnAndNameParts() {
        Map<String, String> props = new LDAPSchemaPropertiesParser()
                .parse("user-dn=\"uid=admin\",CN=\"Manager\",DC=\"org\",search-tree=people");
        // CN and DC do not become keys. Their quotes are stripped and they are appended,
        // comma-joined, to user-dn, which is why the map holds only two entries.
        assertEquals("uid=admin,CN=Manager,DC=org", props.get("user-dn"));
        assertEquals("people", props.get("search-tree"));
        assertEquals(2, props.size());
    }

    @Test
    void modelValueMayHoldCommasInQuotes() {
        Map<String, String> props = new ModelPropertiesParser().parse("importer.schemaPattern=\"a,b\",importer.useFullSchemaName=false");
        assertEquals("\"a,b\"", props.get("importer.schemaPattern"));
        assertEquals("false", props.get("importer.useFullSchemaName"));
    }

    @Test
    void snowflakeAddsAValidationQueryOnlyWhenMissing() {
        // With no validation key the parser adds it in lowercase with "select 0". A key given in
        // uppercase counts as present and keeps its case, and no second key is added, as the size
        // of one shows.
        assertEquals("select 0", new SnowflakeSchemaPropertiesParser().parse("db=x").get("check-valid-connection-sql"));
        assertEquals("select 1",
                new SnowflakeSchemaPropertiesParser().parse("CHECK-VALID-CONNECTION-SQL=select 1").get("CHECK-VALID-CONNECTION-SQL"));
        assertEquals(1, new SnowflakeSchemaPropertiesParser().parse("CHECK-VALID-CONNECTION-SQL=select 1").size());
    }
}
