/*
 * Extends Schema with a numeric id and a creation date. The single-argument constructor leaves id
 * at 0 and creationDate null, so callers of these getters must handle those defaults.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.Date;

public class VirtualSchema extends Schema {

    private long id;
    private Date creationDate;

    public VirtualSchema(long id, String schemaName, Date creationDate){
        super(schemaName);
        this.id = id;
        this.creationDate = creationDate;
    }
    
    public VirtualSchema(String schemaName){
        super(schemaName);
    }

    /**
     * @return the id
     */
    public long getId() {
        return this.id;
    }
    
    public Date getCreationDate() {
        return this.creationDate;
    }

}
