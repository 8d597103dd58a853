/*
 * Immutable value for one catalog object found by a metadata search, holding the same six fields
 * that MetadataSearchRequest's SQL selects: kind, name, dotted full name, description, schema and
 * owning object.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

public class MetadataItem {

    public enum Type {
        SCHEMA(0),
        TABLE(1),
        VIEW(2),
        PROCEDURE(3),
        COLUMN(4),
        PROCEDUREPARAM(5);

        /**
         * Fixed rank in declaration order, from 0 for SCHEMA up to 5 for PROCEDUREPARAM, read
         * through getPriority.
         */
        private int priority;

        Type(int priority) {
            this.priority = priority;
        }

        public int getPriority(){
            return priority;
        }
    }

    private final Type type;
    private final String name;
    private final String fqn;
    private final String description;
    private final String schemaName;
    /**
     * Null for schemas, whose SQL selects null as ObjectName; for columns and parameters it holds
     * the owning table or procedure.
     */
    private final String objectName;

    public MetadataItem(Type type, String name, String fqn, String description, String schemaName, String objectName) {
        this.type = type;
        this.name = name;
        this.fqn = fqn;
        this.description = description;
        this.schemaName = schemaName;
        this.objectName = objectName;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        return fqn;
    }

    public String getDescription() {
        return description;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

}
