package com.tellenia.dv.gui.admin.backend.dependecy;

import java.util.Objects;

/**
 * One edge of the server's dependency graph: a resource (name and type) below its parent resource, as
 * the server answers (asked for a direction, the parent is the resource that reads it). Two
 * dependencies are equal when name, type and parent are.
 */
public class Dependency {

    /**
     * Resource kinds as the server names them; dependencies sort in this order.
     */
    public static enum Type {
        /**
         * Enum compareTo follows declaration position, so moving or inserting a constant here
         * changes where dependencies of that type sort.
         */
        TABLE, VIEW, PROC, PERMISSION, SCHEMA
    }

    private final String name;
    private final Type type;
    private final String parentResourceName;
    private final Type parentType;

    public Dependency(String name, Type type, String parentResourceName, Type parentType) {
        this.name = name;
        this.type = type;
        this.parentResourceName = parentResourceName;
        this.parentType = parentType;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getParentResourceName() {
        return parentResourceName;
    }

    public Type getParentType() {
        return parentType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Dependency other = (Dependency) obj;
        // Types are enum constants and compared with ==; names use Objects.equals, so two null
        // names or two null parents count as equal.
        return type == other.type && parentType == other.parentType && Objects.equals(name, other.name)
                && Objects.equals(parentResourceName, other.parentResourceName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal dependencies hash alike; a
        // new field has to be added to both.
        return Objects.hash(name, type, parentResourceName, parentType);
    }

    @Override
    public String toString() {
        // Only the name is printed, so two dependencies that differ in type or parent show the
        // same text.
        return name;
    }
}
