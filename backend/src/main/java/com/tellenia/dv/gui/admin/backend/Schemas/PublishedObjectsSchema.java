/*
 * Builds a synthetic PUBLISHED_OBJECTS schema from the published tables found among the given
 * schemas and virtual schemas. from scans the regular schemas first, then the virtual ones,
 * keeping each table whose full name is in the published set, in that order. published instead
 * asks SchemaService about one table.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.BackEndException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PublishedObjectsSchema extends Schema {
    private PublishedObjectsSchema() {
        super("PUBLISHED_OBJECTS");
    }

    public static PublishedObjectsSchema from(Set<String> publishedNames, List<Schema> schemas, 
            List<VirtualSchema> virtualSchema) {
        List<Table> published = new ArrayList<>();
        // The result is not deduplicated, so a table reachable through both lists is added once
        // per occurrence.
        schemas.stream().map(Schema::getTables).forEach(tables -> fill(tables, publishedNames, published));
        virtualSchema.stream().map(Schema::getTables).forEach(tables -> fill(tables, publishedNames, published));
        PublishedObjectsSchema schema = new PublishedObjectsSchema();
        schema.setTables(published);
        return schema;
    }

    public static boolean published(SchemaService schemaService, Table table) throws BackEndException {
        return schemaService.isObjectPublished(table.getFullName());
    }

    private static void fill(List<Table> tables, Set<String> publishedNames, List<Table> published) {
        List<Table> found = tables.stream().filter(table -> publishedNames.contains(table.getFullName())).collect(Collectors.toList());
        published.addAll(found);
    }
}
