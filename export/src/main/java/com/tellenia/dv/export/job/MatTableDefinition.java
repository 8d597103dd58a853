/*
 * Holds, in public final fields set once by the constructor, the access state, creation and
 * last-modified times, name, owning optimization id and mat table type of one table.
 */
package com.tellenia.dv.export.job;

import java.sql.Timestamp;

public class MatTableDefinition {
    
    public final String accessState;
    public final Timestamp creationTime;
    public final Timestamp lastModifiedTime;
    public final String name;
    /**
     * Boxed Long, so it can hold null when no optimization id is given.
     */
    final public Long recOptId;
    final public String matTableType;
    
    public MatTableDefinition(String accessState, Timestamp creationTime, Timestamp lastModifiedTime, String name,
            Long recOptId, String matTableType) {
        this.accessState = accessState;
        this.creationTime = creationTime;
        this.lastModifiedTime = lastModifiedTime;
        this.name = name;
        this.recOptId = recOptId;
        this.matTableType = matTableType;
    }
}
